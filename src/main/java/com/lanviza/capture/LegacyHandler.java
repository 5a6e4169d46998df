package com.lanviza.capture;

import android.view.View;

import com.lanviza.core.Session;
import com.lanviza.events.CaptureMode;

/**
 * Capture of a Unity player below API 26: marks the capture kind and draws the views through the
 * fallback.
 */
public class LegacyHandler implements ViewsListener {
    private final ViewsListener fallback;

    public LegacyHandler(Class unityPlayerClass, Session session, ViewsListener fallback, CaptureCallback callbacks) {
        this.fallback = fallback;
    }

    @Override
    public void onViewsFound(View[] views, CaptureMode state) {
        // The kind is set before the fallback runs, so the state it gets is already marked.
        state.setMethod(CaptureMode.CaptureKind.LEGACY_UNITY);
        fallback.onViewsFound(views, state);
    }
}
