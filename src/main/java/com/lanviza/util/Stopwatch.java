/*
 * Measures wall-clock time since creation or the last restart, reading System.currentTimeMillis.
 */
package com.lanviza.util;

import java.util.concurrent.TimeUnit;

/**
 * Small stopwatch
 */
public class Stopwatch {
    public static Stopwatch start() {
        return new Stopwatch();
    }

    private Stopwatch() {
        restart();
    }

    long startTime;

    public Stopwatch restart() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public long elapsedMillis() {
        // Wall-clock time can jump when the system clock is changed, so this can drop or go
        // negative.
        return System.currentTimeMillis() - startTime;
    }

    public long elapsedIn(TimeUnit unit) {
        // TimeUnit.convert truncates: 1999 ms in SECONDS gives 1.
        return unit.convert(elapsedMillis(), TimeUnit.MILLISECONDS);
    }
}
