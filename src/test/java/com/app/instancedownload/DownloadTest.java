/*
 * Robolectric tests that drive downloads end to end against StandInServer: a link found on the
 * clipboard at resume, links submitted from the field, the error alerts, a second link sent while
 * one is running, and FindData's lookups called directly. Saved files are checked in two places.
 * history() lists the app's INSTANCE_DOWNLOAD folder, and the content resolver's insert log gives
 * the gallery copies. Tests that need stories first call logIn(), which stores a user id and a
 * cookie string whose sessionid the server looks up in its accounts.
 */
package com.app.instancedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.app.instancedownload.util.MMKVUtils;
import com.app.instancedownload.util.Method;
import com.app.instancedownload.util.MyApplication;
import com.app.instancedownload.util.SPUtils;
import com.app.instancedownload.util.findData.FindData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** Download by link, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The igsh query is part of the copied text, and this exact string is also the key that
     * MMKVUtils must record as complete.
     */
    private static final String CAROUSEL = "https://www.instagram.com/p/Carousel1/?igsh=abc";

    private static List<String> history(AppRun run) {
        // Sorted because list() gives no fixed order. Names compare as plain strings, so
        // highlight_ files come before photo_ files.
        String[] names = run.activity.getExternalFilesDir(MyApplication.INSTANCE_DOWNLOAD).list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static void logIn(String userId, String sessionId) {
        // The cookie is stored under the user id followed by CookieStr; only its sessionid decides
        // which account the server sees.
        SPUtils.put("instagram_id", userId);
        SPUtils.put(userId + "CookieStr", "sessionid=" + sessionId + "; ds_user_id=" + userId);
    }

    @Test
    public void copiedCarouselIsSavedOnResumeAndThenRecorded() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", CAROUSEL));
        Thread.sleep(1100); // onResume reads the clipboard when its previous read is over a second ago
        AppRun run = new AppRun();
        // The first wait sees the download panel appear. The second sees the panel gone and
        // Method.isDownload true again; these tests read that value as "nothing running".
        assertTrue(run.waitFor(() -> run.activity.findViewById(R.id.download_view).getVisibility() == View.VISIBLE));
        assertTrue(run.waitFor(() -> Method.isDownload && run.activity.findViewById(R.id.download_view).getVisibility() == View.GONE));

        assertEquals(Arrays.asList("carousel_1.jpg", "carousel_2.jpg", "carousel_3.mp4"), history(run));
        List<String> gallery = new ArrayList<>();
        // Each MediaStore insert is one gallery copy: the images go under
        // Pictures/Instagram_Save_Image and the video under Movies/Instagram_Save_Video.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(run.activity.getContentResolver()).getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            gallery.add(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        assertEquals(Arrays.asList("Pictures/Instagram_Save_Image/carousel_1.jpg", "Pictures/Instagram_Save_Image/carousel_2.jpg",
                "Movies/Instagram_Save_Video/carousel_3.mp4"), gallery);
        Toolbar toolbar = run.activity.findViewById(R.id.toolbar_main);
        // After a download the history icon changes to its tip version; ScreensTest checks that
        // opening History turns it back.
        assertEquals(R.drawable.ic_history_tip, shadowOf(toolbar.getMenu().findItem(R.id.history_menu).getIcon()).getCreatedFromResId());
        assertTrue(MMKVUtils.isTaskComplete(CAROUSEL));

        // a new start with the recorded link still on the clipboard does not fetch it again
        run.controller.pause().stop().destroy();
        Thread.sleep(1100);
        AppRun again = new AppRun();
        again.pass(500);
        assertEquals("", ((TextView) again.activity.findViewById(R.id.editText_main)).getText().toString());
    }

    @Test
    public void submittedPhotoStoryAndHighlightAreSaved() throws Exception {
        AppRun run = new AppRun();
        // run.download gives null when no alert appears and the alert's text otherwise, as
        // errorsAreShownAsAlerts relies on.
        assertEquals(null, run.download("https://www.instagram.com/p/Photo1/"));
        assertEquals(Arrays.asList("photo_1.jpg"), history(run));

        // Stories and highlights need a session. The s/ link is a highlight share, which the
        // server redirects to /stories/highlights/<id>/.
        logIn("1001", "s1-traveller");
        assertEquals(null, run.download("https://www.instagram.com/stories/traveller/3333/"));
        assertEquals(null, run.download("https://www.instagram.com/s/aGlnaGxpZ2h0OjMwMDE?story_media_id=1"));
        assertEquals(Arrays.asList("highlight_1.jpg", "highlight_2.jpg", "photo_1.jpg", "story_1.jpg", "story_2.mp4"), history(run));
    }

    @Test
    public void errorsAreShownAsAlerts() throws Exception {
        AppRun run = new AppRun();
        // An empty field, an unsupported path and a post without media each give their own alert.
        assertEquals("Please enter a link", run.download(""));
        assertEquals("This link is not supported", run.download("https://www.instagram.com/explore/"));
        assertEquals("No photo or video found", run.download("https://www.instagram.com/p/Empty1/"));
        // an embed page with neither media data nor an image gives no empty link to download
        assertEquals("Log in to Instagram to download this", run.download("https://www.instagram.com/p/Private1/"));
        // Without logIn the server answers the stories page with its login page, which must
        // surface as the login alert.
        assertEquals("Log in to Instagram to download this", run.download("https://www.instagram.com/stories/traveller/"));
        // s1-flagged is expected to be an account that the server answers with its challenge page;
        // that page's text is appended to the error prefix.
        logIn("1002", "s1-flagged");
        assertEquals("Something went wrong:Sorry, Instagram requires verification",
                run.download("https://www.instagram.com/stories/traveller/"));
        logIn("1001", "s1-traveller");
        ConnectivityManager connectivity = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same logged-in story link must give the connection alert
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Please check your internet connection", run.download("https://www.instagram.com/stories/traveller/"));
        // None of the failed attempts above may leave a file behind.
        assertTrue(history(run).isEmpty());
    }

    @Test
    public void secondLinkWaitsAndCloseStopsTheDownload() throws Exception {
        AppRun run = new AppRun();
        run.submit(CAROUSEL);
        View panel = run.activity.findViewById(R.id.download_view);
        // The panel is visible while Method.isDownload is false, so the carousel is still running
        // when the second link arrives. The slow video transfer, about a second, leaves time for
        // this.
        assertTrue(run.waitFor(() -> panel.getVisibility() == View.VISIBLE && !Method.isDownload));
        run.submit("https://www.instagram.com/p/Photo1/");
        assertEquals("A download is already running, please wait", AppRun.alertMessage());

        // nf_close must hide the panel at once and make DownloadService stop itself. Neither the
        // unfinished video nor the waiting photo may be saved.
        run.activity.findViewById(R.id.nf_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(run.waitFor(() -> Method.isDownload));
        assertTrue(shadowOf(run.service(com.app.instancedownload.service.DownloadService.class).get()).isStoppedBySelf());
        assertFalse(history(run).contains("carousel_3.mp4"));
        assertFalse(history(run).contains("photo_1.jpg"));
    }

    @Test
    public void postFormsAndThirdPartyEndpointGiveTheMedia() throws Exception {
        AppRun run = new AppRun();
        logIn("1001", "s1-traveller");
        // data() uses Instagram's own endpoints. For a reel and a /tv/ link without a trailing
        // slash it still gives the media-host URLs.
        assertEquals(Arrays.asList("https://media-host.example/media/reel_1.mp4"), find(run, false, "https://www.instagram.com/reel/Reel1/"));
        assertEquals(Arrays.asList("https://media-host.example/media/byid_1.jpg", "https://media-host.example/media/byid_2.mp4"),
                find(run, false, "https://www.instagram.com/tv/ById1"));

        // The log is cleared so the assertion below sees exactly one data2 call's requests: a
        // single igcrab request when that API knows the post.
        StandInServer.requests.clear();
        assertEquals(3, find(run, true, "https://www.instagram.com/p/Carousel1/").size());
        assertEquals(Arrays.asList("igcrab.com/api/v1/media/post/Carousel1"), StandInServer.requests);
        // igcrab does not know this post: data2 falls back to the embed page
        assertEquals(Arrays.asList("https://media-host.example/media/photo_1.jpg"), find(run, true, "https://www.instagram.com/p/Photo1/"));
        assertTrue(StandInServer.requests.stream().anyMatch(request -> request.startsWith("www.instagram.com/p/Photo1/")));
    }

    /**
     * Runs one lookup and returns the first list handed to the callback; the message and the
     * success flag are not checked.
     */
    private static List<String> find(AppRun run, boolean thirdPartyFirst, String link) throws InterruptedException {
        List<List<String>> answer = new ArrayList<>();
        // The callback only records the list, and waitFor below polls until one has arrived.
        FindData findData = new FindData(RuntimeEnvironment.getApplication(), (list, message, isSuccess) -> answer.add(list));
        if (thirdPartyFirst) {
            findData.data2(link);
        } else {
            findData.data(link);
        }
        assertTrue(run.waitFor(() -> !answer.isEmpty()));
        return answer.get(0);
    }
}
