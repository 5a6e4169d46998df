package com.lanviza;

/**
 * Decides which log lines are recorded; returning false drops the line.
 */
public interface LogEventFilter {
    boolean accept(String level, String tag, String message);
}
