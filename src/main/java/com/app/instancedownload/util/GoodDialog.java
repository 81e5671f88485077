/*
 * Rating dialog built from a layout and held in a static field. Each call to showDialog creates
 * and wires a new dialog and replaces the one held, and setShow shows whichever was created last.
 * The rate button stores is_appraise and the current time in seconds, then opens the store app, or
 * the store's web page when no store app is present. The exit button closes the calling activity.
 */
package com.app.instancedownload.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.app.instancedownload.R;
import com.blankj.utilcode.util.SPUtils;

/**
 * Asks the user to rate the app. Rating saves is_appraise and appraiseDate, which
 * MainActivity.onResume reads when the user comes back from the store.
 */
public class GoodDialog extends Dialog {

    /**
     * setShow shows this field, not the instance it is called on, so what appears is always the
     * dialog from the latest showDialog call.
     */
    private static GoodDialog dialog;

    public GoodDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static GoodDialog showDialog(Activity context) {
        dialog = new GoodDialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.download_app_dialog_layout, null);
        dialog.setContentView(view);
        // Touching outside does not dismiss the dialog; this call leaves the back key as it was.
        dialog.setCanceledOnTouchOutside(false);

        TextView title = view.findViewById(R.id.good_title);
        title.setText(R.string.rate_msg);

        //去评分，没有应用商店时打开网页
        TextView btnRate = view.findViewById(R.id.btn_exit);
        btnRate.setText(R.string.rate);
        btnRate.setOnClickListener(v -> {
            dialog.dismiss();
            // Because of the import, this is the library's SPUtils, not the app's own class of the
            // same name in this package.
            SPUtils.getInstance().put("is_appraise", true);
            // Stored as a string of epoch seconds.
            SPUtils.getInstance().put("appraiseDate", String.valueOf(AppUtils.getCurTimeSecond()));
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        });

        //退出
        TextView btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setText(R.string.exit);
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            // Exit finishes the activity that opened the dialog.
            context.finish();
        });
        return dialog;
    }

    public void setShow() { dialog.show(); }
}
