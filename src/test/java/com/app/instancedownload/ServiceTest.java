/*
 * One Robolectric test of the drawer switch that runs ActiveService in the foreground. Turning the
 * switch on starts the service and retitles the item. A link then put on the clipboard is
 * downloaded without using the activity's field. The notification's first action stops the service
 * and turns the switch off again.
 */
package com.app.instancedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;

import com.app.instancedownload.service.ActiveService;
import com.app.instancedownload.util.Method;
import com.app.instancedownload.util.MyApplication;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;

/** The drawer switch runs ActiveService, which downloads copied links. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void switchRunsClipboardServiceUntilItsStopAction() throws Exception {
        AppRun run = new AppRun();
        MenuItem item = ((NavigationView) run.activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.drawer_switch);
        SwitchMaterial switchView = item.getActionView().findViewById(R.id.switch_view);
        switchView.setChecked(true);
        assertEquals("Clipboard service on", item.getTitle());
        assertTrue(run.waitFor(() -> run.service(ActiveService.class) != null));
        ShadowService service = shadowOf(run.service(ActiveService.class).get());
        // Kept so its first action, the stop action, can be fired after the download.
        Notification notification = service.getLastForegroundNotification();

        ClipboardManager clipboard = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/Photo1/"));
        File saved = new File(run.activity.getExternalFilesDir(MyApplication.INSTANCE_DOWNLOAD), "photo_1.jpg");
        // Two waits: first until a download has begun, then until it is over and photo_1.jpg
        // exists. This way the idle state before the copy is noticed cannot pass the check.
        assertTrue(run.waitFor(() -> !Method.isDownload));
        assertTrue(run.waitFor(() -> Method.isDownload && saved.exists()));

        // Sending the PendingIntent stands for tapping the action; the switch, the title and the
        // service state must all follow it.
        notification.actions[0].actionIntent.send();
        assertTrue(run.waitFor(() -> !switchView.isChecked()));
        assertEquals("Clipboard service off", item.getTitle());
        assertTrue(service.isStoppedBySelf());
        assertTrue(service.isForegroundStopped());
    }
}
