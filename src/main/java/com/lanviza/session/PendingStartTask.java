/*
 * Runs once ProvideFeedbackActivity resumes after a session restart: it resets the controller's
 * overlay, shows a blinking dot on the stored activity only while recording, and then clears its
 * own slot in the lifecycle callbacks so it runs once.
 */
package com.lanviza.session;

import android.app.Activity;

import com.lanviza.common.ui.ActivityHelper;

class PendingStartTask implements Runnable {
    final LifecycleCallbacks lifecycle;
    final Activity activity;
    final ActivityHelper.ActivityListener listener;

    PendingStartTask(LifecycleCallbacks lifecycle, Activity activity, ActivityHelper.ActivityListener activityListener) {
        this.lifecycle = lifecycle;
        this.activity = activity;
        this.listener = activityListener;
    }

    @Override
    public void run() {
        SessionController2 controller = this.lifecycle.controller;
        controller.resetOverlay();
        if (controller.isRecording()) {
            controller.recordingOverlay = ActivityHelper.showOverlay(this.activity, ActivityHelper.OverlayType.BLINKING_DOT, this.listener);
        } else {
            controller.recordingOverlay = null;
        }
        this.lifecycle.pendingStartTask = null;
    }
}
