package com.lanviza.util;

import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread utilities
 */
public class ThreadUtils {

    /**
     * An interrupt ends the sleep early and is kept in the thread's interrupt flag, so callers can
     * see it.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns after an interrupt even if the thread is still running; the interrupt is kept in the
     * caller's interrupt flag.
     */
    public static void awaitThread(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public static List<Thread> listLanvizaThreads() {
        synchronized (ThreadUtils.class) {
            Thread[] threads;
            try {
                // The array is twice the estimated count because activeCount is only an estimate
                // and threads may start before enumerate runs. Threads beyond the array size are
                // silently dropped.
                threads = new Thread[Thread.activeCount() * 2];
                Thread.enumerate(threads);

                List<Thread> list = new ArrayList<Thread>();
                for (Thread t : threads) {
                    // Null slots are skipped, since the array is usually only partly filled.
                    if (t != null && t.getName().contains("lanviza") && t.isAlive()) {
                        list.add(t);
                    }
                }
                return list;

            } catch (SecurityException ignored) {
            }

            // If enumeration is denied, the result is an empty list, not an exception.
            return new ArrayList<Thread>();
        }
    }

    public static String describeLanvizaThreads() {
        // listLanvizaThreads locks the same class monitor. Java monitors are reentrant, so the
        // nested lock does not deadlock.
        synchronized (ThreadUtils.class) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            List<Thread> listOfThreads = listLanvizaThreads();
            List<String> listOfThreadNames = new ArrayList<String>(listOfThreads.size());
            for (Thread t : listOfThreads) {
                listOfThreadNames.add(t.getName());
            }
            sb.append(TextUtils.join(", ", listOfThreadNames));
            sb.append(']');

            return sb.toString();
        }
    }

}
