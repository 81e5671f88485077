/*
 * Thin wrapper over one private SharedPreferences file that stores string values only.
 */
package com.app.instancedownload.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences: the login session that FindData reads and the theme that Setting
 * saves.
 */
public class SPUtils {

    private static SharedPreferences preferences() {
        // Fetched from MyApplication.app on every call, so the application object must exist
        // before any read or write.
        return MyApplication.app.getSharedPreferences("instance_download", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void put(String key, String value) {
        // apply writes to disk in the background, while get sees the new value at once.
        preferences().edit().putString(key, value).apply();
    }
}
