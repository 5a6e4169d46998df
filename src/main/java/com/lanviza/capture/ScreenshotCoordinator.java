/*
 * Picks how screenshots of the app's root views are taken and starts them. The constructor
 * configures one ViewScreenshotTaker from the settings and chooses the current handler by which
 * runtime classes are present. capture collects the root views and hands them, with the callback's
 * capture state, to that handler, on the main thread when asked. useCallbackHandler swaps in a
 * handler that waits for a bitmap supplied through deliverBitmap.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.core.Session;
import com.lanviza.settings.Settings;
import com.lanviza.util.DotResources;
import com.lanviza.util.StringTable;
import com.lanviza.util.ThreadUtils;

public class ScreenshotCoordinator {

    /**
     * Ignores found views, so a capture routed here produces no screenshot and no callback.
     */
    private static ViewsListener NO_OP_HANDLER = new ViewsListener() {
        @Override
        public void onViewsFound(View[] views, com.lanviza.events.CaptureMode state) {
        }
    };
    private final ViewsListener handler;
    private final CaptureCallback callbacks;
    private Class unityPlayerClass, flutterPluginClass;
    private ViewsListener currentHandler = NO_OP_HANDLER;

    public ScreenshotCoordinator(CaptureMode captureMode, Settings settings, Session sessionContext, HiddenViewRegistry hiddenViewRegistry, CaptureCallback callbacks) {
        ViewScreenshotTaker taker = new ViewScreenshotTaker(hiddenViewRegistry, callbacks);
        this.handler = taker;

        // Multiple-use mode also applies the legacy, debug and verbose settings, which single-use
        // mode leaves unset on the taker.
        switch (captureMode) {
            case MULTIPLE_USE:
                taker.setLegacyEnabled(settings.isLegacyEnabled());
                taker.setLogEnabled(settings.isLogEnabled());
                taker.setDebugEnabled(settings.isDebugEnabled());
                taker.setVerbose(settings.isVerbose());
                taker.setIncludeSelectors(settings.shouldIncludeSelectors());
                taker.setIncludeMask(settings.shouldIncludeMask());
                taker.setPixelCopyEnabled(settings.isPixelCopyEnabled());
                break;
            case SINGLE_USE:
                taker.setLogEnabled(settings.isLogEnabled());
                taker.setIncludeMask(settings.shouldIncludeMask());
                taker.setIncludeSelectors(settings.shouldIncludeSelectors());
                taker.setPixelCopyEnabled(settings.isPixelCopyEnabled());
                break;
        }

        // The runtime classes are looked up by name. With the Unity class present, API levels
        // below O go through LegacyHandler wrapping the taker. With only the Flutter class
        // present, no handler captures until useCallbackHandler replaces it.
        if (hasUnityPlayer()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.currentHandler = new LegacyHandler(this.unityPlayerClass, sessionContext, this.handler, callbacks);
            } else {
                this.currentHandler = taker;
            }
        } else if (hasFlutterPlugin()) {
            this.currentHandler = NO_OP_HANDLER;
        } else {
            this.currentHandler = taker;
        }

        this.callbacks = callbacks;
    }

    private boolean hasFlutterPlugin() {
        try {
            flutterPluginClass = Class.forName(StringTable.FLUTTER_PLUGIN_CLASS);
            Log.d(Config.TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private boolean hasUnityPlayer() {
        try {
            unityPlayerClass = Class.forName(StringTable.UNITY_PLAYER_CLASS);
            Log.d(Config.TAG, "unityPlayerClass was found.");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
	
    public void capture(boolean fromAnyThread) {
        final com.lanviza.events.CaptureMode state = callbacks.getState();
        final View[] rootViews = DotResources.getRootViews();
        // With no root views, the capture is still timed and the callback receives an all-null
        // screenshot with zero milliseconds, so the caller still gets an answer.
        if (rootViews == null || rootViews.length == 0) {
            state.recordCaptureTime();
            callbacks.onScreenshot(null, null, null, null, 0);
            return;
        }

        // Off the main thread, the handler call is posted to the main looper; without
        // fromAnyThread it runs on the calling thread.
        if (fromAnyThread) {
            if (ThreadUtils.isMainThread()) {
                currentHandler.onViewsFound(rootViews, state);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        currentHandler.onViewsFound(rootViews, state);
                    }

                });
            }
        } else {
            currentHandler.onViewsFound(rootViews, state);
        }
    }

    public void useCallbackHandler(Runnable targetMethod) {
        currentHandler = new ExternalScreenshotProvider(targetMethod, handler, callbacks);
    }

    /**
     * Returns true only when the external provider is current and has received the bitmap;
     * otherwise the bitmap is not used.
     */
    public boolean deliverBitmap(Bitmap bitmap) {
        if (currentHandler instanceof ExternalScreenshotProvider) {
            ((ExternalScreenshotProvider) currentHandler).onBitmapReady(bitmap);
            return true;
        }
        return false;
    }

    public enum CaptureMode {
        SINGLE_USE,
        MULTIPLE_USE
    }
}
