/*
 * Test harness that starts the app under Robolectric as a fresh process would, then drives it. The
 * constructor starts StandInServer, resets the static download lock and batch list, creates the
 * file provider and launches MainActivity. waitFor is the clock: in 20 ms steps it advances the
 * main looper, starts any services the app asked for, checks the condition and sleeps so that
 * worker threads get real time too. download builds on it, submitting a link and waiting for the
 * download panel to appear and then disappear.
 */
package com.app.instancedownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.instancedownload.ui.activity.MainActivity;
import com.app.instancedownload.util.Constant;
import com.app.instancedownload.util.Method;
import com.blankj.utilcode.util.UtilsFileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Does Android's part for the tests and the start, as in a new process: creates the manifest's
 * provider, launches MainActivity, runs the services the app starts (one live instance each, as
 * Android keeps them), and lets the main looper's time pass while background threads answer.
 */
public class AppRun {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Keyed by class name and holding the live instance's controller, so later start commands
     * reach the same service object, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppRun() throws Exception {
        StandInServer.start();
        // Static fields keep their values across tests in the same JVM, so a test that ended
        // mid-batch would otherwise leave the lock taken and block the next download.
        Method.isDownload = true;
        Constant.downloadArray.clear();
        // Android creates the manifest's providers as the app starts; Robolectric leaves them out
        Robolectric.buildContentProvider(UtilsFileProvider.class).create();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Closes the alert in front, types the link into the field and presses Submit. */
    public void submit(String link) {
        // An alert left over from an earlier step is closed first, as a user would do before
        // typing.
        if (alertMessage() != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        ((TextView) activity.findViewById(R.id.editText_main)).setText(link);
        activity.findViewById(R.id.button_submit_main).performClick();
    }

    /** Submits the link and waits until the download is over; returns the alert shown, if any. */
    public String download(String link) throws InterruptedException {
        submit(link);
        View panel = activity.findViewById(R.id.download_view);
        // First wait: either an alert reports a problem or the panel shows that a batch has begun.
        waitFor(() -> alertMessage() != null || panel.getVisibility() == View.VISIBLE);
        // Second wait: the lock is free again and the panel is hidden, so the batch is over. When
        // no batch started and the panel stayed hidden, this holds at once.
        waitFor(() -> Method.isDownload && panel.getVisibility() == View.GONE);
        return alertMessage();
    }

    /** Lets up to 20 s pass until the condition holds; returns whether it did. */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 20_000);
    }

    /** Lets the given time pass. */
    public void pass(long millis) throws InterruptedException {
        waitFor(() -> false, millis);
    }

    /** The message of the alert in front, or null when none shows. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded here explicitly.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    public ServiceController<? extends Service> service(Class<? extends Service> serviceClass) {
        return services.get(serviceClass.getName());
    }

    private boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each step advances the looper's clock and real time by 20 ms, so the default 20 000 ms
        // allows at most 1000 steps.
        for (long waited = 0; waited < millis; waited += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Services are started after the looper has run, because the messages just handled may
            // have called startService.
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives the lookup and download threads time to run, since idling the
            // looper only moves its own clock.
            Thread.sleep(20);
        }
        return false;
    }

    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            // A service that has stopped itself is gone on a device, so the next start builds a
            // new instance; otherwise the command goes to the existing one, as Android delivers
            // repeated starts.
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                try {
                    running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, running);
            }
            // Every delivery uses flags 0 and startId 1.
            running.withIntent(intent).startCommand(0, 1);
        }
    }
}
