/*
 * Small static helpers with no shared state apart from the click debouncer's last time.
 */
package com.app.instancedownload.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * This time is shared by every caller, so a click anywhere within a second of a click anywhere
     * else counts as too fast.
     */
    private static long lastClickTime;

    public static boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the previous call was at least MIN_CLICK_DELAY_TIME ms ago.
     */
    public static boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        // The time is updated even for a rejected click, so taps at 0, 900 and 1800 ms all fail
        // after the first. The very first call passes because lastClickTime starts at 0.
        boolean flag = curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME;
        lastClickTime = curClickTime;
        return flag;
    }

    public static long getCurTimeSecond() {
        return System.currentTimeMillis() / 1000;
    }

    public static boolean isJson(String str) {
        try {
            // Only a JSON object counts; an array or a bare value fails to parse as an object and
            // gives false.
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Instagram's verification page sends the user to a /challenge/ address.
     */
    public static boolean isChallenge(String html) {
        // A plain substring test over the whole page, so the path counts wherever it appears in
        // the HTML.
        return html.contains("/challenge/");
    }
}
