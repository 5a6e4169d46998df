/*
 * Routes app and activity lifecycle events into the session controller. On pause it holds
 * screenshot capture and closes any feedback or update dialog. On resume it restarts capture, runs
 * the task an earlier ActivityCallback.onStop left, offers those dialogs again and picks the
 * overlay for the new activity from the controller's feedback state. The two Runnable fields carry
 * work from one callback to a later one, and each task sets its own field back to null after it
 * runs, so it runs once.
 */
package com.lanviza.session;

import android.app.Activity;
import android.content.Context;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.common.ui.ActivityHelper;
import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.events.BackgroundEvent;

class LifecycleCallbacks extends BaseLifecycleCallbacks {
    final SessionController2 controller;

    /**
     * Set by ActivityCallback.onStop and run on the next activity resume; SessionRecordTask sets
     * it back to null.
     */
    Runnable pendingRunnable = null;
    /**
     * Set while a session restarts behind feedback, run when ProvideFeedbackActivity resumes, and
     * cleared by PendingStartTask itself.
     */
    Runnable pendingStartTask = null;

    LifecycleCallbacks(SessionController2 controller) {
        this.controller = controller;
    }

    @Override
    public void onAppForeground() {
        this.controller.onForeground();
    }

    @Override
    public void onAppBackground(Context context) {
        // The background event is only recorded, and flushed right away, while a session is
        // active.
        if (this.controller.sessionContext.isSessionActive()) {
            this.controller.eventSender.recordType(BackgroundEvent.META_TYPE_APP_IN_BACKGROUND);
            this.controller.eventSender.flush();
        }

        this.controller.onBackground();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.controller.eventQueue.onActivityPaused(activity);

        if (null != this.controller.screenshots) {
            // Capture is delayed before it pauses, and resume repeats the delay before restarting
            // it.
            this.controller.screenshots.delayCapture();
            this.controller.screenshots.pauseCapture();
        }

        if (null != this.controller.feedbackManager) {
            // dismissDialog closes a shown shake dialog but keeps its reference, so
            // onDialogDismissed on the next resume can offer it again on the new activity.
            this.controller.feedbackManager.dismissDialog();
        }

        if (this.controller.autoUpdater.isAvailable()) {
            this.controller.autoUpdater.dismiss();
        }

        ActivityHelper.removeAll();
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        this.controller.eventQueue.onActivityResumed(activity);

        if (null != this.controller.screenshots) {
            this.controller.screenshots.delayCapture();
            this.controller.screenshots.resumeCapture();
        }

        if (null != this.pendingRunnable) {
            this.pendingRunnable.run();
        }

        if (null != this.controller.feedbackManager) {
            this.controller.feedbackManager.onDialogDismissed();
        }

        if (this.controller.autoUpdater.isAvailable()) {
            SessionController2.logVerbose("Recreating NewVersionDialog onActivityResumed");
            // force comes from the controller's activity listener; a forced call never builds a
            // new dialog.
            this.controller.autoUpdater.showIfNeeded(activity, this.controller.activityListener.isShowingUpdate());
        }

        // Branches are tried in order and only the first matching controller state applies; the
        // feedback activity itself gets no overlay.
        if (!(activity instanceof ProvideFeedbackActivity)) {
            final ActivityCallback callback = new ActivityCallback(this, activity);

            if (this.controller.isFeedbackShowing()) {
                // waiting to take a screenshot
                ActivityHelper.addListener(activity, ActivityHelper.OverlayType.TAKE_SCREENSHOT, callback);
            } else if (this.controller.isBlockedByFeedback()) {
                // When feedback blocks the session, a stop-session overlay is shown and a new
                // session begins with a flush. The pending task then swaps that overlay for the
                // blinking dot, or for none, once the feedback activity resumes.
                ActivityHelper.addListener(activity, ActivityHelper.OverlayType.SESSION_LOADING, callback);

                this.controller.recordingOverlay = ActivityHelper.showOverlay(activity, ActivityHelper.OverlayType.STOP_SESSION, callback);
                this.controller.beginWithFlush(activity.getApplicationContext(), this.controller.appToken, true);

                this.pendingStartTask = new PendingStartTask(this, activity, callback);
            } else if (this.controller.isFeedbackPending()) {
                ActivityHelper.addListener(activity, ActivityHelper.OverlayType.STOP_SESSION, callback);
            } else if (this.controller.isOverlayEnabled()) {
                ActivityHelper.addListener(activity, ActivityHelper.OverlayType.BLINKING_DOT, callback);
            } else {
                // Default case: a blinking dot is added only while recording and only if no
                // overlay is held yet, so repeated resumes do not stack dots.
                if (null == this.controller.recordingOverlay && this.controller.isRecording()) {
                    this.controller.recordingOverlay = ActivityHelper.showOverlay(activity, ActivityHelper.OverlayType.BLINKING_DOT, callback);
                }
            }
        } else {
            if (null != this.pendingStartTask) {
                this.pendingStartTask.run();
            }
        }
    }

    @Override
    public void onScreenChanged(String screenName) {
        this.controller.setScreenName(screenName);
    }
}
