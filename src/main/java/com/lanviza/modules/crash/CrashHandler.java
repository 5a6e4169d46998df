package com.lanviza.modules.crash;

import com.lanviza.util.StackTraceFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * The default uncaught exception handler while installed. It writes the crash to the log folder,
 * tells the listener and then hands the exception on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private final Thread.UncaughtExceptionHandler previous;
    private volatile CrashListener listener;
    private volatile String logPath;
    private volatile String sessionToken;

    private CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /**
     * A second call only updates the listener and the log folder.
     */
    public static synchronized void install(CrashListener listener, String logPath) {
        if (instance == null) {
            // Keeps whatever handler was the default before, so crashes can still be passed on to
            // it and uninstall() can put it back.
            instance = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        instance.listener = listener;
        instance.logPath = logPath;
    }

    public static synchronized void uninstall() {
        // The earlier handler is put back only if nobody has replaced this one since, so a later
        // handler is not dropped. The instance is forgotten either way, and the next install()
        // captures the default afresh.
        if (instance != null && Thread.getDefaultUncaughtExceptionHandler() == instance) {
            Thread.setDefaultUncaughtExceptionHandler(instance.previous);
        }
        instance = null;
    }

    public static synchronized boolean isInstalled() {
        return instance != null;
    }

    /**
     * Does nothing until install() has run.
     */
    public static synchronized void setSessionPath(String logPath, String sessionToken) {
        if (instance != null) {
            instance.logPath = logPath;
            instance.sessionToken = sessionToken;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Each step is guarded on its own, so a failed write or a throwing listener cannot keep
        // the exception from the previous handler.
        try {
            writeLog(thread, throwable);
        } catch (Throwable ignored) { }
        try {
            if (listener != null) {
                listener.didCrash(thread, throwable);
            }
        } catch (Throwable ignored) { }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private void writeLog(Thread thread, Throwable throwable) throws IOException {
        // With no folder set nothing is written, but the listener and the previous handler still
        // run.
        if (logPath == null) {
            return;
        }
        File dir = new File(logPath);
        dir.mkdirs();
        // One file per crash, named by the epoch milliseconds at write time.
        FileWriter out = new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log"));
        try {
            out.write("time: " + new Date() + "\nthread: " + thread.getName() + "\nsessionToken: " + sessionToken
                    + "\n" + StackTraceFormatter.format(throwable));
        } finally {
            out.close();
        }
    }
}
