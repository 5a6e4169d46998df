package com.lanviza.util;

public class IntervalTracker {
    private long lastValue = 0;
    private int repeatCount = 0;

    public void reset() {
        lastValue = 0;
        repeatCount = 0;
    }

    /**
     * The difference is multiplied by 1000 and divided by 1e6, so the result equals (nanos0 -
     * nanos1) / 1000. When the same value repeats, 1, 2, ... are added so that consecutive results
     * differ: a difference of 5 gives 0.005, then 0.005001, then 0.005002.
     */
    public double nextInterval(long nanos0, long nanos1) {
        long nanos = (nanos0 - nanos1) * 1000L;
        if (lastValue == nanos) {
            repeatCount++;
            nanos += repeatCount;
        } else {
            repeatCount = 0;
            lastValue = nanos;
        }

        return (nanos) / 1000000.0;
    }
}
