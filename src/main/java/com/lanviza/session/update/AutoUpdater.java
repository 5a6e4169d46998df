/*
 * Holds one pending app update offer. parse fills the version details from a JSON object,
 * showIfNeeded checks them and shows an UpdateDialog, and the dialog's answers lead either to a
 * browser launch of the download URL or to reset. The outcome goes to the UpdateCallback as
 * onReady or as onError with a numeric code. After a reset, isAvailable stays false, since nothing
 * here sets dismissed back.
 */
package com.lanviza.session.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.util.Diagnostics;
import com.lanviza.util.DialogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdater implements UpdateChecker, UpdateDialog.DialogListener {

	private String upgradeUrl;
	private String appName;
	private String newVersion;
	private String downloadUrl;

	/**
	 * Stays true until a parse succeeds, so showIfNeeded shows nothing before data arrives.
	 */
	private boolean failed = true;
	private boolean dismissed = false;

	private final UpdateCallback listener;

	public AutoUpdater(UpdateCallback listener) {
		this.listener = listener;
	}

	private AlertDialog dialog;

	/**
	 * Clears the offer, so isAvailable returns false and the next showIfNeeded builds a new show
	 * action.
	 */
	private void reset() {
		dialog = null;
		appName = null;
		newVersion = null;
		upgradeUrl = null;

		failed = true;
		showAction = null;
		dismissed = true;
	}

	private boolean startDownload(Activity activity, String downloadUrl) {
		if (downloadUrl == null) {
			Log.w(Config.TAG, "Missing downloadUrl");
			return false;
		} else {
			Uri uri = Uri.parse(downloadUrl).buildUpon().build();
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		return true;
	}

	@Override
	public void parse(JSONObject object) {
		try {
			// appName, newVersion and upgradeUrl are required, and a missing one raises
			// JSONException. downloadUrl uses optString, which gives an empty string when absent;
			// the empty check in showIfNeeded catches that.
			appName = object.getString("appName");
			newVersion = object.getString("newVersion");
			upgradeUrl = object.getString("upgradeUrl");
			downloadUrl = object.optString("downloadUrl");
			failed = false;
		} catch (JSONException e) {
			failed = true;
			appName = null;
			Log.d(Config.TAG, "Fail to update, can parse data", e);
			listener.onError(1);
		}
	}

	@Override
	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	private interface ShowAction {
		void show(Activity activity, boolean force);
	}

	private ShowAction showAction;

	@Override
	public void showIfNeeded(Activity activity, boolean force) {
		// Once an action exists, later calls go straight to it and skip the failed, activity and
		// download URL checks below.
		if (showAction != null) {
			showAction.show(activity, force);
			return;
		}
		if (activity != null) {
			// A forced call never creates the dialog: the action returns at once.
			showAction = new ShowAction() {
				@Override
				public void show(Activity activity, boolean force) {
					if (force || activity == null) {
						return;
					}
					// A dialog still shown from an earlier call is closed, so offers do not stack.
					dismiss();
					dialog = UpdateDialog.create(activity, newVersion, AutoUpdater.this);

					if (! activity.isFinishing()) {
						try {
							dialog.show();
						} catch (Throwable e) {
							Diagnostics.log(new Object[]{"", e});
						}
					}
				}
			};
		}

		// The action just built is dropped when the last parse failed, so the next call with an
		// activity builds it again.
		if (failed) {
			showAction = null;
			return;
		}

		// A forced call without an activity skips this error and reaches the checks below, which
		// show nothing.
		if (activity == null && !force) {
			Log.d(Config.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
			reset();
			listener.onError(0);
			return;
		}

		if (TextUtils.isEmpty(downloadUrl)) {
			Log.w(Config.TAG, "Auto update download url is empty");
			reset();
			listener.onError(7);
			return;
		}
		if (activity != null) {
			if (showAction != null) {
				showAction.show(activity, force);
			}
		}
	}

	@Override
	public void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				DialogFactory.dismissQuietly(dialog);
			}
			dialog = null;
		}
	}

	@Override
	public boolean isAvailable() {
		// True only between a successful parse and the first reset.
		return !dismissed && appName != null;
	}

	@Override
	public void onConfirm(Activity activity) {
		// Confirming on a missing or finishing activity counts as error 0 and resets. A successful
		// launch drops the dialog reference and reports onReady, while a null URL reports nothing.
		if (activity == null || activity.isFinishing()) {
			Log.d(Config.TAG, "Fail to update, there is no Activity");
			reset();
			listener.onError(0);
		} else {
			if (startDownload(activity, downloadUrl)) {
				dialog = null;
				listener.onReady();
			}
		}
	}

	@Override
	public void onDecline() {
		reset();
		listener.onError(2);
	}
}
