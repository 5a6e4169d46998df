/*
 * Update offer contract: parse server data, then showIfNeeded; dismiss closes the dialog.
 */
package com.lanviza.session.update;

import android.app.Activity;

import org.json.JSONObject;

public interface UpdateChecker {

	void parse(JSONObject object);

	void showIfNeeded(Activity activity, boolean force);

	boolean isAvailable();

	void dismiss();

	String getUpgradeUrl();
}
