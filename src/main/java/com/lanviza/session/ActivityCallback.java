/*
 * Overlay listener bound to one activity. On start it begins a new session with a flush or resumes
 * the current one; on stop it cancels the pending session and leaves a SessionRecordTask for the
 * next activity resume.
 */
package com.lanviza.session;

import android.app.Activity;

import com.lanviza.common.ui.ActivityHelper;

class ActivityCallback implements ActivityHelper.ActivityListener {
    final LifecycleCallbacks lifecycle;
    final Activity activity;

    ActivityCallback(LifecycleCallbacks callbacks, Activity activity) {
        this.lifecycle = callbacks;
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // A missing session, or one that should not continue, starts a new session with a flush;
        // otherwise the current session resumes.
        if (this.lifecycle.controller.session == null || !this.lifecycle.controller.session.shouldContinue()) {
            this.lifecycle.controller.beginWithFlush(this.activity.getApplicationContext(), this.lifecycle.controller.appToken, true);
        } else {
            this.lifecycle.controller.resumeSession();
        }
    }

    @Override
    public void onStop() {
        this.lifecycle.controller.cancelPendingSession();
        // LifecycleCallbacks.onActivityResumed runs this task on the next resume, and the task
        // clears the field itself.
        this.lifecycle.pendingRunnable = new SessionRecordTask(this, this);
    }
}
