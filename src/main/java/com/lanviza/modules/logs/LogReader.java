package com.lanviza.modules.logs;

import com.lanviza.util.CaptureReporter;
import com.lanviza.util.EventSink;

import java.io.IOException;

/**
 * Reads the device log on its own thread and hands each line to the sink; lines read while
 * paused are dropped. When the source ends or fails before stop(), the sink is told.
 */
public abstract class LogReader implements CaptureReporter, EventSink, Runnable {
    private final LogSink sink;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    protected LogReader(LogSink sink) {
        this.sink = sink;
    }

    public void start() {
        // A daemon thread, so the reader does not keep the process alive.
        Thread thread = new Thread(this, "lanviza-log-reader");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            read();
        } catch (IOException ignored) {
        } finally {
            close();
        }
        // stop() ends read() by closing the source, and this flag keeps that from being reported
        // as a failure.
        if (!stopped) {
            sink.onReaderFailed();
        }
    }

    /**
     * Reads lines until the source ends or {@link #isStopped()}.
     */
    protected abstract void read() throws IOException;

    /**
     * Closes the source, which also ends a blocked read.
     */
    protected abstract void close();

    protected void emit(long timestamp, String level, String tag, String message) {
        // Lines that arrive while paused are dropped, not buffered.
        if (!paused) {
            sink.onLogEvent(timestamp, level, tag, message);
        }
    }

    protected boolean isStopped() {
        return stopped;
    }

    @Override
    public void stop() {
        // The flag is set before close(), so run() already sees it when the closed source ends
        // read().
        stopped = true;
        close();
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
