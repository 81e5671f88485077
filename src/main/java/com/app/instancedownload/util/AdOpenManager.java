/*
 * Activity-lifecycle listener that counts the app's started activities and loads an app-open ad
 * when that count rises from zero. The constructor registers it with the Application. MMKVUtils
 * decides whether an ad may be requested and is told when one has shown.
 */
package com.app.instancedownload.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad each time the app comes to the foreground, at most once a day (counted by
 * MMKVUtils).
 */
public class AdOpenManager implements Application.ActivityLifecycleCallbacks {
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/9257395921";

    /**
     * Started minus stopped activities; zero means none of the app's activities is visible.
     */
    private int startedActivities;

    public AdOpenManager(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    private void showAdIfAvailable(Activity activity) {
        // Checked before loading, so no ad request is made when MMKVUtils does not allow one.
        if (!MMKVUtils.canOpenTypeShowAd()) {
            return;
        }
        // The load is asynchronous; the ad is shown on the activity that triggered the load once
        // it arrives.
        AppOpenAd.load(activity, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Counted only when the ad has actually shown, not when it merely loaded.
                        MMKVUtils.onAdOpenTypeWatched();
                    }
                });
                appOpenAd.show(activity);
            }
        });
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Coming to the foreground: no activity of the app was started before this one.
        if (startedActivities++ == 0) {
            showAdIfAvailable(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedActivities--;
    }

    /**
     * The remaining callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
