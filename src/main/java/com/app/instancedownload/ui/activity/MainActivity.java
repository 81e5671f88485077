/*
 * Main screen for fetching media from a pasted or copied link, showing download progress, and
 * managing a background service toggle. The submit button and the onResume clipboard check both
 * pass a URL to Method.onClick; the getData callback then runs FindData, fills the static
 * Constant.downloadArray and starts DownloadService. Progress comes back as Events.DownloadNotify
 * over GlobalBus and drives the download panel in onEvent. getNData loads announcement values in
 * the background, and on back press those values, or the double-press exit, decide what happens.
 */
package com.app.instancedownload.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.instancedownload.R;
import com.app.instancedownload.service.ActiveService;
import com.app.instancedownload.service.DownloadService;
import com.app.instancedownload.util.AppUtils;
import com.app.instancedownload.util.Constant;
import com.app.instancedownload.util.Events;
import com.app.instancedownload.util.GlobalBus;
import com.app.instancedownload.util.GoodDialog;
import com.app.instancedownload.util.MMKVUtils;
import com.app.instancedownload.util.Method;
import com.app.instancedownload.util.MyApplication;
import com.app.instancedownload.util.RecommendDialog;
import com.app.instancedownload.util.findData.FindData;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by the first back press when no recommend dialog can be shown, and cleared 2000 ms
     * later, so only a second press inside that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * SPUtils key whose true value makes onBackShowDialog skip the random GoodDialog; it is
     * written in onResume.
     */
    String APPRAISE = "APPRAISE";

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private InputMethodManager inputMethodManager;

    private SwitchMaterial switchMaterial;
    private TextInputEditText editText;
    private Method method;

    public static final int REQUEST_PERMISSION_CODE = 1;

    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Filled only when getNData gets a response whose code is 200; while it is empty,
     * showRecommend falls back to the double-press exit.
     */
    private String serveUrl;
    private String appName;
    private String adsTip;

    /**
     * Last clipboard URL handed to the fetch while Method.isDownload was true. parsePosts skips a
     * URL equal to it, and onEvent records it with MMKVUtils once the download succeeds.
     */
    private String urlLink;


    private ImageView iconIV;
    private ImageView multiMap;
    private TextView titleTV;
    private TextView percentageTV;
    private ImageView closeIV;
    private ProgressBar progressView;
    private RelativeLayout downloadView;

    /**
     * Assigned in onCreateOptionsMenu; its icon is switched to a tip icon after a successful
     * download and back when history is opened.
     */
    private MenuItem historyItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        BarUtils.transparentStatusBar(MainActivity.this);
        BarUtils.setStatusBarLightMode(this, true);

        // Storage permission is requested only below Android Q; a denial is handled in
        // onRequestPermissionsResult, which closes the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!AppUtils.isGranted(this)) {
                Log.e("ImageUtils", "save to album need storage permission");
                //申请权限
                int permission = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
                }
            }
        }

        getNData();
        super.onCreate(savedInstanceState);
        // The saved theme value picks the night mode; a value other than light, system or dark
        // leaves the current default unchanged.
        String dayTheme = new Method().getThem();
        switch (dayTheme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "system":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }
        // Status bar icons are made dark in day mode and light in night mode, to match the
        // configuration actually applied.
        int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                BarUtils.setStatusBarLightMode(this, false);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                BarUtils.setStatusBarLightMode(this, true);
                break;
        }
        setContentView(R.layout.activity_main);
        this.getWindow().setWindowAnimations(R.anim.push_left_in);

        GlobalBus.getBus().register(this);
        // Makes sure the app's download folder under its external files directory exists before
        // any download starts.
        File file = new File(getExternalFilesDir(MyApplication.INSTANCE_DOWNLOAD).toString());
        if (!file.exists()) {
            file.mkdir();
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        downloadView = findViewById(R.id.download_view);
        progressView = findViewById(R.id.progress);
        percentageTV = findViewById(R.id.nf_percentage);
        iconIV = findViewById(R.id.nf_icon);
        multiMap = findViewById(R.id.multi_map);
        titleTV = findViewById(R.id.nf_title);

        closeIV = findViewById(R.id.nf_close);

        MobileAds.initialize(this, initializationStatus -> {
        });

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // This callback acts only for type "getData". It shows a blocking progress dialog while
        // FindData resolves the link into a list of media items.
        method = new Method((position, type, id) -> {
            if (type.equals("getData")) {
                ProgressDialog pDialog = new ProgressDialog(MainActivity.this);
                pDialog.setMessage(getResources().getString(R.string.loading));
                pDialog.setCancelable(false);
                pDialog.show();
                FindData findData = new FindData(getApplicationContext(), (list, message, isSuccess) -> {
                    if (isSuccess) {
                        // A non-empty result replaces the shared static list that onEvent later
                        // reads for the thumbnail, then starts DownloadService with the START
                        // action and shows the progress panel.
                        if (list.size() != 0) {
                            Constant.downloadArray.clear();
                            Constant.downloadArray.addAll(list);
                            Intent serviceIntent = new Intent(MainActivity.this, DownloadService.class);
                            serviceIntent.setAction("com.download.action.START");
                            startService(serviceIntent);
                            downloadView.setVisibility(View.VISIBLE);
                        } else {
                            method.alertBox(getResources().getString(R.string.no_data_found));
                        }
                    } else {
                        // This exact failure message is treated as a login page. urlLink is
                        // cleared so the same clipboard URL is not skipped on a later resume.
                        if (message.equals("Login \u2022 Instagram")) {
                            method.loginAlertBox();
                            urlLink = null;
                        } else {
                            method.alertBox(message);
                        }
                    }
                    // Runs after success and after failure alike, so the input is cleared and the
                    // dialog closed either way.
                    editText.setText("");
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                });
                findData.data(id);
            }
        });

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_main);
        editText = findViewById(R.id.editText_main);
        MaterialButton submitButton = findViewById(R.id.button_submit_main);
        MaterialButton pasteButton = findViewById(R.id.button_paste);

        toolbar.setTitle(getResources().getString(R.string.app_name));

        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                MainActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toolbar.setNavigationIcon(R.drawable.ic_menu_nav);

        navigationView.setNavigationItemSelectedListener(this);

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.drawer_switch);

        // The switch lives in the drawer item's action view. Checking it starts ActiveService and
        // unchecking it stops it, and the item title is updated to match.
        switchMaterial = menuItem.getActionView().findViewById(R.id.switch_view);
        switchMaterial.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                menuItem.setTitle(getResources().getString(R.string.service_on));
                appServiceStart();
            } else {
                menuItem.setTitle(getResources().getString(R.string.service_off));
                appServiceStop();
            }
        });

        submitButton.setOnClickListener(v -> {
            String typeData = editText.getText().toString();
            editText.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // Only a non-empty string is sent for fetching; the text is not checked here for being
            // a link.
            if (!typeData.equals("")) {
                method.onClick(0, "getData", typeData);
            } else {
                method.alertBox(getResources().getString(R.string.please_enter_url));
            }
        });

        pasteButton.setOnClickListener(v -> {
            String clipText = clipPaste(MainActivity.this);
            if (TextUtils.isEmpty(clipText)) {
                Toast.makeText(MainActivity.this, R.string.clipboard_enter_url, Toast.LENGTH_SHORT).show();
            } else {
                editText.setText(clipText);
            }
        });

        // Asks for the current download to stop by posting a stop notice through GlobalBus, where
        // onEvent is also subscribed.
        closeIV.setOnClickListener(view -> {
            Events.DownloadNotify downloadNotify = new Events.DownloadNotify();
            downloadNotify.isStop = true;
            GlobalBus.getBus().post(downloadNotify);
        });

        // Below Android Q, when ActiveService is not found running, checking the switch fires its
        // listener and so starts the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!isMyServiceRunning()) {
                switchMaterial.setChecked(true);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // When AppUtils.isFastClick() returns true, the clipboard is read 100 ms after resuming
        // and passed to parsePosts.
        if (AppUtils.isFastClick()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    parsePosts(clipPaste(MainActivity.this));
                }
            }, 100);
        }

        // One-time check, since is_appraise is reset to false at once. If the gap since
        // appraiseDate is more than 10 and less than 200 seconds, APPRAISE is set. Example: stored
        // 1000 and now 1050 gives 50, so it is set; now 1300 gives 300, so it is not.
        if (SPUtils.getInstance().getBoolean("is_appraise",false)){
            Long currentDate = AppUtils.getCurTimeSecond();
            Long appraiseDate = Long.valueOf(SPUtils.getInstance().getString("appraiseDate",""));
            LogUtils.d("currentDate",currentDate);
            LogUtils.d("appraiseDate",appraiseDate);
            Long timeDifference = currentDate - appraiseDate;
            SPUtils.getInstance().put("is_appraise",false);
            if (timeDifference > 10 && timeDifference < 200) {
                SPUtils.getInstance().put(APPRAISE,true);
            }
        }
    }

    /**
     * Posting to the decor view delays the work until the view hierarchy can process messages. A
     * URL is fetched only if it is non-empty, differs from urlLink, contains instagram.com/ and is
     * not yet complete according to MMKVUtils.
     */
    private void parsePosts(String url) {
        getWindow().getDecorView().post(() -> {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (!url.equals(urlLink)) {
                if (url.contains("instagram.com/")) {
                    if (!MMKVUtils.isTaskComplete(url)) {
                        editText.setText(url);
                        if (Method.isDownload) {
                            urlLink = url;
                        }
                        method.onClick(0, "getData", url);
                    }
                }
            }
        });
    }

    /**
     * Returns the text of the first primary clip item. It returns "" when there is no clipboard
     * service, no clip, no items or no text, or when reading throws.
     */
    public static String clipPaste(Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        if (cmb == null) {
            return "";
        }
        try {
            if (cmb.hasPrimaryClip()) {
                if (cmb.getPrimaryClip() == null) {
                    return "";
                }
                final int itemCount = cmb.getPrimaryClip().getItemCount();
                if (itemCount > 0) {
                    CharSequence text = cmb.getPrimaryClip().getItemAt(0).getText();
                    String copyString = text == null ? "" : String.valueOf(text);
                    if (TextUtils.isEmpty(copyString)) {
                        return "";
                    }
                    return copyString;
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * Unchecks the drawer switch when a service notice arrives; the switch listener then sends the
     * stop action to ActiveService.
     */
    @Subscribe
    public void getService(Events.ServiceNotify serviceNotify) {
        if (switchMaterial != null) {
            switchMaterial.setChecked(false);
        }
    }

    /**
     * Start and stop both use startService and differ only in the intent action, which
     * ActiveService reads.
     */
    private void appServiceStart() {
        Intent appStartServiceIntent = new Intent(getApplicationContext(), ActiveService.class);
        appStartServiceIntent.setAction("com.action.serviceStart");
        startService(appStartServiceIntent);
    }

    private void appServiceStop() {
        Intent appStopServiceIntent = new Intent(getApplicationContext(), ActiveService.class);
        appStopServiceIntent.setAction("com.action.serviceStop");
        startService(appStopServiceIntent);
    }

    /**
     * Finds ActiveService by comparing class names with every entry returned by
     * getRunningServices.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ActiveService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back first closes an open drawer; otherwise onBackShowDialog decides between a dialog and
     * the exit sequence.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            onBackShowDialog();
        }
    }

    private void onBackShowDialog() {
        // Without the APPRAISE flag there is an even chance of GoodDialog or showRecommend; with
        // it, showRecommend always runs.
        if (!SPUtils.getInstance().getBoolean(APPRAISE, false)) {
            double number = new Random().nextDouble();
            if (number < 0.5) {
                GoodDialog.showDialog(MainActivity.this).setShow();
            } else {
                showRecommend();
            }
        }else {
            showRecommend();
        }
    }

    private void showRecommend() {
        if (ObjectUtils.isNotEmpty(serveUrl)) {
            RecommendDialog.showDialog(MainActivity.this, adsTip, serveUrl, appName).setShow();
        } else {
            // super.onBackPressed calls the parent behaviour directly and skips this class's
            // override, so the activity really closes on the second press.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(MainActivity.this, getResources().getString(R.string.Please_click_BACK_again_to_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Fetches the announcement asynchronously. The body is Base64 text decoding to UTF-8 JSON with
     * a code field; only code 200 fills adsTip, serveUrl and appName.
     */
    private void getNData() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://announcement-host.example/announcement", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                try {
                    byte[] decode = EncodeUtils.base64Decode(result);
                    String jsonResult = new String(decode, StandardCharsets.UTF_8);
                    JSONObject object = new JSONObject(jsonResult);
                    int code = Integer.parseInt(object.get("code").toString());
                    if (code == 200) {
                        adsTip = object.get("tip").toString();
                        serveUrl = object.get("serve").toString();
                        appName = object.get("app").toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        historyItem = menu.findItem(R.id.history_menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the installed app through its launch intent. An exception, such as a null intent,
        // is shown as a generic error alert instead.
        if (item.getItemId() == R.id.open_app_menu) {
            if (method.isAppInstalledInstagram(MainActivity.this)) {
                try {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);
                } catch (Exception e) {
                    method.alertBox(getResources().getString(R.string.wrong));
                }
            } else {
                method.alertBox(getResources().getString(R.string.app_not_install));
            }
        } else if (item.getItemId() == R.id.history_menu) {
            startActivity(new Intent(MainActivity.this, HistoryActivity.class));
            historyItem.setIcon(R.drawable.ic_history);
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Flips the tapped item's checked state and closes the drawer before handling the tap;
        // only the setting item has a case.
        item.setChecked(!item.isChecked());
        drawer.closeDrawers();
        switch (item.getItemId()) {
            case (R.id.setting):
                unSelect(1);
                Intent intent = new Intent(MainActivity.this, Setting.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    /**
     * Takes a menu position, not an item id. The item at that position is unchecked and made
     * uncheckable so it does not stay highlighted after returning.
     */
    private void unSelect(int id) {
        navigationView.getMenu().getItem(id).setChecked(false);
        navigationView.getMenu().getItem(id).setCheckable(false);
    }

    private void select(int id) {
        navigationView.getMenu().getItem(id).setChecked(true);
    }

    /**
     * Each DownloadNotify updates the bar and the percentage text. On a start event the first
     * queued item's thumbnail is shown, with the multi-item marker only when more than one item is
     * queued.
     */
    @SuppressLint("SetTextI18n")
    @Subscribe
    public void onEvent(Events.DownloadNotify event) {
        progressView.setProgress(event.progress);
        titleTV.setText(R.string.app_name);
        if (event.start) {
            if (!Constant.downloadArray.isEmpty()) {
                Glide.with(this).load(Constant.downloadArray.get(0)).into(iconIV);
                multiMap.setVisibility(Constant.downloadArray.size() > 1 ? View.VISIBLE : View.GONE);
            }
        }
        percentageTV.setText(getResources().getString(R.string.downloading) + " (" + event.progress + " %)");
        // A stop or success event hides the panel and resets the thumbnail to the placeholder for
        // the next download.
        if (event.isStop || event.isSuccess) {
            downloadView.setVisibility(View.GONE);
            multiMap.setVisibility(View.GONE);
            iconIV.setBackgroundResource(R.drawable.place_holder);
        }
        // On success the history icon shows a tip, and a recorded urlLink is stored with
        // MMKVUtils, the same store parsePosts checks with isTaskComplete.
        if (event.isSuccess) {
            historyItem.setIcon(R.drawable.ic_history_tip);
            if (ObjectUtils.isNotEmpty(urlLink)) {
                MMKVUtils.addTaskUrl(urlLink);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Unchecking fires the switch listener, which sends the stop action to ActiveService
        // before this activity leaves the bus.
        switchMaterial.setChecked(false);
        GlobalBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // A negative result, as PackageManager.PERMISSION_DENIED is, for any requested
                // permission shows a toast and finishes the activity; the remaining results are
                // not checked.
                for (int i = 0; i < permissions.length; i++) {
                    LogUtils.d("申请的权限为：" + permissions[i] + ",申请结果：" + grantResults[i]);
                    if (grantResults[i] < 0){
                        ToastUtils.showLong("save to album need storage permission");
                        finish();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

}
