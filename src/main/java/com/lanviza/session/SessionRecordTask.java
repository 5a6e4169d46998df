/*
 * Created by ActivityCallback.onStop and run on the next activity resume: it resets the
 * controller's overlay, shows a blinking dot on the callback's activity if recording or else drops
 * the overlay reference, and clears the pending slot so it runs once.
 */
package com.lanviza.session;

import com.lanviza.common.ui.ActivityHelper;

class SessionRecordTask implements Runnable {
    final ActivityCallback activityCallback;
    final ActivityHelper.ActivityListener listener;

    SessionRecordTask(ActivityCallback activityCallback, ActivityHelper.ActivityListener listener) {
        this.activityCallback = activityCallback;
        this.listener = listener;
    }

    @Override
    public void run() {
        SessionController2 controller = this.activityCallback.lifecycle.controller;

        controller.resetOverlay();
        if (controller.isRecording()) {
            controller.recordingOverlay = ActivityHelper.showOverlay(this.activityCallback.activity, ActivityHelper.OverlayType.BLINKING_DOT, this.listener);
        } else {
            controller.recordingOverlay = null;
        }
        this.activityCallback.lifecycle.pendingRunnable = null;
    }
}
