/*
 * Loads ad modules for a named placement, either to show one now (loadingModule) or to fetch and
 * store one for later (loadingModuleToCache). A load checks connectivity and the on-device cache
 * first, and only cache loads go to the server; the static pendingRequests map allows one request
 * per placement in flight across all loader instances. The server JSON passes through
 * parseResponse into a list of AppAd. downloadResources then fetches a shared resource bundle,
 * downloadHtmlResources fetches per-ad files counted by pendingDownloads, and processAds either
 * starts a controller through startAdLoad or stores ads through prepareAd. Failures converge on
 * the static onFailed, and the handler, warning flag and visibility flag are shared by every
 * loader.
 */
package com.apptracker.android.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;
import com.apptracker.android.util.Triple;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interface that controllers and video downloads report through, so their
 * results come back via onModuleCompleted and onModuleDisplayed.
 */
public class AppModuleLoader implements AppModuleLoaderListener {

    private String placementName;
    /**
     * Ads from the latest server response, assigned in the request callback and read by
     * downloadResources and processAds, so those two only make sense after a successful parse.
     */
    private List<AppAd> ads;
    /**
     * Static and shared by all loaders. loadModule lets one display (non-cache) load through while
     * this is true and then clears it, and refuses further display loads until onFailed or
     * onModuleCompleted sets it back to true.
     */
    private static boolean shouldWarn = true;

    private Context context;
    private AppModuleControllerBase controller;
    /**
     * Static, so it reflects the last onModuleDisplayed from any loader instance.
     */
    private static boolean moduleVisible;
    /**
     * One Handler for every loader. loadModule removes all of its callbacks, which also cancels
     * timeouts and delayed completions posted by other instances.
     */
    private static Handler handler = new Handler();
    /**
     * Used as a set of placement names that have a server request in flight (key and value are the
     * same name), shared across instances because it is static.
     */
    private static HashMap<String, String> pendingRequests = new HashMap<>();
    /**
     * The timestamp most recently handed out by prepareAd, kept so that two ads prepared in the
     * same millisecond still get distinct values.
     */
    static long lastTimeStamp;
    private AppModuleListener listener;
    private final boolean cacheMode = false;
    /**
     * Seconds read from the response in parseAds. processAds uses it only for cache loads whose
     * ads are all video; zero means no delayed completion is posted.
     */
    private int completionDelay = 0;

    public AppModuleLoader() {
    }

    public void setListener(AppModuleListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves the deeplink as intent data against installed activities and returns true when at
     * least one activity matches; null or empty input returns false before the context is used.
     */
    public static boolean canOpenDeeplink(Context context, String deeplink) {
        AppLog.i("", AppAd.unscramble("") + deeplink);
        if (deeplink == null || deeplink.isEmpty() || deeplink.length() <= 0) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(AppAd.unscramble(""));
        intent.setData(Uri.parse(deeplink));

        // With flags 0 every matching activity is returned, so a non-empty list means something on
        // the device can handle the link.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        AppLog.i("", AppAd.unscramble("") + list);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    //parse HTML Ad
    private List<AppAd> parseHtmlAd(JSONObject jsonObject) {

        // Builds at most one ad from a nested object in the response, with its HTML taken from a
        // separate field. The two lookups fail independently: a failure is logged, leaves that
        // value null, and parsing continues.
        Rect rect = getScreenRect();
        final int screenHeight = rect.height();
        final int screenWidth = rect.width();

        JSONObject adJsonObject = null;
        try {
            adJsonObject = jsonObject.getJSONObject("");
        } catch (Exception e) {
            AppLog.e("", AppAd.unscramble("") + e);
        }

        String html = null;
        try {

            AppLog.d("", AppAd.unscramble("") + jsonObject.toString());
            html = (String) jsonObject.get("");
        } catch (Exception e) {
            AppLog.e("", AppAd.unscramble(""));
        }

        //Parse a list of Ad object
        List<AppAd> ads = new ArrayList<>();
        AppAd ad = AppAd.createWithJsonData(adJsonObject);
        if (ad != null) {


            // A zero size means the server gave no dimension, so the full screen is used; for
            // example, a height of 0 on a 1080x1920 display becomes 1920.
            if (ad.getHeight() == 0) {
                ad.setHeight(screenHeight);
            }
            if (ad.getWidth() == 0) {
                ad.setWidth(screenWidth);
            }
            ad.setHtml(html);

        }
        //add to the list of Ads
        if (ad != null) {
            ads.add(ad);
        }

        return ads;
    }

    /**
     * Video ads get the video controller and all others the generic one. Both receive this loader
     * as their listener, so their outcomes return through onModuleCompleted.
     */
    private AppModuleControllerBase createController(AppAd ad) {
        if (ad.isVideo()) {
            return new AppVideoModuleController(context, this);
        }
        return new AppModuleController(context, this);
    }

    /**
     * Reads one of two asset files, chosen by testMode, and joins its lines without separators, so
     * line breaks are dropped. Returns null if the file cannot be opened or read.
     */
    private String readAssetFile(boolean testMode) {
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        try {
            if (!testMode) {
                json = context.getAssets().open(AppAd.unscramble(""));
            } else {
                json = context.getAssets().open(AppAd.unscramble(""));
            }
        } catch (IOException e1) {
            return null;
        }
        BufferedReader in =
                new BufferedReader(new InputStreamReader(json));
        String str;
        try {
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
            return buf.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The number of HTML resource downloads still outstanding in downloadHtmlResources. Each
     * successful callback decrements it, and the callback that brings it to zero calls processAds.
     */
    int pendingDownloads;

    /**
     * Reads the optional completion delay, then the ads array. A malformed delay is only logged,
     * but any other JSON failure, such as a missing array or a non-object entry, discards every ad
     * and returns null, which the request callback counts as a data error.
     */
    private List<AppAd> parseAds(JSONObject jsonObject) {

        Rect rect = getScreenRect();
        final int screenHeight = rect.height();
        final int screenWidth = rect.width();
        AppAd.unscramble("");

        //Parse a list of Ad object
        List<AppAd> ads = new ArrayList<>();
        try {

            if (jsonObject.has(AppAd.unscramble(""))) {
                try {
                    // Stored in the field, so it carries over to processAds for this same loader.
                    completionDelay = jsonObject.getInt(AppAd.unscramble(""));
                } catch (JSONException e) {
                    AppLog.e("", AppAd.unscramble("") + e);
                }
            }

            JSONArray array = jsonObject.getJSONArray(AppAd.unscramble(""));
            //parse ad one by one
            for (int i = 0, count = array.length(); i < count; i++) {
                JSONObject adJsonObject = array.getJSONObject(i);
                AppAd ad = AppAd.createWithJsonData(adJsonObject);
                AppLog.d("", AppAd.unscramble("") + ad);
                if (ad != null) {
                    if (ad.getHeight() == 0) {
                        ad.setHeight(screenHeight);
                    }
                    if (ad.getWidth() == 0) {
                        ad.setWidth(screenWidth);
                    }
                }
                if (ad != null) {
                    ads.add(ad);
                }
            }
        } catch (JSONException e) {
            AppLog.e("", AppAd.unscramble(""));
            return null;
        }
        return ads;
    }

    /**
     * Shared entry point for display loads (cache false) and caching loads (cache true). The steps
     * run in this order: warning gate, cancelling pending timeouts, connectivity check, cache
     * lookup, and, for cache loads only, a server request. A display load never touches the
     * network; it either finds a cached ad or fails.
     */
    private void loadModule(Context context, String placementName, boolean cache, String abTest, boolean modal) {
        this.context = context;
        this.placementName = placementName;
        // A repeated display load while shouldWarn is false returns here with only a warning, so
        // onFailed is not called and the listener hears nothing.
        if (!cache) {
            if (shouldWarn) {
                AppLog.w("", AppAd.unscramble(""));
                shouldWarn = false;
            } else {
                AppLog.w("", AppAd.unscramble(""));
                AppLog.uw(AppAd.unscramble(""));
                return;
            }
        }

        //cancel any pending timeout tasks
        handler.removeCallbacksAndMessages(null);

        // An offline device fails the load at once through onFailed.
        if (!AppTracker.isInternetAvailable(this.context)) {
            AppLog.ue(AppAd.unscramble(""));
            onFailed(listener, placementName, "", cache, modal);
            return;
        }

        //check the cache first
        AppAd ad = AppModuleCache.getAvailableAdFromCache(placementName);
        // A cached ad skips the server. For a cache load, startAdLoad only reports it as cached;
        // for a display load, it starts a controller.
        if (ad != null) {
            startAdLoad(ad, cache, modal);
            return;
        }
        //only cache requests go to the server
        if (!cache) {
            AppLog.uw(AppAd.unscramble("") + placementName + AppAd.unscramble(""));
            onFailed(listener, placementName, "", cache, modal);
            return;
        }
        // The request is sent only when no loader has one in flight for this placement and no
        // video for it is downloading. Otherwise the load ends in the warning at the bottom of
        // this method, with no listener callback.
        if (pendingRequests.get(placementName) == null && !AppVideoModuleController.isPlacementDownloading(placementName)) {
            pendingRequests.put(placementName, placementName);
            AppRequest.requestModule(this.context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), placementName, cache, abTest, new AppListener() {
                @Override
                public void onServerSync(ArrayList<String> response) {
                    // Outcomes of the request: a null response counts as a network error, and
                    // empty content or a null or empty ad list counts as a data error. An
                    // exception while parsing fails the load without touching the counters. Only a
                    // non-empty list resets the error count and continues to downloadResources.
                    if (response != null) {
                        String content = getContentFromResponse(response);
                        if (content.length() > 0) {
                            try {
                                ads = parseResponse(new JSONObject(content));
                                if (ads == null) {
                                    AppDeviceParamaters.increaseDataError(placementName);
                                    onFailed(listener, placementName, "", cache, modal);
                                } else if (ads.size() == 0) {
                                    AppDeviceParamaters.increaseDataError(placementName);
                                    onFailed(listener, placementName, "", cache, modal);
                                } else {
                                    AppDeviceParamaters.resetErrorCount(placementName);
                                    downloadResources(cache, modal);
                                }
                            } catch (Exception e) {
                                AppLog.e("", AppAd.unscramble("") + e.getMessage());
                                AppLog.printStackTrace("", e);
                                onFailed(listener, placementName, "", cache, modal);
                            }
                        } else {
                            AppDeviceParamaters.increaseDataError(placementName);
                            AppLog.e("", ATNativeAdOptions.unscramble(""));
                            onFailed(listener, placementName, "", cache, modal);
                        }
                    } else {
                        AppDeviceParamaters.increaseNetworkError(placementName);
                        AppLog.e("", AppAd.unscramble(""));
                        AppLog.ue(ATNativeAdOptions.unscramble(""));
                        onFailed(listener, placementName, "", cache, modal);
                    }
                    // The entry is cleared on every path through this callback, so a later cache
                    // load for the placement can send a new request.
                    if (pendingRequests.get(placementName) != null) {
                        pendingRequests.remove(placementName);
                    }
                }
            });
            return;
        }
        AppLog.uw(AppAd.unscramble(""));
    }

    /**
     * Cache loads only notify that an ad is cached and return true. A display load builds a
     * controller and returns false when it aborts; otherwise it starts loading and schedules the
     * timeout below.
     */
    private boolean startAdLoad(AppAd ad, boolean cache, boolean modal) {
        if (ad == null) {
            AppLog.e("", AppAd.unscramble(""));
            return false;
        }

        if (cache) {
            AppModuleControllerBase.onCached(listener, placementName, modal);
        } else {
            controller = createController(ad);
            controller.setModuleToCacheRequest(cache);
            if (listener != null) controller.setListener(listener);

            //test whether package is installed in device
            if (AppDeviceParamaters.isPackageInstalled(context, ad.getMarketplaceAppId()) || (!AppModuleCache.isResourceAvailable())) {
                controller.abortLoadModule(context, placementName, ad);
                controller.onAppModuleFailed(context, "");
                controller.autoCacheModule(context);
                return false;
            }


            controller.loadingModule(context, placementName, ad);


            // After AppConstants.TIMEOUT_MODULE_LOAD ms, a controller that has still not loaded is
            // failed, unless it already failed on its own, and destroyed. The runnable reads the
            // controller field when it runs, not when it is posted.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.i("", Triple.unscramble("") + controller.isModuleLoaded());
                    if (!controller.isModuleLoaded()) {
                        if (!controller.isModuleFailed()) {
                            controller.onAppModuleFailed(context, "");
                            controller.destroyModule();
                            controller.autoCacheModule(context);
                        } else {
                            //controller already handled
                            controller.destroyModule();
                        }
                    }

                }
            }, AppConstants.TIMEOUT_MODULE_LOAD);
        }
        return true;
    }

    /**
     * Does nothing until a display load has created a controller.
     */
    public void destroyModule() {
        if (controller != null) {
            controller.destroyModule();
        }
    }

    /**
     * Display load; it always goes through loadModule with cache false and modal false.
     */
    public void loadingModule(Context context, String placementName, String abTest) {
        loadModule(context, placementName, false, abTest, false);
    }

    /**
     * Caching load; modal only suppresses the listener's failure callback in onFailed.
     */
    public void loadingModuleToCache(Context context, String placementName, String abTest, boolean modal) {
        loadModule(context, placementName, true, abTest, modal);
    }

    /**
     * Called by controllers and by this loader's processAds and prepareAd. The message chooses
     * between notifying that a cache load stored an ad, logging and failing, re-arming shouldWarn
     * for display loads, and passing errorMessage through to onFailed.
     */
    @Override
    public void onModuleCompleted(String errorMessage, boolean cache, boolean modal) {

        if (!errorMessage.equals("") && !errorMessage.equals("")) {
            if (errorMessage.equals("")) {
                if (cache) {
                    AppModuleControllerBase.onCached(listener, placementName, modal);
                }
            } else if (errorMessage.equals("")) {
                AppLog.e("", AppAd.unscramble(""));
                onFailed(listener, placementName, "", cache, modal);
            } else {
                if (!cache) {
                    shouldWarn = true;
                }
            }
        } else {
            AppModuleLoader.onFailed(listener, placementName, errorMessage, cache, modal);
        }
    }


    /**
     * Written to a static field, so isModuleVisible answers for whichever loader reported last.
     */
    @Override
    public void onModuleDisplayed(boolean moduleVisible) {
        AppModuleLoader.moduleVisible = moduleVisible;
    }

    public static boolean isModuleVisible() {
        return moduleVisible;
    }

    /**
     * Uses the display metrics in pixels from the context stored by loadModule, so the parse
     * helpers depend on a load having set that context first.
     */
    private Rect getScreenRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;
        Rect rect = new Rect(0, 0, screenWidth, screenHeight);
        return rect;
    }

    /**
     * Makes three passes over the response: it logs a server status message if one is present,
     * fires install-tracking URLs, and then either parses an ads array or, when that key is
     * absent, falls back to parseHtmlAd. Failures in the first two passes are swallowed and do not
     * stop parsing.
     */
    private List<AppAd> parseResponse(JSONObject jsonObject) {

        if (jsonObject.has(AppAd.unscramble(""))) {
            try {
                JSONObject serverStatus = jsonObject.getJSONObject(AppAd.unscramble(""));
                String errorMessage = serverStatus.getString(AppAd.unscramble(""));
                if (errorMessage != null) {
                    AppLog.ui(errorMessage);
                }

            } catch (Exception e) {
            }
        }


        // Each tracking entry needs its scheme, URL and package fields. A missing field throws and
        // silently ends the loop for the remaining entries.
        if (jsonObject.has(AppAd.unscramble(""))) {
            try {
                JSONArray trackingList = jsonObject.getJSONArray(AppAd.unscramble(""));
                JSONObject trackingObj;
                for (int i = 0; i < trackingList.length(); i++) {
                    trackingObj = trackingList.getJSONObject(i);
                    String scheme = trackingObj.getString(AppAd.unscramble(""));
                    String trackUrl = trackingObj.getString(AppAd.unscramble(""));
                    String packageName = trackingObj.getString("");
                    // A URL is tracked when its scheme can be opened or its package is installed;
                    // either condition is enough.
                    if (canOpenDeeplink(context, scheme) || AppDeviceParamaters.isPackageInstalled(context, packageName)) {
                        trackAppInstall(trackUrl);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (jsonObject.has(AppAd.unscramble(""))) {
            List<AppAd> ads = parseAds(jsonObject);
            // Starts from whether the first parsed ad's app is already installed; the deeplink
            // check below can only turn it on, never off.
            boolean shouldSkip = false;
            if (ads != null && ads.size() > 0) {
                AppAd ad = ads.get(0);
                shouldSkip = AppDeviceParamaters.isPackageInstalled(context, ad.getMarketplaceAppId());
            }

            AppLog.i("", AppAd.unscramble(""));
            try {
                JSONArray adArray = jsonObject.getJSONArray(AppAd.unscramble(""));
                JSONObject adObj = adArray.getJSONObject(0);
                String scheme = adObj.getString(AppAd.unscramble(""));
                AppLog.i("", AppAd.unscramble("") + scheme);
                if (canOpenDeeplink(context, scheme)) {
                    AppLog.d("", AppAd.unscramble("") + scheme + AppAd.unscramble(""));
                    shouldSkip = true;
                }

                // A skipped ad fires the first ad's tracking URL and returns an empty list, which
                // the caller counts as a data error and fails. An exception here, such as a
                // missing scheme field, skips this check and keeps the ads.
                if (shouldSkip) {
                    JSONObject trackingObj = adArray.getJSONObject(0);
                    trackAppInstall(trackingObj.getString(AppAd.unscramble("")));
                    return new ArrayList<>();
                }
            } catch (Exception ignored) {

            }

            // The session token is stored only when the ads were not skipped.
            if (jsonObject.has(AppAd.unscramble(""))) {
                try {
                    JSONObject tokenObj = jsonObject.getJSONObject(AppAd.unscramble(""));
                    String session = tokenObj.getString(AppAd.unscramble(""));
                    if (session != null) {
                        AppTracker.setSessionStore(session);
                    }
                } catch (Exception e) {
                    AppLog.e("", AppAd.unscramble("") + e);
                }
            }


            return ads;
        } else {
            return parseHtmlAd(jsonObject);
        }
    }

    /**
     * Only the first element of the response list is used; an empty list makes list.get throw
     * IndexOutOfBoundsException.
     */
    public String getContentFromResponse(List<String> list) {
        return list.get(0);
    }

    /**
     * With no resource URLs this goes straight to processAds. Otherwise a per-placement folder
     * under the cache root is created or emptied, each qualifying URL is downloaded into it in the
     * background, and processAds runs once pendingDownloads returns to zero.
     */
    private void downloadHtmlResources(final AppAd ad, final boolean cache, final boolean modal) {
        if (ad.getHtmlResourceUrls() == null || ad.getHtmlResourceUrls().size() <= 0) {
            processAds(cache, modal);
            return;
        }
        File target = new File(AppModuleCache.getCacheRoot() + AppAd.unscramble("") + placementName);
        if (!target.exists()) {
            target.mkdir();
        } else {
            AppModuleCache.deleteContents(target);
        }
        pendingDownloads = 0;
        for (final Triple<URL, String, String> triple : ad.getHtmlResourceUrls()) {
            final URL url = triple.first;
            final String type = triple.second;
            final String suffix = triple.third;
            String name = null;
            String imageSuffix = suffix;
            // Two kinds of triple are downloaded. One is matched by URL path suffix and named
            // after the last path segment, so /a/b/file.ext becomes file.ext. The other needs a
            // non-empty third element, which becomes the file name and clears the subfolder
            // suffix. Anything else is skipped and not counted.
            if (AppAd.unscramble("").equals(type) && url.getPath().endsWith(AppAd.unscramble(""))) {
                name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
            } else if (AppAd.unscramble("").equals(type)) {
                if (suffix != null && !"".equals(suffix)) {
                    name = suffix;
                    imageSuffix = "";
                } else {
                    continue;
                }
            } else {
                continue;
            }

            // Only URLs that actually start a download are counted.
            pendingDownloads++;

            final String imageSuffixFinal = imageSuffix;
            AppMediaDownloader.getInstance().downloadFileInBackground(url.toString(), target.getAbsolutePath(), name, new AppMediaDownloader.AppMediaDownloaderListener() {
                @Override
                public void onCompleted(String localFileURL) {
                    boolean isPackageDownloaded = false;
                    if (localFileURL != null) {
                        try {
                            // An archive is unpacked into a folder built from the target path plus
                            // the suffix and then deleted, and success depends on the unzip. Any
                            // other file counts as success, and an exception leaves it false.
                            if (localFileURL.endsWith(AppExceptionHandler.xorDecode(""))) {
                                File zipFile = new File(localFileURL);
                                String folder = target.getAbsolutePath() + ATNativeAdCollection.unscramble("") + imageSuffixFinal;
                                File targetFolder = new File(folder);
                                if (!targetFolder.exists()) {
                                    targetFolder.mkdir();
                                }
                                boolean unzipped = AppModuleCache.unzipToPath(localFileURL, folder);
                                zipFile.delete();
                                isPackageDownloaded = unzipped;
                            } else {
                                isPackageDownloaded = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // With three downloads, for example, the counter goes 3, 2, 1, 0, and only the
                    // last success calls processAds.
                    if (isPackageDownloaded) {
                        pendingDownloads--;
                        if (pendingDownloads == 0) {
                            //process ads
                            processAds(cache, modal);
                        }
                    } else {
                        // A failure shuts down the shared downloader and fails the load. The
                        // counter is not decremented, so no later success can reach processAds.
                        AppMediaDownloader.getInstance().shutdown();
                        onFailed(listener, placementName, "", cache, modal);
                    }
                }
            });
        }
        // When no URL qualified, no callback will arrive, so processAds is called directly here.
        if (pendingDownloads == 0) {
            processAds(cache, modal);
        }
    }

    /**
     * The first ad's resource URL names the shared resource bundle. Downloading is skipped when
     * that URL is unchanged by the stored hash and the resources are present.
     */
    private void downloadResources(final boolean cache, final boolean modal) {
        // Only reached from the request callback with a non-empty list; an empty list would return
        // without notifying anyone.
        if (ads == null || ads.size() <= 0) {
            return;
        }
        final AppAd ad = ads.get(0);
        if (!AppModuleCache.isResourceUrlUpdated(context, ad.getResourceUrl()) && AppModuleCache.isResourceAvailable()) {
            downloadHtmlResources(ad, cache, modal);
            return;
        }
        AppMediaDownloader.getInstance().downloadFileInBackground(ad.getResourceUrl(), AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME, new AppMediaDownloader.AppMediaDownloaderListener() {
            @Override
            public void onCompleted(String localFileURL) {
                // A failed download still continues. processAds then fails the load if no
                // resources are available.
                if (localFileURL == null) {
                    downloadHtmlResources(ad, cache, modal);
                } else {
                    // The hash is recorded only when the unpack succeeds and the resources are
                    // present afterwards, so a bad archive is downloaded again next time.
                    if (AppModuleCache.unpackZip(AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME)) {
                        if (AppModuleCache.isResourceAvailable()) {
                            AppModuleCache.updateResourceHash(context, ad.getResourceUrl());
                        }
                    }
                    downloadHtmlResources(ad, cache, modal);
                }
            }
        });
    }

    /**
     * Fails immediately unless the shared resources are available. Display loads start at most one
     * non-video ad and prepare the rest. Cache loads prepare every ad and report completion at
     * once when any ad is non-video; otherwise they rely on the video callbacks.
     */
    private void processAds(final boolean cache, final boolean modal) {
        if (!AppModuleCache.isResourceAvailable()) {
            onFailed(listener, placementName, "", cache, modal);
            return;
        }
        // Read once before the loops and passed to every prepareAd, so each video ad in this batch
        // sees the same downloading state.
        boolean downloading = AppVideoModuleController.isPlacementDownloading(placementName);
        boolean adStarted = false;
        if (!cache) {
            // Ads with cache 0 that are not video get first claim on being shown.
            for (final AppAd ad : ads) {
                if (ad.getCache() == 0 && !ad.isVideo()) {
                    startAdLoad(ad, cache, modal);
                    adStarted = true;
                    break;
                }
            }
            // Ads with cache 1, or any ad once one has started, are stored. The first remaining
            // non-video ad is shown if none has started yet.
            for (final AppAd ad : ads) {
                if (ad.getCache() == 0) {
                    continue;
                }
                if (ad.getCache() == 1 || adStarted) {
                    prepareAd(ad, downloading, cache, modal);
                } else if (!adStarted && !ad.isVideo()) {
                    startAdLoad(ad, cache, modal);
                    adStarted = true;
                } else {
                    prepareAd(ad, downloading, cache, modal);
                }
            }
            // If nothing could be shown, completion is still reported so the listener is not left
            // waiting.
            if (!adStarted) {
                AppModuleLoader.this.onModuleCompleted("", cache, modal);
            }
        } else {
            boolean completed = false;
            for (final AppAd ad : ads) {
                if (!ad.isVideo()) {
                    completed = true;
                }
                // Every ad fetched by a cache load is marked as cached before it is stored.
                ad.setCache(1);
                prepareAd(ad, downloading, cache, modal);
            }
            if (completed) {
                AppModuleLoader.this.onModuleCompleted("", cache, modal);
            } else if (completionDelay != 0) {
                // Used only when all ads are video; for example, a delay of 5 posts completion
                // after 5000 ms. This is the static handler, so a new loadModule call cancels it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppModuleLoader.this.onModuleCompleted("", cache, modal);
                    }
                }, completionDelay * 1000);
            }
        }
    }

    /**
     * Uses the server's timestamp, or the current time when it is 0, and bumps it by one when it
     * equals the previous value; two ads at 1000 become 1000 and 1001. Only the immediately
     * previous value is compared.
     */
    private void prepareAd(AppAd ad, boolean downloading, boolean cache, boolean modal) {
        long timeStamp;
        if (ad.getTimeStamp() == 0) {
            timeStamp = System.currentTimeMillis();
        } else {
            timeStamp = ad.getTimeStamp();
        }
        if (lastTimeStamp == timeStamp) {
            timeStamp++;
        }
        lastTimeStamp = timeStamp;
        ad.setTimeStamp(timeStamp);
        // A video ad is saved and completed when its file is already present; otherwise
        // loadVideoFile fetches it and reports back through this listener. Nothing happens while
        // the placement is already downloading.
        if (ad.isVideo()) {
            if (!downloading) {
                if (AppModuleCache.isVideoDownloaded(ad)) {
                    AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placementName, ad, ""), ad);
                    AppModuleLoader.this.onModuleCompleted("", cache, modal);
                } else {
                    AppVideoModuleController.loadVideoFile(ad, placementName, this, cache, modal);
                }
            }
        } else {
            AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placementName, ad, ""), ad);
        }
    }

    /**
     * Static, so controllers and callbacks can report failures without a loader instance. It
     * re-arms shouldWarn for display loads, logs the failure, and notifies the listener unless the
     * load is modal; a null listener only gets the log.
     */
    public static void onFailed(AppModuleListener listener, String placementName, String errorMessage, boolean cache, boolean modal) {
        if (!cache) {
            shouldWarn = true;
        }

        //failed to load the ad
        if (cache) {
            AppLog.ui(AppAd.unscramble("") + placementName + AppAd.unscramble("") + errorMessage);
        } else {
            AppLog.ui(AppAd.unscramble("") + placementName + AppAd.unscramble("") + errorMessage);
        }
        if (listener != null && !modal) {
            listener.onModuleFailed(placementName, errorMessage, cache);
        }
    }

    // --- open external url  ---
    public static void openExternalURL(Context context, String outURL) {
        // Starts an activity for the URL with the flags below; FLAG_ACTIVITY_NEW_TASK is required
        // when the context is not an Activity. A null URL does nothing, and launch exceptions are
        // swallowed.
        AppLog.d("", AppAd.unscramble("") + outURL);
        if (outURL != null) {
            try {
                Intent browserIntent = new Intent(AppAd.unscramble(""), Uri.parse(outURL));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(browserIntent);
            } catch (Exception e) {
            }
        }
    }


    // --- track app install  ---
    public static void trackAppInstall(String trackURL) {
        // Hands a non-empty URL to an AppTrackTask through launchTask; null or empty URLs are
        // ignored, and exceptions are logged.
        try {
            if (trackURL != null && !trackURL.isEmpty() && trackURL.length() > 0) {
                AppLog.d("", AppAd.unscramble("") + trackURL);
                AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{trackURL});
            }
        } catch (Exception e) {
            AppLog.e("", AppAd.unscramble("") + e.getMessage());
        }

    }

    /**
     * Forwards to the current controller and does nothing before a display load has created one.
     */
    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Forwards to the current controller and does nothing before a display load has created one.
     */
    public void resume() {
        if (controller != null) {
            controller.resume();
        }
    }
}
