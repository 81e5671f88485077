/*
 * Mixed helper whose instances either forward clicks to an OnClick or show dialogs and read
 * settings. The static isDownload flag is the app-wide lock that DownloadService takes while a
 * batch runs.
 */
package com.app.instancedownload.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.app.instancedownload.R;
import com.app.instancedownload.interfaces.OnClick;
import com.app.instancedownload.ui.activity.LoginActivity;
import com.blankj.utilcode.util.ActivityUtils;

public class Method {

    /**
     * True while no download runs; DownloadService sets it false while it downloads.
     */
    public static boolean isDownload = true;
    /**
     * The SPUtils key of the theme that Setting saves: "light", "system" or "dark".
     */
    public static final String THEME = "theme";

    /**
     * Null when the object is built with the no-argument constructor; onClick must not be called
     * on such an instance.
     */
    private OnClick onClick;

    public Method() {
    }

    public Method(OnClick onClick) {
        this.onClick = onClick;
    }

    public void onClick(int position, String type, String id) {
        onClick.onClick(position, type, id);
    }

    public String getThem() {
        // Falls back to system when nothing has been saved, so Setting checks the system button
        // before any choice is made.
        return SPUtils.get(THEME, "system");
    }

    /**
     * Dialogs open on the activity in front.
     */
    public void alertBox(String message) {
        // ActivityUtils supplies the activity in front, so callers need not pass one.
        new AlertDialog.Builder(ActivityUtils.getTopActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void loginAlertBox() {
        Activity activity = ActivityUtils.getTopActivity();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.login_msg)
                .setPositiveButton(R.string.login, (dialog, which) ->
                        activity.startActivity(new Intent(activity, LoginActivity.class)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public boolean isAppInstalledInstagram(Context context) {
        try {
            // Asks the package manager for the Instagram app's package; a NameNotFoundException is
            // taken to mean it is not installed.
            context.getPackageManager().getPackageInfo("com.instagram.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
