/*
 * Copies a video from an input stream into a shared movies subfolder and reports whether it was
 * saved. From Android 10 it inserts a pending MediaStore row, streams the bytes into it through a
 * file descriptor and then clears the pending flag. Before Android 10 it needs storage permission,
 * writes a file under SAVE_VIDEO and asks the system to scan it.
 */
package com.app.instancedownload.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class VideoSaveUtil {


    /**
     * The title is the display name and, before Android 10, the file name. No extension is added,
     * so the caller must include ".mp4". Returns false when nothing was saved.
     */
    public static boolean videoSave(Context context, @Nullable InputStream inputStream, String title){
        if(inputStream == null){
            return false;
        }

        ContentValues contentValues = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + MyApplication.Instagram_Save_Video);
            contentValues.put(MediaStore.Video.Media.TITLE, title);
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, title);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // DATE_ADDED is stored in seconds while DATE_TAKEN takes milliseconds, which is why
            // only the first value is divided by 1000.
            contentValues.put(MediaStore.Video.Media.DATE_ADDED, (System.currentTimeMillis() / 1000));
            contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // The pending flag hides the entry from other apps while bytes are still being
            // written.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // The primary external volume is named explicitly so the row lands on the device's
            // main shared storage.
            Uri uri = MediaStore.Video.Media.getContentUri("external_primary");
            Uri insertUri = context.getContentResolver().insert(uri, contentValues);
            // Try-with-resources closes both the stream and the descriptor even if the copy
            // throws.
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(insertUri, "w");
                 FileOutputStream fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor())) {
                byte[] buffer = new byte[8192];
                int len = 0;
                // Bytes move in 8192-byte chunks, and the loop stops when read returns -1 at the
                // end of the stream.
                while ((len = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer,0,len);
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy removes the entry, so nothing broken is published.
                context.getContentResolver().delete(insertUri, null, null);
                return false;
            }
            // Runs once the copy succeeded and makes the entry visible.
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(insertUri, contentValues, null, null);

        } else {
            if (!AppUtils.isGranted(context)) {
                Log.e("ImageUtils", "save to album need storage permission");
                return false;
            }
            File videoFile = new File(MyApplication.SAVE_VIDEO, title);
            try {
                File fileDir = new File(MyApplication.SAVE_VIDEO);
                if (!fileDir.exists()) {
                    // mkdirs also creates the movies folder itself if it is missing.
                    fileDir.mkdirs();
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(videoFile)) {
                    byte[] buffer = new byte[8192];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer,0,len);
                    }
                }
                inputStream.close();
                // Scanning after the copy makes the new file appear in gallery apps.
                FileUtils.notifySystemToScan(videoFile);
            } catch (Exception exp){
                Log.d("show_data",exp.toString());
                // A failed copy leaves no partial file behind.
                videoFile.delete();
                return false;
            }
        }
        return true;
    }
}
