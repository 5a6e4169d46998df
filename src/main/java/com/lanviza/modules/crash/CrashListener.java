package com.lanviza.modules.crash;

/**
 * Told by {@link CrashHandler} about an uncaught exception, before the previous handler runs.
 */
public interface CrashListener {
    /**
     * Runs on the thread that died; anything it throws is swallowed by CrashHandler.
     */
    void didCrash(Thread thread, Throwable throwable);
}
