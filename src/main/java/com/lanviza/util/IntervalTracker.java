package com.lanviza.util;

public class IntervalTracker {
    private long lastValue = 0;
    private int repeatCount = 0;

    public void reset() {
        lastValue = 0;
        repeatCount = 0;
    }

    /**
     * Gives the time from startMs to timeMs in seconds, counted in microseconds. When the same
     * value repeats, 1, 2, ... microseconds are added so that consecutive results differ: a
     * difference of 5 ms gives 0.005, then 0.005001, then 0.005002.
     */
    public double nextInterval(long timeMs, long startMs) {
        long micros = (timeMs - startMs) * 1000L;
        if (lastValue == micros) {
            repeatCount++;
            micros += repeatCount;
        } else {
            repeatCount = 0;
            lastValue = micros;
        }

        return (micros) / 1000000.0;
    }
}
