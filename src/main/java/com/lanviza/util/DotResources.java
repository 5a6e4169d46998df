package com.lanviza.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Window-level lookups: the root views of all windows of the process, the window of a root view
 * and the status bar height.
 */
public class DotResources {

    /**
     * The root views of every window, bottom to top, read from WindowManagerGlobal; null if they
     * cannot be read.
     */
    @SuppressWarnings("unchecked")
    public static View[] getRootViews() {
        try {
            // WindowManagerGlobal and its mViews field are hidden API reached by reflection. Any
            // Throwable, including blocked access, gives null.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            // Copied to an array, so later window changes do not alter the result.
            return ((List<View>) field.get(instance)).toArray(new View[0]);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The window owning a decor root view; null for any other view.
     */
    public static Window getWindow(View root) {
        try {
            // getDeclaredField does not search superclasses. A view whose own class lacks mWindow
            // throws here and gives null.
            Field field = root.getClass().getDeclaredField("mWindow");
            field.setAccessible(true);
            return (Window) field.get(root);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The status bar height in pixels from the system resources; -1 if unknown.
     */
    public static int getStatusBarHeight() {
        // System resources need no Context.
        return getStatusBarHeight(Resources.getSystem());
    }

    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeight(context.getResources());
    }

    private static int getStatusBarHeight(Resources resources) {
        // The id is 0 when no dimen of that name is defined.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : -1;
    }
}
