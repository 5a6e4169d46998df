package com.lanviza.util;

import android.content.Context;

/**
 * Lets an app replace a text of the SDK by defining a string resource with the given name.
 */
public class Localizer {

    public static String localize(Context context, String resourceName, String fallback) {
        // getIdentifier returns 0 when the app defines no string of that name.
        int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }
}
