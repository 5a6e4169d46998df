package com.lanviza;

/**
 * An audio sample supplied by the app; the audio module uploads its bytes.
 */
public class AudioSample {
    private final byte[] data;

    public AudioSample(byte[] data) {
        // Keeps the given array itself; getData returns that same array, not a copy.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
