/*
 * Tells whether the app holds both network permissions the SDK needs.
 */
package com.lanviza.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    /** True when INTERNET and ACCESS_NETWORK_STATE are granted. */
    public static boolean hasPermissions(Context context) {
        // Both must be granted; either one missing gives false.
        return context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
    }
}
