/*
 * Application subclass that starts app-wide services and holds shared storage paths and key names.
 * onCreate stores the instance in app, turns off the utility logger, initializes MMKV and then
 * creates the open ad manager. MMKV has to be initialized here before MMKVUtils reads defaultMMKV.
 */
package com.app.instancedownload.util;

import android.app.Application;
import android.os.Environment;

import com.blankj.utilcode.util.LogUtils;
import com.tencent.mmkv.MMKV;

import java.io.File;

public class MyApplication extends Application {
    public static MyApplication app;

    public static final File PICTURES_DIR =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
            );
    /**
     * These paths are fixed when the class loads, and the folder-name constants they use are
     * compile-time strings, so declaring those constants lower in the class still works.
     */
    public static final String SAVE_IMAGE = PICTURES_DIR.getAbsolutePath() +"/" + MyApplication.Instagram_Save_Image + "/";


    public static final File Movies_Dir =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES
            );
    public static final String SAVE_VIDEO = Movies_Dir.getAbsolutePath() + "/" + MyApplication.Instagram_Save_Video + "/";

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        LogUtils.getConfig().setLogSwitch(false);
        MMKV.initialize(this);
        new AdOpenManager(this);
    }

    public static final String Instagram_Save_Video = "Instagram_Save_Video";
    public static final String Instagram_Save_Image = "Instagram_Save_Image";
    public static final String INSTANCE_DOWNLOAD = "/InstanceDownload/";

    public static final String sPcsrftoken = "csrftoken";
    public static final String sPsessionid = "sessionid";
    public static final String sPdsUserId = "ds_user_id";
    public static final String sPcookieStr = "CookieStr";

}
