package com.lanviza.modules.logs;

import com.lanviza.LogEventFilter;

/**
 * The built-in filter: keeps lines that have a message and a known level.
 */
public class LogFilter implements LogEventFilter {
    private static final String LEVELS = "VDIWEFA";

    @Override
    public boolean accept(String level, String tag, String message) {
        // Accepts exactly one of V, D, I, W, E, F, A, so the "?" level from FileLogReader is
        // dropped.
        return message != null && level != null && level.length() == 1 && LEVELS.contains(level);
    }
}
