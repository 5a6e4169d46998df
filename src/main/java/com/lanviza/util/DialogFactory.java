/*
 * Builds alert-dialog builders and progress dialogs wrapped in a dialog theme chosen by API level,
 * and dismisses dialogs while swallowing any error.
 */
package com.lanviza.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

@SuppressWarnings("ALL")
public class DialogFactory {
    /**
     * Dismisses the dialog, ignoring any error thrown while doing so.
     *
     * @param dialog Dialog interface to dismiss safely.
     */
    public static void dismissQuietly(DialogInterface dialog) {
        // A null dialog is skipped; catching Throwable hides Errors as well as exceptions from
        // dismiss.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable e) {
                // NOOP
            }
        }
    }

    public static AlertDialog.Builder createAlertDialog(Context context) {
        // Levels are checked from highest to lowest, so the first match wins: API 14 and up gets
        // DeviceDefault, 11 to 13 gets Holo, and below 11 gets the plain dialog theme. For
        // example, SDK 12 fails the first test and passes the second, giving Holo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new AlertDialog.Builder(
                    new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(
                    new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new AlertDialog.Builder(
                    new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }
    }

    /**
     * Picks the theme with the same level checks as createAlertDialog, so both kinds of dialog
     * match on a given device.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ProgressDialog(
                    new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new ProgressDialog(
                    new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        } else {
            return new ProgressDialog(
                    new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        }
    }
}
