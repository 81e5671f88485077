/*
 * Writes a Bitmap as a JPEG into a shared pictures subfolder and returns a Uri for it, or null on
 * failure. Below Android 10, saveAlbum checks storage permission and writes the file directly
 * through save, which relies on createFile and createDir to replace any old file and build missing
 * folders; it then broadcasts a media scan. From Android 10 it inserts a MediaStore row under a
 * relative path, streams the compressed bytes into it and deletes the row if writing fails.
 */
package com.app.instancedownload.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaveUtil {


    //保存到相册，适配android10
    @Nullable
    public static Uri saveAlbum(Context context, @NonNull Bitmap bitmap, @NonNull String displayName, @IntRange(from = 0, to = 100) int quality, boolean recycle) {
        Uri contentUri = null;

        // With displayName "a.jpg" this is the pictures directory, then the image subfolder, then
        // "a.jpg"; the File is used only on the pre-Android-10 path.
        File imageFile = new File(MyApplication.PICTURES_DIR, MyApplication.Instagram_Save_Image + "/" + displayName);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Direct writes to shared storage need the runtime permission on these versions, so
            // without it nothing is written and null is returned.
            if (!AppUtils.isGranted(context)) {
                Log.e("ImageUtils", "save to album need storage permission");
                return null;
            }
            if (!save(bitmap, imageFile, Bitmap.CompressFormat.JPEG, quality, recycle)) {
                return null;
            }
            // notify system the image has change
            if (imageFile.exists()) {
                // The Uri returned here is a file: Uri, and the scan broadcast makes the new image
                // appear in gallery apps.
                contentUri = Uri.parse("file://" + imageFile.getAbsolutePath());
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(contentUri);
                context.sendBroadcast(intent);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + MyApplication.Instagram_Save_Image);
            contentUri =
                    context.getContentResolver()
                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (contentUri == null) return null;
            OutputStream os = null;
            try {
                os = context.getContentResolver().openOutputStream(contentUri);
                // A false result from compress is turned into an exception so the catch block
                // below deletes the inserted row.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)) throw new IOException("compress failed");
                values.clear();
                // Clearing IS_PENDING publishes the entry, and it runs only after compress has
                // written the whole image into the stream.
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(contentUri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure after the insert removes the row and returns null rather than a Uri to
                // an empty image.
                context.getContentResolver().delete(contentUri, null, null);
                contentUri = null;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    // Bytes that never reached the file leave an incomplete image: its row goes too.
                    if (contentUri != null) {
                        context.getContentResolver().delete(contentUri, null, null);
                        contentUri = null;
                    }
                }
            }
        }

        return contentUri;
    }

    //创建文件成功后，给文件写入内容
    private static boolean save(@NonNull Bitmap bitmap,
                                            @NonNull File file,
                                            @NonNull Bitmap.CompressFormat format,
                                            @IntRange(from = 0, to = 100) int quality,
                                            boolean recycle) {
        // These checks run before any file is touched, so a null, zero-sized or recycled bitmap
        // never deletes an existing file at the target path.
        if (isEmptyBitmap(bitmap)) {
            Log.e("ImageUtils", "bitmap is empty.");
            return false;
        }
        if (bitmap.isRecycled()) {
            Log.e("ImageUtils", "bitmap is recycled.");
            return false;
        }
        // Passing true deletes any file already at the path, so saving the same name twice
        // replaces the old image.
        if (!createFile(file, true)) {
            Log.e("ImageUtils", "create or delete file <$file> failed.");
            return false;
        }
        OutputStream os = null;
        boolean ret = false;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            ret = bitmap.compress(format, quality, os);
            // Recycling happens only after compress has read the pixels, and when recycle is true
            // the caller must not use the bitmap afterwards.
            if (recycle && !bitmap.isRecycled()) bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // A failed close may mean buffered bytes never reached disk, so the save is
                // reported as failed even if compress succeeded.
                ret = false;
            }
        }
        return ret;
    }


    private static boolean isEmptyBitmap(final Bitmap src) {
        return src == null || src.isRecycled() || src.getWidth() == 0 || src.getHeight() == 0;
    }

    /**
     * Create the file.
     *
     * @param file The file.
     * @param isDeleteOldFile Whether to delete an existing file first.
     * @return {@code true}: success<br>{@code false}: fail
     */
    private static boolean createFile(final File file, boolean isDeleteOldFile) {
        if (file == null) return false;
        // 文件存在并且删除失败返回false
        if (file.exists()) {
            // With deletion off, an existing regular file counts as success, while an existing
            // directory of that name does not.
            if (!isDeleteOldFile) return file.isFile();
            if (!file.delete()) return false;
        }
        // 创建目录失败返回false
        if (!createDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Create the directory.
     *
     * @param dir The directory.
     * @return {@code true}: success<br>{@code false}: fail
     */
    private static boolean createDir(final File dir) {
        // An existing path succeeds only if it is a directory, and mkdirs also creates any missing
        // parent folders.
        if (dir == null) return false;
        // 文件存在
        if (dir.exists()) return dir.isDirectory();
        // 不存在，创建目录
        return dir.mkdirs();
    }

}
