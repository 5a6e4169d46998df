/*
 * Update checker that ignores data, never shows a dialog and reports no update, so callers that
 * test isAvailable first do no update work.
 */
package com.lanviza.session.update;

import android.app.Activity;

import org.json.JSONObject;

public class NullUpdateChecker implements UpdateChecker {
	@Override
	public void parse(JSONObject object) {}

	@Override
	public void showIfNeeded(Activity activity, boolean force) {}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void dismiss() {}

	@Override
	public String getUpgradeUrl() {
		return null;
	}
}
