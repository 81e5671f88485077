/*
 * Robolectric tests of the main screen as it first opens: the saved theme applied at start, the
 * views that must be visible, Paste reading the clipboard, Open app depending on whether Instagram
 * is installed, and the separate daily limits MMKVUtils keeps for the two ad types. Any state the
 * start should see is written before AppRun builds the activity.
 */
package com.app.instancedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.app.instancedownload.util.MMKVUtils;
import com.app.instancedownload.util.Method;
import com.app.instancedownload.util.SPUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen, Paste, open app, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startOpensMainScreenInSavedTheme() throws Exception {
        // Saved before AppRun starts the app. Dark must show both as the default night mode and in
        // the activity's own configuration.
        SPUtils.put(Method.THEME, "dark");
        AppRun run = new AppRun();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                run.activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals("Instance Download", ((Toolbar) run.activity.findViewById(R.id.toolbar_main)).getTitle());
        // isShown is true only if the view and all its parents are visible and attached, so this
        // checks more than each view's own visibility.
        for (int id : new int[]{R.id.editText_main, R.id.button_paste, R.id.button_submit_main, R.id.adView}) {
            assertTrue(run.activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, run.activity.findViewById(R.id.download_view).getVisibility());
        NavigationView navigationView = run.activity.findViewById(R.id.nav_view);
        // The first drawer item holds the clipboard-service switch, which must start off.
        SwitchMaterial switchView = navigationView.getMenu().getItem(0).getActionView().findViewById(R.id.switch_view);
        assertFalse(switchView.isChecked());
        assertEquals("Settings", navigationView.getMenu().getItem(1).getTitle());
    }

    @Test
    public void pasteCopiesClipboardIntoFieldOrWarns() throws Exception {
        AppRun run = new AppRun();
        View paste = run.activity.findViewById(R.id.button_paste);
        paste.performClick();
        assertEquals("The clipboard holds no link", ShadowToast.getTextOfLatestToast());

        ClipboardManager clipboard = (ClipboardManager) run.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A plain-text clip must be copied into the field exactly as it is.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.instagram.com/p/Photo1/"));
        paste.performClick();
        assertEquals("https://www.instagram.com/p/Photo1/",
                ((TextView) run.activity.findViewById(R.id.editText_main)).getText().toString());
    }

    @Test
    public void openAppLaunchesInstagramOnlyWhenInstalled() throws Exception {
        AppRun run = new AppRun();
        // With the package absent, the item must give an alert and not start anything.
        shadowOf(run.activity).clickMenuItem(R.id.open_app_menu);
        assertEquals("Instagram is not installed", AppRun.alertMessage());

        // Installing the package alone does not give Robolectric a launch intent to resolve. The
        // launcher activity is registered for MAIN/LAUNCHER limited to that package.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(run.activity.getPackageManager()).installPackage(instagram);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.instagram.android";
        launcher.activityInfo.name = "com.instagram.mainactivity.LauncherActivity";
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android"), launcher);
        shadowOf(run.activity).clickMenuItem(R.id.open_app_menu);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.instagram.android", started.getComponent().getPackageName());
    }

    @Test
    public void appOpenAdShowsOnceADayAndInterstitialCountsApart() throws Exception {
        // Before any start the app-open ad may show; one start uses up that chance.
        assertTrue(MMKVUtils.canOpenTypeShowAd());
        new AppRun();
        assertFalse(MMKVUtils.canOpenTypeShowAd());

        // The interstitial limit is separate: it still allows an ad after the app-open ad has
        // shown, and one watched interstitial must block the next.
        assertTrue(MMKVUtils.canInterstitialTypeShowAd());
        MMKVUtils.onAdInterstitialTypeWatched();
        assertFalse(MMKVUtils.canInterstitialTypeShowAd());
    }
}
