/*
 * Service that downloads one batch of media URLs on a background thread, writes each file to the
 * app's history folder and then copies it into the gallery. A start command is accepted only while
 * Method.isDownload is true. It clears that flag, subscribes to the event bus so that a stop
 * request can set isStop, and hands a copy of Constant.downloadArray to the worker thread. The
 * worker reports progress through Events.DownloadNotify posted on the main thread. At the end,
 * also on the main thread, it unsubscribes, sets Method.isDownload back to true, posts the final
 * result and stops the service.
 */
package com.app.instancedownload.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.app.instancedownload.util.Constant;
import com.app.instancedownload.util.Events;
import com.app.instancedownload.util.GlobalBus;
import com.app.instancedownload.util.ImageSaveUtil;
import com.app.instancedownload.util.Method;
import com.app.instancedownload.util.MyApplication;
import com.app.instancedownload.util.VideoSaveUtil;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads every URL of Constant.downloadArray into the history folder and saves each file to
 * the gallery. Progress goes out as Events.DownloadNotify on the main thread; an isStop event ends
 * the batch and keeps no partial file.
 */
public class DownloadService extends Service {

    /**
     * Bus events and the final clean-up are posted through this handler, so subscribers get them
     * on the main thread even though the worker computes them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onEvent on the posting thread and by the worker on an error, and read by the worker
     * between files and between reads; hence volatile.
     */
    private volatile boolean isStop;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Method.isDownload works as a one-batch lock: a start command that arrives while a batch
        // runs is ignored, not queued.
        if (intent != null && "com.download.action.START".equals(intent.getAction()) && Method.isDownload) {
            Method.isDownload = false;
            isStop = false;
            GlobalBus.getBus().register(this);
            // The worker gets its own copy, so later changes to Constant.downloadArray do not
            // affect the running batch.
            ArrayList<String> urls = new ArrayList<>(Constant.downloadArray);
            new Thread(() -> download(urls)).start();
        }
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onEvent(Events.DownloadNotify event) {
        if (event.isStop) {
            isStop = true;
        }
    }

    private void download(ArrayList<String> urls) {
        File dir = getExternalFilesDir(MyApplication.INSTANCE_DOWNLOAD);
        int lastProgress = 0;
        post(0, true);
        // Files are fetched one after another, and a stop ends the loop before the next file
        // begins.
        for (int i = 0; i < urls.size() && !isStop; i++) {
            // The file is named after the URL's last path segment, so two URLs that end in the
            // same segment write to the same file.
            String name = Uri.parse(urls.get(i)).getLastPathSegment();
            File file = new File(dir, name);
            try {
                URLConnection connection = new URL(urls.get(i)).openConnection();
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    // isStop is checked before every read, so a stop takes effect after at most
                    // one more 8 KB chunk.
                    for (int len; !isStop && (len = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, len);
                        done += len;
                        // Progress is the percent of the whole batch: each finished file counts
                        // 100 / size, and the current file adds its share. For example, with 4
                        // files, i = 1 and half of the second file done: (100 + 50) / 4 = 37.
                        // Without a content length, the current file adds nothing until it ends.
                        int progress = (int) ((i * 100 + (length > 0 ? done * 100 / length : 0)) / urls.size());
                        // Only changed values are posted, which spares the main thread one event
                        // per chunk.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            post(progress, false);
                        }
                    }
                }
                // A stop during the transfer leaves a partial file, which must not reach the
                // gallery.
                if (!isStop) {
                    save(file, name);
                }
            } catch (IOException e) {
                e.printStackTrace();
                isStop = true;
            }
            // Only the file in hand is deleted on a stop or an error; files finished earlier in
            // the batch stay in the history folder.
            if (isStop) {
                file.delete();
            }
        }
        // Captured in a local variable because the lambda runs later, on the main thread.
        boolean isSuccess = !isStop;
        handler.post(() -> {
            // Unregistering and freeing Method.isDownload before the final event is posted means a
            // subscriber reacting to it can already start the next batch.
            GlobalBus.getBus().unregister(this);
            Method.isDownload = true;
            Events.DownloadNotify notify = new Events.DownloadNotify();
            // A stopped or failed batch reports progress 0 with isStop true, the same shape a stop
            // request has.
            notify.progress = isSuccess ? 100 : 0;
            notify.isSuccess = isSuccess;
            notify.isStop = !isSuccess;
            GlobalBus.getBus().post(notify);
            stopSelf();
        });
    }

    private void save(File file, String name) throws IOException {
        // Videos are recognised only by the .mp4 ending and are streamed to VideoSaveUtil;
        // anything else is decoded as an image.
        if (name.endsWith(".mp4")) {
            try (InputStream in = new FileInputStream(file)) {
                if (!VideoSaveUtil.videoSave(this, in, name)) throw new IOException("not saved: " + name);
            }
        } else if (ImageSaveUtil.saveAlbum(this, BitmapFactory.decodeFile(file.getPath()), name, 100, true) == null) {
            throw new IOException("not saved: " + name);
        }
    }

    /**
     * start marks the first event of a batch, which is sent before any byte is read.
     */
    private void post(int progress, boolean start) {
        Events.DownloadNotify notify = new Events.DownloadNotify();
        notify.progress = progress;
        notify.start = start;
        handler.post(() -> GlobalBus.getBus().post(notify));
    }
}
