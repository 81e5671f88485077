/*
 * Foreground service that listens for clipboard changes and turns each newly copied Instagram link
 * into a download batch. onStartCommand has two jobs: for the stop action it removes the listener,
 * drops the notification, stops itself and broadcasts ServiceNotify; otherwise it posts the
 * persistent notification and starts listening. onPrimaryClipChanged reads the clip and skips
 * links that MMKVUtils has already recorded. For the rest it asks FindData for the media URLs, and
 * on a non-empty answer it records the link, fills Constant.downloadArray and starts
 * DownloadService. The notification's stop button sends the stop action back to this same service.
 */
package com.app.instancedownload.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.app.instancedownload.R;
import com.app.instancedownload.ui.activity.MainActivity;
import com.app.instancedownload.util.Constant;
import com.app.instancedownload.util.Events;
import com.app.instancedownload.util.GlobalBus;
import com.app.instancedownload.util.MMKVUtils;
import com.app.instancedownload.util.findData.FindData;

/**
 * While on, watches the clipboard and downloads each copied Instagram link that is not recorded
 * yet. Runs in the foreground; com.action.serviceStop ends it and posts Events.ServiceNotify.
 */
public class ActiveService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {

    private static final String CHANNEL_ID = "active_service";
    private ClipboardManager clipboardManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the listener before stopping means clip changes no longer reach this instance
        // once it is going away.
        if (intent != null && "com.action.serviceStop".equals(intent.getAction())) {
            if (clipboardManager != null) {
                clipboardManager.removePrimaryClipChangedListener(this);
                clipboardManager = null;
            }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            GlobalBus.getBus().post(new Events.ServiceNotify());
            return START_NOT_STICKY;
        }
        // clipboardManager doubles as the started flag, so a repeated start command keeps the one
        // listener and notification instead of registering a second listener.
        if (clipboardManager == null) {
            startForeground(1, notification());
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.addPrimaryClipChangedListener(this);
        }
        // START_STICKY asks the system to recreate the service if it is killed. The new instance
        // gets a null intent, which falls through to this branch and starts listening again.
        return START_STICKY;
    }

    @Override
    public void onPrimaryClipChanged() {
        String url = MainActivity.clipPaste(this);
        // A link already recorded by MMKVUtils is skipped, so copying the same post twice starts
        // only one download.
        if (!url.contains("instagram.com/") || MMKVUtils.isTaskComplete(url)) {
            return;
        }
        new FindData(this, (list, message, isSuccess) -> {
            if (!isSuccess) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (list.size() == 0) {
                Toast.makeText(this, R.string.no_data_found, Toast.LENGTH_SHORT).show();
            } else {
                // The link is recorded only once media was found, so a failed or empty lookup can
                // be retried by copying the link again.
                MMKVUtils.addTaskUrl(url);
                // The shared list is replaced rather than appended to; DownloadService takes its
                // own copy when it accepts the start command.
                Constant.downloadArray.clear();
                Constant.downloadArray.addAll(list);
                startService(new Intent(this, DownloadService.class).setAction("com.download.action.START"));
            }
        }).data(url);
    }

    private Notification notification() {
        // Notification channels exist only from Android O on; creating one that already exists
        // leaves it as it is, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent stopIntent = new Intent(this, ActiveService.class).setAction("com.action.serviceStop");
        // Newer Android versions require a mutability flag on PendingIntents; this one routes back
        // into onStartCommand with the stop action.
        PendingIntent stop = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.service_on))
                .setOngoing(true)
                .addAction(0, getString(R.string.stop), stop)
                .build();
    }
}
