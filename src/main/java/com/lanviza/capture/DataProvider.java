package com.lanviza.capture;

/**
 * The screenshot sequence number; a capture's state holds the number its upload will get.
 */
public interface DataProvider {
    /**
     * Read when a capture starts, before nextSequence runs for its upload.
     */
    int getSequence();

    /**
     * Advances the sequence, once per upload.
     */
    void nextSequence();
}
