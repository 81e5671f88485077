/*
 * Turns an Instagram link into a list of media URLs and reports it through GetData.getData(list,
 * message, success). data() chooses a page by the link's path and fetches it with Jsoup on a
 * background thread, which pulls out either an inline JSON payload or an id and sends it as a
 * Message. The handler then parses the JSON in postsData or passes the id to getIgApiGetPosts,
 * whose callback fills the list in postsAnalysis or storyAnalysis. data2 first asks an external
 * post API by shortcode and falls back to data() when that fails.
 */
package com.app.instancedownload.util.findData;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.app.instancedownload.R;
import com.app.instancedownload.interfaces.GetData;
import com.app.instancedownload.util.AppUtils;
import com.app.instancedownload.util.Method;
import com.app.instancedownload.util.MyApplication;
import com.app.instancedownload.util.SPUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FindData {
    /**
     * These codes double as Message.what values.
     */
    private final int typePosts = 0;
    private final int typeStory = 1;
    private final int typeStoryMedia = 2;
    private final int typeLogin = 3;
    private final int typeError = 4;
    /**
     * 99 lies outside the request codes 0 to 4, so the handler can tell a ready image URL from an
     * id or a JSON payload that still needs work.
     */
    private final int typeSoleImageUrl = 99;
    private boolean isThirdParty = true;
    private GetData getData;
    private Context context;

    public FindData(Context context, GetData getData) {
        this.context = context;
        this.getData = getData;
    }

    /**
     * Answers download_msg unless Method.isDownload is set. Otherwise it routes the link by its
     * path; an unsupported link gets a null list and success false.
     */
    public void data(final String str) {
        // The same Method.isDownload gate is checked again in getIgApiGetPosts and data2, so a
        // request stopped at any of these points ends with download_msg and success false.
        if (!Method.isDownload){
            getData.getData(null, context.getString(R.string.download_msg), false);
            return;
        }
        if (str.matches("(.*)instagram.com/p(.*)") || str.matches("(.*)instagram.com/reel(.*)") || str.matches("(.*)instagram.com/tv(.*)")) {
            getHtmlEmbedData(typePosts, str.split(Pattern.quote("/?"))[0] + "/embed/captioned/");
        } else if (str.matches("(.*)instagram.com/stories/(.*)")) {
            String[] split = str.split(Pattern.quote("/"));
            getHtmlData(typeStory, split.length > 4 ? "https://www.instagram.com/stories/" + split[4] + "/" : str);
        } else if (str.matches("(.*)instagram.com/s/(.*)")) {
            // Short /s/ links are fetched as they are; the id is read from the URL Jsoup ends on,
            // not from the page.
            getHtmlData(typeStoryMedia, str);
        } else {
            getData.getData(null, context.getResources().getString(R.string.not_support), false);
        }
    }

    /**
     * Fetches the public embed page without a cookie. In this class only data() calls it, and only
     * with typePosts, so the typeStory and typeStoryMedia branches mirror getHtmlData. Exactly one
     * Message is sent per call.
     */
    private void getHtmlEmbedData(final int type, final String stringData) {
        // The fetch runs on a new thread because Jsoup blocks; the result returns only through
        // handler, which runs on the thread that built this object.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    Document doc = Jsoup.connect(stringData).get();
                    doc.body();
                    String alldata = doc.outerHtml();
                    // A login page is detected by its title text before any parsing, so a blocked
                    // fetch never reaches the type-specific split logic.
                    if (alldata.contains("Login • Instagram")) {
                        msg.what = typeLogin;
                        msg.obj = "Login • Instagram";
                        handler.sendMessage(msg);
                        return;
                    }
                    switch (type) {
                        case typePosts:
                            // First format: JSON passed as the 'extra' argument of an inline
                            // script, taken up to ");</script>". An empty or literal "null"
                            // payload falls back to the src of the EmbeddedMediaImage element as a
                            // single image, and without one is treated as needing login.
                            String[] split = alldata.split(Pattern.quote("'extra',"));
                            if (split.length > 1) {
                                String data = split[1].split(Pattern.quote(");</script>"))[0];
                                if (ObjectUtils.isEmpty(data) || data.equals("null")) {
                                    soleImageOrLogin(msg, doc);
                                } else {
                                    msg.what = type;
                                    msg.obj = data;
                                }
                            } else {
                                // Second format: the payload sits in an escaped JSON string after
                                // contextJSON":". It is cut at "}]], and unescapeJson turns
                                // sequences such as \" back into ", giving JSON that
                                // AppUtils.isJson can accept in the handler.
                                split = alldata.split(Pattern.quote("contextJSON\":\""));
                                if (split.length > 1) {
                                    String data = StringEscapeUtils.unescapeJson(split[1].split(Pattern.quote("\"}]],"))[0]);
                                    if (ObjectUtils.isEmpty(data) || data.equals("null")) {
                                        soleImageOrLogin(msg, doc);
                                    } else {
                                        msg.what = type;
                                        msg.obj = data;
                                    }
                                } else {
                                    // With no JSON at all, a lone embedded image is still a
                                    // result.
                                    soleImageOrLogin(msg, doc);
                                }
                            }

                            break;
                        case typeStory:
                            split = alldata.split(Pattern.quote("\"id\":\""));
                            if (split.length > 1) {
                                String data = split[1].split(Pattern.quote("\""))[0];
                                msg.what = type;
                                msg.obj = data;
                            } else {
                                msg.what = typeLogin;
                                msg.obj = "Login • Instagram";
                            }
                            break;
                        case typeStoryMedia:
                            String[] splitArray = doc.location().split(Pattern.quote("/"));
                            msg.what = type;
                            msg.obj = "highlight:" + splitArray[5];
                            break;
                    }

                    // Only login outcomes are checked for a challenge page, which turns them into
                    // typeError so the caller sees the verification text after the handler's wrong
                    // prefix instead of a plain login prompt.
                    if (msg.what == typeLogin && AppUtils.isChallenge(alldata)) {
                        msg.what = typeError;
                        msg.obj = "Sorry, Instagram requires verification";
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including an index past the end of a split array, is reported
                    // as typeError carrying the exception's message.
                    msg.what = typeError;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * The src of the EmbeddedMediaImage element as a single image; a page without one is treated
     * as needing login.
     */
    private void soleImageOrLogin(Message msg, Document doc) {
        // Jsoup's Elements.attr returns the value from the first matching element that has the
        // attribute, or an empty string, which is what the empty check relies on.
        String data = doc.getElementsByClass("EmbeddedMediaImage").attr("src");
        if (ObjectUtils.isNotEmpty(data)) {
            msg.what = typeSoleImageUrl;
            msg.obj = data;
        } else {
            msg.what = typeLogin;
            msg.obj = "Login • Instagram";
        }
    }

    /**
     * Fetches a full Instagram page with the saved cookie. Unlike the embed path, a missing marker
     * here always means login rather than a fallback image.
     */
    private void getHtmlData(final int type, final String stringData) {
        // The cookie is read on the calling thread before the thread starts, under a key made of
        // the saved instagram_id (default "0") followed by MyApplication.sPcookieStr.
        String cookie = SPUtils.get(SPUtils.get("instagram_id", "0") + MyApplication.sPcookieStr, "");
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    Connection connection = Jsoup.connect(stringData);
                    // The cookie is attached only when the host is instagram.com or one of its
                    // subdomains, so a link whose host is elsewhere is fetched without it.
                    if (isInstagramHost(stringData)) {
                        connection.cookie("cookie", cookie);
                    }
                    Document doc = connection.get();
                    doc.body();
                    String alldata = doc.outerHtml();
                    if (alldata.contains("Login • Instagram")) {
                        msg.what = typeLogin;
                        msg.obj = "Login • Instagram";
                        handler.sendMessage(msg);
                        return;
                    }
                    switch (type) {
                        case typePosts:
                            String[] split = alldata.split(Pattern.quote("media_id"));
                            if (split.length > 1) {
                                // For text like media_id":"123_456", split[1] starts with
                                // ":"123_456", and splitting that on quotes gives ["", ":",
                                // "123_456", ...], so index 2 is the id.
                                String data = split[1].split(Pattern.quote("\""))[2];
                                msg.what = type;
                                msg.obj = data;
                            } else {
                                msg.what = typeLogin;
                                msg.obj = "Login • Instagram";
                            }
                            break;
                        case typeStory:
                            split = alldata.split(Pattern.quote("\"id\":\""));
                            if (split.length > 1) {
                                // For "id":"12345", split[1] starts with 12345", so the first
                                // piece before a quote is "12345".
                                String data = split[1].split(Pattern.quote("\""))[0];
                                msg.what = type;
                                msg.obj = data;
                            } else {
                                msg.what = typeLogin;
                                msg.obj = "Login • Instagram";
                            }
                            break;
                        case typeStoryMedia:
                            String[] splitArray = doc.location().split(Pattern.quote("/"));
                            if (splitArray.length > 5) {
                                msg.what = type;
                                msg.obj = "highlight:" + splitArray[5];
                            } else {
                                msg.what = typeLogin;
                                msg.obj = "Login • Instagram";
                            }
                            break;
                    }

                    if (msg.what == typeLogin && AppUtils.isChallenge(alldata)) {
                        msg.what = typeError;
                        msg.obj = "Sorry, Instagram requires verification";
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = typeError;
                    msg.obj = e.getMessage();
                    // Jsoup reports a non-success HTTP status with this exact message, and this
                    // path treats it as needing login instead of a general error.
                    if ("HTTP error fetching URL".equals(e.getMessage())) {
                        msg.what = typeLogin;
                        msg.obj = "Login • Instagram";
                    }
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Called from the handler with an id from the page parsers. Posts use the media info endpoint;
     * both story types use reels_media, where a "highlight:" prefixed id is passed straight into
     * reel_ids.
     */
    private void getIgApiGetPosts(final int type, String stringData) {
        String cookie = SPUtils.get(SPUtils.get("instagram_id", "0") + MyApplication.sPcookieStr, "");
        String url = null;
        switch (type) {
            case typePosts:
                url = "https://i.instagram.com/api/v1/media/" + stringData + "/info/";
                break;
            case typeStory:
            case typeStoryMedia:
                url = "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=" + stringData;
                break;
        }

        // With no connection the request is never sent and the caller gets the internet_connection
        // message.
        if (isNetworkAvailable()) {

            if (!Method.isDownload){
                getData.getData(null, context.getResources().getString(R.string.download_msg), false);
                return;
            }
            AsyncHttpClient client = new AsyncHttpClient();
            // The same saved cookie as getHtmlData is sent as a raw header, together with the app
            // id header the API endpoints expect.
            client.addHeader("cookie", cookie);
            client.addHeader("x-ig-app-id", "YOUR_IG_APP_ID");
            client.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {

                    String str = new String(bytes);
                    // A login page or any body that is neither a JSON object nor array ends as a
                    // login message, so only parseable bodies reach the JSON branches.
                    if (str.contains("Login • Instagram")||!isJSONValid(str)) {
                        getData.getData(null, "Login • Instagram", false);
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        switch (type) {
                            case typePosts:
                                postsAnalysis(jsonObject);
                                break;
                            case typeStory:
                            case typeStoryMedia:
                                storyAnalysis(jsonObject);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON body missing the expected keys makes the analysis methods throw,
                        // which lands here as not_support.
                        getData.getData(null, context.getResources().getString(R.string.not_support), false);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable th) {
                    // Every HTTP failure, whatever its status, is reported as the login message.
                    getData.getData(null, "Login • Instagram", false);
                }
            });
        } else {
            getData.getData(null, context.getResources().getString(R.string.internet_connection), false);
        }
    }

    /**
     * 解析数据
     *
     * @param json
     * @throws JSONException
     */
    private void postsData(String json) throws JSONException {
        // Parses the JSON taken from the embed page. It looks for shortcode_media at the top level
        // and, when that is absent, reads context.media instead.
        ArrayList<String> urlList = new ArrayList<>();
        JSONObject jsonObject = JsonUtils.getJSONObject(json, "shortcode_media", new JSONObject());
        // JsonUtils returns the empty default object when the key is missing, so "{}" marks the
        // first format as absent.
        if (jsonObject.toString().equals("{}")) {
            json = JsonUtils.getJSONObject(json, "context", new JSONObject()).toString();
            jsonObject = JsonUtils.getJSONObject(json, "media", new JSONObject());
        }

        // A top-level video adds video_url first; each sidecar child then adds its video_url or,
        // for an image, its display_url, keeping the page order.
        if (JsonUtils.getBoolean(jsonObject, "is_video")) {
            String videoUrl = JsonUtils.getString(jsonObject, "video_url");
            urlList.add(videoUrl);
        }

        JSONObject edgesObject = JsonUtils.getJSONObject(jsonObject, "edge_sidecar_to_children", new JSONObject());
        JSONArray edges = JsonUtils.getJSONArray(edgesObject, "edges", new JSONArray());
        for (int i = 0; i < edges.length(); i++) {
            String url = "";
            JSONObject node = edges.getJSONObject(i).getJSONObject("node");
            if (JsonUtils.getBoolean(node, "is_video")) {
                url = JsonUtils.getString(edges.getJSONObject(i).getJSONObject("node"), "video_url");
            } else {
                url = JsonUtils.getString(edges.getJSONObject(i).getJSONObject("node"), "display_url");
            }
            urlList.add(url);
        }
        // The list is reported with success true even when no entry matched; a JSONException
        // thrown here reaches the handler, which only prints it, so getData is not called for that
        // link.
        getData.getData(urlList, "", true);
    }

    /**
     * 解析数据
     *
     * @param response
     * @throws JSONException
     */
    private void postsAnalysis(JSONObject response) throws JSONException {
        ArrayList<String> urlList = new ArrayList<>();
        // Only the first item of the media info response is used. Media type 8 is read as a
        // carousel, 2 as a video and 1 as a single image, matching the existing labels; other
        // types leave the list empty.
        JSONObject item = response.getJSONArray("items").getJSONObject(0);
        int media_type = item.getInt("media_type");
        String url = "";
        if (media_type == 8) {
            // 图集
            JSONArray jsonArray = item.getJSONArray("carousel_media");
            for (int i = 0; i < jsonArray.length(); i++) {
                int media_type2 = jsonArray.getJSONObject(i).getInt("media_type");
                if (media_type2 == 2) {
                    JSONArray versions = jsonArray.getJSONObject(i).getJSONArray("video_versions");
                    // The first entry of video_versions or candidates is taken as the URL for that
                    // media.
                    url = versions.getJSONObject(0).getString("url");
                    urlList.add(url);
                } else if (media_type2 == 1) {
                    JSONArray versions = jsonArray.getJSONObject(i).getJSONObject("image_versions2").getJSONArray("candidates");
                    url = versions.getJSONObject(0).getString("url");
                    urlList.add(url);
                }
            }
        } else if (media_type == 2) {
            // 视频
            JSONArray versions = item.getJSONArray("video_versions");
            url = versions.getJSONObject(0).getString("url");
            urlList.add(url);
        } else if (media_type == 1) {
            // 单图
            JSONArray versions = item.getJSONObject("image_versions2").getJSONArray("candidates");
            url = versions.getJSONObject(0).getString("url");
            urlList.add(url);
        }
        getData.getData(urlList, "", true);
    }

    /**
     * 解析story数据
     *
     * @param response
     * @throws JSONException
     */
    private void storyAnalysis(JSONObject response) throws JSONException {
        ArrayList<String> urlList = new ArrayList<>();
        // Only the first reel in reels_media is read; each of its items adds one URL when its type
        // is 1 or 2 and is skipped otherwise.
        JSONArray jsonArray = response.getJSONArray("reels_media").getJSONObject(0).getJSONArray("items");
        for (int i = 0; i < jsonArray.length(); i++) {
            String url = "";
            JSONObject item = jsonArray.getJSONObject(i);
            int media_type = item.getInt("media_type");
            if (media_type == 1) {
                //单图
                JSONArray versions = item.getJSONObject("image_versions2").getJSONArray("candidates");
                url = versions.getJSONObject(0).getString("url");
                urlList.add(url);
            } else if (media_type == 2) {
                //视频
                JSONArray versions = item.getJSONArray("video_versions");
                url = versions.getJSONObject(0).getString("url");
                urlList.add(url);
            }
        }
        getData.getData(urlList, "", true);
    }

    /**
     * Tries the external post API first and calls data() on any failure. Unlike data(), early
     * exits here pass an empty list instead of null.
     */
    public void data2(final String str) {
        final ArrayList<String> urlList = new ArrayList<>();
        if (str.matches("https://www.instagram.com/(.*)") || str.matches("https://instagram.com/(.*)")) {
            String shortcode = str.split(Pattern.quote("/?"))[0].split(Pattern.quote("/"))[4];
            if (isNetworkAvailable()) {
                if (!Method.isDownload){
                    getData.getData(urlList, context.getResources().getString(R.string.download_msg), false);
                    return;
                }

                AsyncHttpClient client = new AsyncHttpClient();
                // The response is expected to hold a data array whose first element uses the same
                // media_type layout as postsAnalysis.
                String url = "https://igcrab.com/api/v1/media/post/" + shortcode;
                client.get(context, url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String response = new String(bytes);
                        String url = "";
                        if (response.contains("Login • Instagram")) {
                            getData.getData(urlList, "Login • Instagram", false);
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            jsonObject = jsonArray.getJSONObject(0);
                            int media_type = jsonObject.getInt("media_type");
                            if (media_type == 8) {
                                // 图集
                                jsonArray = jsonObject.getJSONArray("carousel_media");
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    int media_type2 = jsonArray.getJSONObject(k).getInt("media_type");
                                    if (media_type2 == 2) {
                                        JSONArray versions = jsonArray.getJSONObject(k).getJSONArray("video_versions");
                                        url = versions.getJSONObject(0).getString("url");
                                        urlList.add(url);
                                    } else if (media_type2 == 1) {
                                        JSONArray versions = jsonArray.getJSONObject(k).getJSONObject("image_versions2").getJSONArray("candidates");
                                        url = versions.getJSONObject(0).getString("url");
                                        urlList.add(url);
                                    }
                                }
                            } else if (media_type == 2) {
                                // 视频
                                JSONArray versions = jsonObject.getJSONArray("video_versions");
                                url = versions.getJSONObject(0).getString("url");
                                urlList.add(url);
                            } else if (media_type == 1) {
                                // 单图
                                JSONArray versions = jsonObject.getJSONObject("image_versions2").getJSONArray("candidates");
                                url = versions.getJSONObject(0).getString("url");
                                urlList.add(url);
                            }
                            // Reached only after the whole response parsed; any missing key throws
                            // and falls back to data(str).
                            getData.getData(urlList, "", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // fall back to parsing the Instagram page itself
                            data(str);
                        }


                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable th) {
                        // An HTTP failure from the external API also falls back to the Instagram
                        // page path in data().
                        data(str);
                    }
                });
            } else {
                getData.getData(urlList, context.getResources().getString(R.string.internet_connection), false);
            }
        } else {
            getData.getData(urlList, context.getResources().getString(R.string.not_support), false);
        }

    }

    /**
     * Returns true only for an exact instagram.com host or a host ending in ".instagram.com";
     * unparseable URLs and URLs without a host give false.
     */
    private boolean isInstagramHost(String url) {
        try {
            String host = new URI(url).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("instagram.com") || host.endsWith(".instagram.com");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection, so the method returns false rather than
        // dereferencing it.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Accepts a body that parses as either a JSON object or a JSON array; anything else returns
     * false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Built with the looper of the thread that creates FindData, so that thread must have a
     * Looper, and all callbacks from the page parsers run there.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case typePosts:
                case typeStory:
                case typeStoryMedia:
                    // A JSON payload from the embed page is parsed directly; any other value is an
                    // id or "highlight:" string handed to the API with the same type code.
                    if (AppUtils.isJson(msg.obj.toString())) {
                        try {
                            postsData(msg.obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        getIgApiGetPosts(msg.what, msg.obj.toString());
                    }
                    break;
                case typeLogin:
                    getData.getData(null, msg.obj.toString(), false);
                    break;
                case typeSoleImageUrl:
                    ArrayList<String> urlList = new ArrayList<>();
                    urlList.add(msg.obj.toString());
                    getData.getData(urlList, "", true);
                    break;

                default:
                    // typeError and any unlisted code end here, with the text prefixed by the
                    // wrong string and a colon.
                    getData.getData(null, context.getResources().getString(R.string.wrong) + ":" + msg.obj, false);
                    break;
            }
        }
    };
}
