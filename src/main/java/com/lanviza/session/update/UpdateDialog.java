/*
 * Builds the new-version confirmation dialog from translated texts and routes its two buttons to a
 * DialogListener.
 */
package com.lanviza.session.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanviza.localization.Translations;
import com.lanviza.localization.TranslationsProvider;
import com.lanviza.util.DialogFactory;

public class UpdateDialog {
	
	public interface DialogListener {
		void onConfirm(Activity activity);
		void onDecline();
	}

	/**
	 * Not cancelable, so only Yes or No close it, and Yes passes the activity captured here to
	 * onConfirm. The message is the translated prompt, a space, the version and " ?", so version
	 * 3.2 makes it end in "3.2 ?".
	 */
	public static AlertDialog create(final Activity activity, String newVersion, final DialogListener listener) {
		Translations strings = TranslationsProvider.get(activity);

		String newVersionReady = strings.translate("New version is available!");
		String wouldYouLike = strings.translate("Would you like to download and install version");
		String message = wouldYouLike + " " + newVersion + " ?";

		String ok = strings.translate("Yes");
		String cancel = strings.translate("No");

		AlertDialog.Builder builder = DialogFactory.createAlertDialog(activity);
		builder.setTitle(newVersionReady)
			.setMessage(message)
			.setCancelable(false)
			.setIcon(17301599)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onConfirm(activity);
				}
			})
			.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onDecline();
				}
			});
		return builder.create();
	}
}
