/*
 * Offers a helper that makes an Activity full-screen, a once-computed check for whether an
 * Espresso class is on the classpath, and a varargs log that joins its arguments into text. The
 * varargs log hands its text to the two-argument overload, whose body is empty, so nothing is
 * written anywhere.
 */
package com.lanviza.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Centralized logging and diagnostics facilities.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class Diagnostics {
    private static final int retryLimit = 4;
    private final static boolean debugEnabled = true;

    public @interface Traceable {}
    private static AtomicBoolean testRunFlag;

    @SuppressLint("MissingPermission")
    public static void hideStatusBar(Activity context) {
        hideStatusBarIf(context, true);
    }

    @SuppressLint("MissingPermission")
    public static void hideStatusBarIf(Activity context, boolean predicate) {
        // Off the main thread, or with a false predicate, the call does nothing and reports
        // nothing.
        if (ThreadUtils.isMainThread() && predicate) {
            context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The class lock makes the first check run once; the result is then kept in testRunFlag, which
     * stays null until this first call.
     */
    private synchronized static boolean isRunningInTests() {
        if (testRunFlag == null) {
            boolean result = false;
            try {
                String espressoStr = "android.support.test.espresso.Espresso";
                Class.forName(espressoStr);
                log("Running in tests");
                result = true;
            } catch (ClassNotFoundException e) {
                result = false;
            }
            testRunFlag = new AtomicBoolean(result);
        }
        return testRunFlag.get();
    }

    public static void log(Object... objects) {
        final StringBuilder sb = new StringBuilder("");

        // Each argument is followed by a newline: log("a", 3) builds "a\n3\n". A null argument
        // throws NullPointerException at toString.
        for (Object object : objects) {
            sb.append(object.toString());
            sb.append('\n');
        }

        // With no arguments, objects.length - 1 is -1 and the index throws
        // ArrayIndexOutOfBoundsException. When the last argument is a Throwable it is passed on
        // separately, while its toString text is still in the message.
        if (objects[objects.length - 1] instanceof Throwable) {
            Throwable throwable = (Throwable) objects[objects.length - 1];
            log(sb.toString(), throwable);

        } else {
            log(sb.toString(), null);
        }
    }

    public static void log(String message, final Throwable throwable) {
        // no-op
    }

    public static void log(int level, String message, final Throwable throwable) {
        // no-op
    }

}
