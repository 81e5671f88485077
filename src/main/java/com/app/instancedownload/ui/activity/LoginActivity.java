/*
 * Screen that shows Instagram's login page in a WebView and inspects its cookies after every page
 * load. Once both the session cookie and the user-id cookie have values, it stores the user id and
 * the whole cookie string through SPUtils and closes.
 */
package com.app.instancedownload.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.app.instancedownload.util.MyApplication;
import com.app.instancedownload.util.SPUtils;

/**
 * Instagram's login page. Once its cookies hold a session, the user id and the cookie string are
 * saved where FindData reads them, and the screen closes.
 */
public class LoginActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Checked after each loaded page, because the login flow can pass through several
                // pages before the session cookie is set.
                String cookieStr = CookieManager.getInstance().getCookie(url);
                String userId = cookieValue(cookieStr, MyApplication.sPdsUserId);
                if (cookieValue(cookieStr, MyApplication.sPsessionid) != null && userId != null) {
                    SPUtils.put("instagram_id", userId);
                    // The cookie string's key begins with the user id, so each account keeps its
                    // own entry while instagram_id names the current one.
                    SPUtils.put(userId + MyApplication.sPcookieStr, cookieStr);
                    finish();
                }
            }
        });
        webView.loadUrl("https://www.instagram.com/accounts/login/");
    }

    private static String cookieValue(String cookieStr, String name) {
        if (cookieStr != null) {
            for (String cookie : cookieStr.split(";")) {
                // The limit of 2 keeps any '=' inside the value: "a=b=c" gives name a and value
                // b=c. A cookie with no '=' gives a single part and is skipped.
                String[] pair = cookie.trim().split("=", 2);
                // An empty value counts as absent, so a cleared cookie does not end the login.
                if (pair.length == 2 && pair[0].equals(name) && !pair[1].isEmpty()) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
