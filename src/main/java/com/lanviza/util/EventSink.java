package com.lanviza.util;

/**
 * Told once when the session stops.
 */
public interface EventSink {
    void stop();
}
