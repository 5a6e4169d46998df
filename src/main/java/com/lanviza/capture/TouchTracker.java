/*
 * Records taps, long presses and double taps by putting a TouchCallback between a window and its
 * original Window.Callback. attach installs or reuses the wrapper. Each touch then reaches
 * dispatchTouchEvent, which on a press picks the deepest visible view under the finger with
 * findTarget, feeds the event to a GestureDetector and forwards it unchanged. The detector calls
 * back onSingleTapConfirmed, onLongPress or onDoubleTap, and record turns the view kept in target
 * into a TouchEvent on the queue. The paused flag, which pause, resume and stop may set from other
 * threads, gates every recording.
 */
package com.lanviza.capture;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.events.TouchEvent;
import com.lanviza.settings.Settings;
import com.lanviza.upload.EventQueue;
import com.lanviza.util.CaptureReporter;
import com.lanviza.util.DotResources;
import com.lanviza.util.EventSink;
import com.lanviza.util.ViewUtils;

import java.util.List;

/**
 * Records taps, long presses and double taps on the views of a window as touch events.
 */
public class TouchTracker {

    /**
     * Wraps the window's callback with a new TouchCallback. A running TouchCallback of the same
     * queue already there is kept, so a gesture in progress survives the roots being bound again;
     * a paused or stopped one is replaced, so wrappers do not stack. A root without a window gets
     * a callback that is not installed anywhere.
     */
    public static TouchCallback attach(View root, EventQueue queue, Settings settings, HiddenViewRegistry hidden) {
        Window window = DotResources.getWindow(root);
        // Without a window the callback is only built, never installed, and has no callback to
        // forward to.
        if (window == null || window.getCallback() == null) {
            return new TouchCallback(root, null, queue, hidden);
        }
        Window.Callback original = window.getCallback();
        if (original instanceof TouchCallback) {
            TouchCallback installed = (TouchCallback) original;
            // A running wrapper for the same queue is returned as is, so its target and detector
            // state carry on mid-gesture.
            if (installed.queue == queue && !installed.paused) {
                return installed;
            }
            // Unwrapping to the callback the old wrapper held makes the new one wrap that
            // directly, so repeated binds leave one TouchCallback in the chain.
            original = installed.wrapped;
        }
        TouchCallback callback = new TouchCallback(root, original, queue, hidden);
        window.setCallback(callback);
        return callback;
    }

    /**
     * The deepest visible view under the screen point, or null.
     */
    static View findTarget(View view, int x, int y) {
        // The point is in raw screen coordinates, as dispatchTouchEvent passes them, and is tested
        // against ViewUtils.getBounds; an invisible view returns null without its children being
        // searched.
        if (view.getVisibility() != View.VISIBLE || !ViewUtils.getBounds(view).contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first because a later child draws over earlier ones;
            // with children 0 and 1 both covering the point, child 1 or its deepest match is
            // returned.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View target = findTarget(group.getChildAt(i), x, y);
                if (target != null) {
                    return target;
                }
            }
        }
        // No child contains the point, so the group or leaf itself is the target.
        return view;
    }

    /**
     * Passes every call on to the wrapped callback and feeds touches to a gesture detector. The
     * view under each touch down is the one a gesture is recorded for; hidden views are not
     * recorded, and nothing is while paused or after the session stopped.
     */
    public static class TouchCallback extends GestureDetector.SimpleOnGestureListener implements Window.Callback, CaptureReporter, EventSink {
        private final View root;
        private final Window.Callback wrapped;
        private final EventQueue queue;
        private final HiddenViewRegistry hidden;
        private final GestureDetector detector;
        /**
         * Volatile so that record on the main thread sees a pause or resume made on another
         * thread.
         */
        private volatile boolean paused;
        /**
         * Set on each ACTION_DOWN and read later by the gesture callbacks, which may fire after
         * the finger has moved off that view.
         */
        private View target;

        TouchCallback(View root, Window.Callback wrapped, EventQueue queue, HiddenViewRegistry hidden) {
            this.root = root;
            this.wrapped = wrapped;
            this.queue = queue;
            this.hidden = hidden;
            // The detector posts its tap and long-press timeouts to this main-looper Handler, so
            // those callbacks run on the main thread.
            this.detector = new GestureDetector(root.getContext(), this, new Handler(Looper.getMainLooper()));
        }

        private void record(TouchEvent.TouchType type) {
            if (!paused && target != null && !hidden.isHidden(target)) {
                // The last argument is true only below API level 11.
                queue.addEvent(new TouchEvent(target, type, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB));
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector calls this only once the double-tap timeout passes with no second tap,
            // so a double tap does not also record SHORT.
            record(TouchEvent.TouchType.SHORT);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Fires from the detector's timeout while the finger is still down, using the target
            // from that press.
            record(TouchEvent.TouchType.LONG);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Called on the second press, after dispatchTouchEvent has already set target to the
            // view under it.
            record(TouchEvent.TouchType.DOUBLE);
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only a press sets the target, so moves and the release stay credited to the view
            // first touched.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                target = findTarget(root, (int) event.getRawX(), (int) event.getRawY());
            }
            // The detector sees the event first, but its result is ignored and the wrapped
            // callback's answer is returned, so recording never consumes a touch.
            detector.onTouchEvent(event);
            return wrapped.dispatchTouchEvent(event);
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

        @Override
        public void stop() {
            // Sets the same flag as pause, so nothing more is recorded.
            paused = true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // From here on each method only forwards to the wrapped callback and returns its
            // answer.
            return wrapped.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return wrapped.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return wrapped.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return wrapped.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return wrapped.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return wrapped.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return wrapped.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return wrapped.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return wrapped.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return wrapped.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            wrapped.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            wrapped.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            wrapped.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            wrapped.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            wrapped.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            wrapped.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return wrapped.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return wrapped.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return wrapped.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return wrapped.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            wrapped.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            wrapped.onActionModeFinished(mode);
        }

        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            wrapped.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            wrapped.onPointerCaptureChanged(hasCapture);
        }
    }
}
