/*
 * Manual launcher run by the test runner with native graphics, so that the window can be drawn. It
 * builds an AppRun and lets half a second pass for the first screen to settle. It then prints the
 * toolbar title, every visible view with an id together with its text, and both menus, and tries
 * to save a PNG of the window. When the link property is set, it sends the link through
 * AppRun.download and lists the download folder.
 */
package com.app.instancedownload;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.instancedownload.util.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (not a test; surefire's default run leaves it out):
 * mvn -B test -Dtest=AppStart [-Dlink=https://www.instagram.com/p/Carousel1/]
 * launches the app under Robolectric as Android would (MyApplication, then MainActivity), prints
 * what the main screen shows and saves it as target/main-screen.png; with a link, types it in,
 * presses Submit and prints the saved files once the download is over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        // Half a second of looper and real time lets the first screen and any startup posts settle
        // before anything is printed.
        run.pass(500);
        View root = run.activity.getWindow().getDecorView();
        MaterialToolbar toolbar = run.activity.findViewById(R.id.toolbar_main);
        System.out.println("== " + toolbar.getTitle() + " ==");
        print(root);
        printMenu("toolbar menu", toolbar.getMenu());
        printMenu("drawer", ((NavigationView) run.activity.findViewById(R.id.nav_view)).getMenu());
        try {
            // The bitmap takes the decor view's laid-out size. Drawing can fail where native
            // graphics cannot run, which the catch below reports without failing the run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window saved as target/main-screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("the window could not be drawn here: " + e);
        }

        String link = System.getProperty("link");
        if (link == null) {
            return;
        }
        System.out.println("== Submit " + link + " ==");
        String alert = run.download(link);
        if (alert != null) {
            System.out.println("alert: " + alert);
        }
        // This is the history folder that DownloadService writes each item into.
        File[] files = run.activity.getExternalFilesDir(MyApplication.INSTANCE_DOWNLOAD).listFiles();
        for (File file : files) {
            System.out.println("saved: " + file + " (" + file.length() + " bytes)");
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id are skipped, as getResourceEntryName needs a real resource id.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            // For text views, the text and, if set, the hint follow the class name in quotes.
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                    + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
                    + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printMenu(String name, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            System.out.println(name + ": " + menu.getItem(i).getTitle());
        }
    }
}
