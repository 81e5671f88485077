/*
 * Robolectric tests of the main screen's back button: closing the drawer, the two-second
 * double-press exit, the announcement dialog built from the server's answer, and the rating
 * dialog, whose credit depends on how long the user stayed away. Each test starts the app through
 * start(), which waits until the announcement has been requested and then lets the answer arrive.
 * answer() makes store and home intents resolvable so the dialogs' buttons can launch them.
 * nextStarted() reads those launches back in order.
 */
package com.app.instancedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.instancedownload.util.AppUtils;
import com.app.instancedownload.util.GoodDialog;
import com.app.instancedownload.util.RecommendDialog;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Back, the announcement and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    /** Starts the app and waits for the announcement's answer. */
    private static AppRun start() throws Exception {
        // The request log is static and shared by every test, so it is cleared first; otherwise
        // the wait below could be satisfied by an earlier test's request.
        StandInServer.requests.clear();
        AppRun run = new AppRun();
        run.waitFor(() -> StandInServer.requests.contains("announcement-host.example/announcement"));
        run.pass(300);
        return run;
    }

    /**
     * Robolectric removes each intent as it returns it, so two calls in a row see two different
     * launches, oldest first.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets an activity answer the intent, as a store or a launcher would. */
    private static void answer(Intent intent) {
        // Robolectric's package manager resolves nothing by default, so this intent is matched to
        // one made-up activity in another package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.other";
        info.activityInfo.name = "Other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void backClosesDrawerThenExitsOnSecondPressWithinTwoSeconds() throws Exception {
        // With the announcement gone the server answers that host with 404. The finally block puts
        // it back because the static data is shared by all tests.
        JsonElement announcement = StandInServer.data.remove("announcement");
        try {
            // With APPRAISE true, back is expected not to offer the rating dialog; the last test
            // checks the same rule.
            SPUtils.getInstance().put("APPRAISE", true);
            AppRun run = start();
            DrawerLayout drawer = run.activity.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            run.activity.onBackPressed();
            run.pass(500);
            drawer.computeScroll(); // what drawing a frame does: the drawer settles
            run.pass(20);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));

            // The first press after the drawer closes only shows the toast. After 2100 ms the
            // two-second window has passed, so the next press opens a new window instead of
            // exiting, and only the press right after it finishes the activity.
            run.activity.onBackPressed();
            assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
            run.pass(2100);
            run.activity.onBackPressed();
            assertFalse(run.activity.isFinishing());
            run.activity.onBackPressed();
            assertTrue(run.activity.isFinishing());
        } finally {
            StandInServer.data.add("announcement", announcement);
        }
    }

    @Test
    public void announcementDialogOpensTheStoreOrGoesHome() throws Exception {
        SPUtils.getInstance().put("APPRAISE", true);
        AppRun run = start();
        // Both intents are registered before back is pressed, so that the launches made by the
        // dialog's buttons resolve.
        answer(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.editor")));
        answer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));

        run.activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RecommendDialog && dialog.isShowing());
        assertEquals("Try our photo editor", ((TextView) dialog.findViewById(R.id.good_title)).getText().toString());
        // In the announcement dialog, btn_exit opens the announced store link; btn_cancel, below,
        // leaves through the home screen.
        dialog.findViewById(R.id.btn_exit).performClick();
        assertEquals("market://details?id=com.example.editor", nextStarted().getDataString());

        run.activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void ratingCountsOnlyWhenTheUserReturnsAfterTenToTwoHundredSeconds() throws Exception {
        AppRun run = start();
        // Back is pressed up to 30 times, each time dismissing the dialog the last press opened,
        // until the rating dialog shows. The test assumes it comes within those 30 presses.
        for (int i = 0; i < 30 && !(ShadowDialog.getLatestDialog() instanceof GoodDialog); i++) {
            if (ShadowDialog.getLatestDialog() != null) {
                ShadowDialog.getLatestDialog().dismiss();
            }
            run.activity.onBackPressed();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertEquals("market://details?id=com.app.instancedownload", nextStarted().getDataString());
        // Rating sets is_appraise and keeps appraiseDate as a string of AppUtils seconds, expected
        // within 5 s of now.
        assertTrue(SPUtils.getInstance().getBoolean("is_appraise"));
        long rated = Long.parseLong(SPUtils.getInstance().getString("appraiseDate"));
        assertTrue(Math.abs(AppUtils.getCurTimeSecond() - rated) < 5);

        // back in the app 5 s, 250 s and 60 s after rating: only 60 s counts
        for (long seconds : new long[]{5, 250, 60}) {
            // Checked at the start of each pass, so it proves that the 5 s and 250 s returns left
            // APPRAISE false.
            assertFalse(SPUtils.getInstance().getBoolean("APPRAISE"));
            SPUtils.getInstance().put("is_appraise", true);
            // The rating time is set that many seconds back, for example now − 60. Pause and
            // resume then make the activity judge the gap; only 60 s falls inside the window of 10
            // to 200 seconds.
            SPUtils.getInstance().put("appraiseDate", String.valueOf(AppUtils.getCurTimeSecond() - seconds));
            run.controller.pause().resume();
        }
        assertTrue(SPUtils.getInstance().getBoolean("APPRAISE"));
        // Once rating has counted, every back press offers the RecommendDialog and never the
        // rating dialog.
        for (int i = 0; i < 5; i++) {
            run.activity.onBackPressed();
            assertTrue(ShadowDialog.getLatestDialog() instanceof RecommendDialog);
        }

        // Opened directly, without back; cancelling it is expected to finish the activity.
        GoodDialog.showDialog(run.activity).setShow();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(run.activity.isFinishing());
    }
}
