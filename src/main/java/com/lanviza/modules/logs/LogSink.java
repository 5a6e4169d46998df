package com.lanviza.modules.logs;

/**
 * Receives the log lines a {@link LogReader} reads, and hears when its source fails.
 */
public interface LogSink {
    void onLogEvent(long timestamp, String level, String tag, String message);

    /**
     * Called on the reader's thread when the source ended or failed without stop().
     */
    void onReaderFailed();
}
