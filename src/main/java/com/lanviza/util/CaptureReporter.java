package com.lanviza.util;

/**
 * Stops and restarts its capturing while the session is paused.
 */
public interface CaptureReporter {
    void pause();

    void resume();

    /**
     * True between a pause() and the next resume().
     */
    boolean isPaused();
}
