/*
 * Keeps small app state in the default MMKV store: a list of task URLs held as one JSON array
 * string, and two daily counters that cap how often an open-type ad and an interstitial-type ad
 * may show. For each ad type the can-show check has to run before the watched call on a new day.
 * Only the check resets the counter when the stored date differs from today; the watched call just
 * increments it up to the cap.
 */
package com.app.instancedownload.util;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.google.common.reflect.TypeToken;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MMKVUtils {
    private static final String TaskUrl = "TASK_URL";


    public static void addTaskUrl(String url) {
        // Empty URLs are ignored, and duplicates are not checked, so adding the same URL twice
        // stores it twice.
        if (ObjectUtils.isEmpty(url)) return;
        String json = MMKV.defaultMMKV().decodeString(TaskUrl);
        ArrayList<String> urlList = null;
        if (ObjectUtils.isNotEmpty(json)) {
            // The whole list is decoded, appended to and re-encoded on every call, so the cost
            // grows with the number of stored URLs.
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            urlList = GsonUtils.fromJson(json, type);
            urlList.add(url);
        }
        if(urlList == null){
            urlList = new ArrayList<>();
            urlList.add(url);
        }

        MMKV.defaultMMKV().encode(TaskUrl,GsonUtils.toJson(urlList));

    }


    /**
     * Returns true only when this exact string was added before; the comparison is case-sensitive,
     * and a null or empty URL is never complete.
     */
    public static boolean isTaskComplete(String url){
        String json = MMKV.defaultMMKV().decodeString(TaskUrl);
        if(ObjectUtils.isNotEmpty(json)&&ObjectUtils.isNotEmpty(url)){
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> urlList = GsonUtils.fromJson(json, type);
            for (String urlTmp : urlList) {
                if(url.equals(urlTmp)){
                    return true;
                }
            }
        }

        return false;
    }

    private static final String AD_OPEN_TYPE_SHOW_COUNT_KEY = "ad_open_type_show_count";
    private static final String AD_OPEN_TYPE_SHOW_DATE_KEY = "ad_open_type_show_date";
    /**
     * With a cap of 1, a day allows one show: the first check of the day resets the count to 0 and
     * returns true, onAdOpenTypeWatched raises it to 1, and later checks return false until the
     * date string changes.
     */
    private static final int MAX_OPEN_TYPE_AD_SHOW_COUNT = 1;

    //开屏广告按日计数，日期变化时重置
    public static boolean canOpenTypeShowAd() {
        MMKV mmkv = MMKV.defaultMMKV();
        // When there is no store, the ad is allowed rather than blocked.
        if (mmkv == null) {
            return true;
        }

        // The date uses the device's default time zone, so the daily reset happens at local
        // midnight.
        String currentDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String watchedDateStr = mmkv.decodeString(AD_OPEN_TYPE_SHOW_DATE_KEY, "");

        //如果是前日广告，更新日期与广告计数
        if (!currentDateStr.equals(watchedDateStr)) {
            mmkv.encode(AD_OPEN_TYPE_SHOW_DATE_KEY, currentDateStr);
            mmkv.encode(AD_OPEN_TYPE_SHOW_COUNT_KEY, 0);
        }

        int watchedCount = mmkv.decodeInt(AD_OPEN_TYPE_SHOW_COUNT_KEY, 0);
        return watchedCount < MAX_OPEN_TYPE_AD_SHOW_COUNT;
    }


    public static void onAdOpenTypeWatched() {
        MMKV mmkv = MMKV.defaultMMKV();
        if (mmkv == null) {
            return;
        }
        int watchedCount = mmkv.decodeInt(AD_OPEN_TYPE_SHOW_COUNT_KEY, 0);
        // The count never rises above the cap, so repeated calls on the same day leave it at 1.
        if(watchedCount < MAX_OPEN_TYPE_AD_SHOW_COUNT) {
            mmkv.encode(AD_OPEN_TYPE_SHOW_COUNT_KEY, watchedCount + 1);
        }
    }


    private static final String AD_INTERSTITIAL_TYPE_SHOW_COUNT_KEY = "ad_interstitial_type_show_count";
    private static final String AD_INTERSTITIAL_TYPE_SHOW_DATE_KEY = "ad_interstitial_type_show_date";
    /**
     * The interstitial pair follows the same daily reset and cap rules as the open-type pair but
     * has its own keys, so the two budgets never share a count.
     */
    private static final int MAX_INTERSTITIAL_TYPE_AD_SHOW_COUNT = 1;//一天一次

    //插屏广告按日计数，日期变化时重置
    public static boolean canInterstitialTypeShowAd() {
        MMKV mmkv = MMKV.defaultMMKV();
        if (mmkv == null) {
            return true;
        }

        String currentDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String watchedDateStr = mmkv.decodeString(AD_INTERSTITIAL_TYPE_SHOW_DATE_KEY, "");

        //如果是前日广告，更新日期与广告计数
        if (!currentDateStr.equals(watchedDateStr)) {
            mmkv.encode(AD_INTERSTITIAL_TYPE_SHOW_DATE_KEY, currentDateStr);
            mmkv.encode(AD_INTERSTITIAL_TYPE_SHOW_COUNT_KEY, 0);
        }

        int watchedCount = mmkv.decodeInt(AD_INTERSTITIAL_TYPE_SHOW_COUNT_KEY, 0);
        return watchedCount < MAX_INTERSTITIAL_TYPE_AD_SHOW_COUNT;
    }


    public static void onAdInterstitialTypeWatched() {
        MMKV mmkv = MMKV.defaultMMKV();
        if (mmkv == null) {
            return;
        }
        int watchedCount = mmkv.decodeInt(AD_INTERSTITIAL_TYPE_SHOW_COUNT_KEY, 0);
        if(watchedCount < MAX_INTERSTITIAL_TYPE_AD_SHOW_COUNT) {
            mmkv.encode(AD_INTERSTITIAL_TYPE_SHOW_COUNT_KEY, watchedCount + 1);
        }
    }

}
