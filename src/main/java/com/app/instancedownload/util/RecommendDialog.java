/*
 * Builds a dialog that shows a promotional message with a download button and a cancel button.
 * showDialog inflates the layout, wires both buttons and returns the dialog without showing it, so
 * the caller then calls setShow. The latest dialog is kept in a static field, so setShow and
 * setCancel act on the most recently built dialog rather than on the instance they are called on.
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
import com.blankj.utilcode.util.ActivityUtils;

public class RecommendDialog extends Dialog {

    private static RecommendDialog dialog;
    private static TextView btn_cancel;

    public RecommendDialog(Context context, int themeResId) {
        super(context, themeResId);

    }


    public static RecommendDialog showDialog(Activity context,final String adsTip,final String serveUrl,final String packageName) {
        dialog = new RecommendDialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.download_app_dialog_layout, null);
        dialog.setContentView(view);
        // Touching outside the dialog does not close it, so the user has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);



        //取消，返回桌面
        btn_cancel = view.findViewById(R.id.btn_cancel);




        //跳转下载
        View btnDownload = view.findViewById(R.id.btn_exit);
        btnDownload.setOnClickListener(v -> {
            dialog.dismiss();
            // Store detail links open the store app through the market scheme with the given
            // package name, and if no app handles that intent, the same link opens in a browser.
            if(serveUrl.contains("play.google.com/store/apps/details")){
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                int flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                goToMarket.addFlags(flag);
                //容错处理，直接跳转浏览器下载
                try {
                    ActivityUtils.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    ActivityUtils.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serveUrl)));
                }
            }else{
                Uri uri = Uri.parse(serveUrl);
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setData(uri);
                ActivityUtils.startActivity(in);
            }

        });

        TextView title = view.findViewById(R.id.good_title);
        title.setText(adsTip);

        btn_cancel.setOnClickListener(v -> {
            dialog.dismiss();
            // Cancelling sends the user to the home screen instead of just returning to the
            // previous activity.
            ActivityUtils.startHomeActivity();
        });

        return dialog;
    }



    public void setCancel() { dialog.cancel(); }

    public void setShow() { dialog.show(); }
}
