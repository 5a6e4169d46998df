/*
 * Reads facts about a package from the PackageManager: version code and name, label, signing
 * certificate hash and whether an activity is declared. getVersionCode, getVersionName,
 * getPackageHash and isActivityDeclared turn a failed lookup into -1, null, null or false instead
 * of throwing.
 */
package com.lanviza.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;

/**
 * Facts about the host app and its package.
 */
public class AppInfo {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static long getVersionCode(Context context) {
        return getVersionCode(context.getPackageManager(), getPackageName(context));
    }

    /** The version code of the package, or -1 if it is not found. */
    @SuppressWarnings("deprecation")
    public static long getVersionCode(PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            // From Android P the long code also carries versionCodeMajor in its upper 32 bits;
            // older releases only have the int versionCode, widened here.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(getPackageName(context), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    /** Hex SHA-256 of the package's first signing certificate, or null. */
    @SuppressWarnings("deprecation")
    public static String getPackageHash(PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first certificate is hashed; an empty or missing signatures array ends in
            // the catch and gives null.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // Each byte gives two lowercase hex digits, negative ones included (byte -1 gives
            // "ff"), so the 32-byte digest becomes 64 characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The install campaign; nothing in the SDK records one, so there is none. */
    public static String getCampaignDetails(Context context) {
        return null;
    }

    public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
        try {
            // getActivityInfo throws NameNotFoundException when the manifest does not declare the
            // activity, which is the false case.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
