/*
 * Shows the long "feedback not sent" toast through the task's weakly held context; any error, such
 * as a cleared context, is ignored.
 */
package com.lanviza.activities;

import android.widget.Toast;

import com.lanviza.util.StringTable;

class ToastRunnable implements Runnable {

	final ProvideFeedbackActivity.FeedbackSendTask task;

	ToastRunnable(ProvideFeedbackActivity.FeedbackSendTask task) {
		this.task = task;				
	}
	
	@Override
	public void run() {
		try {
			Toast.makeText(task.context.get(), StringTable.FEEDBACK_NOT_SENT_TOAST, Toast.LENGTH_LONG).show();
		} catch (Throwable e) {
		}
	}
}
