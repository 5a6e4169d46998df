/*
 * Builds an overlay view for each OverlayType and adds it to an activity's decor view on the main
 * thread. showOverlay returns an Overlay that creates its view on the first show and keeps it.
 * Every added view is also kept in the static shown list, which removeAll walks to stop animations
 * and detach the views. runOnMain decides whether that work runs at once or is posted.
 */
package com.lanviza.common.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the SDK's overlays on top of an activity: the blinking recording dot and the feedback
 * buttons, each wired to an {@link ActivityListener}.
 */
public class ActivityHelper {
    /**
     * Shared by all overlays and guarded by its own lock; views stay referenced here until
     * removeAll.
     */
    private static final List<View> shown = new ArrayList<>();

    public enum OverlayType { TAKE_SCREENSHOT, SESSION_LOADING, STOP_SESSION, BLINKING_DOT }

    public interface ActivityListener {
        /** The user starts recording from the overlay. */
        void onStart();

        /** The user is done with the overlay. */
        void onStop();
    }

    public interface Overlay {
        void show();
    }

    /**
     * The returned Overlay is dropped, so it cannot be shown again from here.
     */
    public static void addListener(Activity activity, OverlayType type, ActivityListener listener) {
        showOverlay(activity, type, listener);
    }

    /** Shows an overlay of the type on the activity; with no activity nothing is drawn. */
    public static Overlay showOverlay(final Activity activity, final OverlayType type, final ActivityListener listener) {
        Overlay overlay = new Overlay() {
            private View view;

            @Override
            public void show() {
                if (activity == null) return;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) view = createView(activity, type, listener);
                        // An attached view is left alone, so a second show neither adds it twice
                        // nor lists it twice; after removeAll the parent is null and show adds it
                        // again.
                        if (view.getParent() != null) return;
                        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, view.getLayoutParams());
                        synchronized (shown) {
                            shown.add(view);
                        }
                    }
                });
            }
        };
        overlay.show();
        return overlay;
    }

    /** Removes every overlay this helper has added. */
    public static void removeAll() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                synchronized (shown) {
                    for (View view : shown) {
                        view.clearAnimation();
                        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                    }
                    shown.clear();
                }
            }
        });
    }

    private static View createView(Activity activity, OverlayType type, final ActivityListener listener) {
        float density = activity.getResources().getDisplayMetrics().density;
        View view;
        if (type == OverlayType.BLINKING_DOT) {
            // A 12 dp square; at a density of 2.0 that is 24 px.
            int size = (int) (12 * density);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            view = new View(activity);
            view.setBackground(dot);
            view.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
            // Fades from opaque to clear over 600 ms, then back, without end, so one full blink
            // takes 1200 ms.
            Animation blink = new AlphaAnimation(1f, 0f);
            blink.setDuration(600);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            view.startAnimation(blink);
        } else {
            Button button = new Button(activity);
            // BLINKING_DOT never gets here, so SESSION_LOADING is the type that falls through to
            // "Start recording".
            button.setText(type == OverlayType.TAKE_SCREENSHOT ? "Take screenshot"
                    : type == OverlayType.STOP_SESSION ? "Stop recording" : "Start recording");
            int gravity = type == OverlayType.SESSION_LOADING ? Gravity.TOP : Gravity.BOTTOM;
            button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL));
            view = button;
        }
        // The 16 dp margin goes on all sides; the cast holds because both branches set
        // FrameLayout.LayoutParams.
        int margin = (int) (16 * density);
        ((FrameLayout.LayoutParams) view.getLayoutParams()).setMargins(margin, margin, margin, margin);
        if (listener != null) {
            // Only SESSION_LOADING starts; a click on any other type, the dot included, calls
            // onStop.
            final boolean starts = type == OverlayType.SESSION_LOADING;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (starts) listener.onStart();
                    else listener.onStop();
                }
            });
        }
        return view;
    }

    private static void runOnMain(Runnable task) {
        // On the main thread the task runs inline, so the view is added before show returns;
        // otherwise it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
}
