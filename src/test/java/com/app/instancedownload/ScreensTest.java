/*
 * Robolectric tests of the screens opened from the main activity: Settings, History and the
 * Instagram login page. next() takes the next started intent, checks that it names the expected
 * activity, and builds that activity from the intent. Each test therefore follows the app's own
 * navigation instead of creating screens directly.
 */
package com.app.instancedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.app.instancedownload.ui.activity.HistoryActivity;
import com.app.instancedownload.ui.activity.LoginActivity;
import com.app.instancedownload.ui.activity.Setting;
import com.app.instancedownload.util.MyApplication;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, History and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T next(Class<T> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if a different activity was started; if nothing was started,
        // getNextStartedActivity gives null and the test fails here.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void darkChosenInSettingsIsUsedOnNextStart() throws Exception {
        AppRun run = new AppRun();
        ((NavigationView) run.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.setting, 0);
        Setting setting = next(Setting.class);
        // Theme buttons are found by their tag. Choosing dark must change the process-wide night
        // mode at once.
        setting.findViewById(R.id.theme_group).findViewWithTag("dark").performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        run.pass(100);
        // The first activity is destroyed before the second start, which must read dark back from
        // storage.
        run.controller.pause().stop().destroy();

        AppRun again = new AppRun();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                again.activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void historyShowsEachSavedFileAndResetsTheIcon() throws Exception {
        AppRun run = new AppRun();
        // Carousel1 saves three files, which History must show as three pages.
        assertNull(run.download("https://www.instagram.com/p/Carousel1/"));
        // Opening History must reset the menu icon from its tip version to the plain one.
        shadowOf(run.activity).clickMenuItem(R.id.history_menu);
        Toolbar toolbar = run.activity.findViewById(R.id.toolbar_main);
        assertEquals(R.drawable.ic_history, shadowOf(toolbar.getMenu().findItem(R.id.history_menu).getIcon()).getCreatedFromResId());

        HistoryActivity history = next(HistoryActivity.class);
        assertEquals(3, ((ViewPager) history.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.GONE, history.findViewById(R.id.no_history).getVisibility());
    }

    @Test
    public void loginScreenSavesTheSessionThatStoriesNeed() throws Exception {
        AppRun run = new AppRun();
        String story = "https://www.instagram.com/stories/traveller/";
        assertEquals("Log in to Instagram to download this", run.download(story));
        // The alert's positive button is expected to open LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.pass(100);

        LoginActivity login = next(LoginActivity.class);
        WebView webView = (WebView) shadowOf(login).getContentView();
        String page = "https://www.instagram.com/accounts/login/";
        // Robolectric's WebView loads nothing, so the cookies a login would leave are set by hand
        // and onPageFinished is called directly.
        CookieManager.getInstance().setCookie(page, "sessionid=s1-traveller");
        CookieManager.getInstance().setCookie(page, "ds_user_id=1001");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // Finishing shows that the page was taken as a completed login.
        assertTrue(login.isFinishing());

        // The same story link now downloads; the traveller's story holds two files.
        assertNull(run.download(story));
        assertEquals(2, run.activity.getExternalFilesDir(MyApplication.INSTANCE_DOWNLOAD).list().length);
    }
}
