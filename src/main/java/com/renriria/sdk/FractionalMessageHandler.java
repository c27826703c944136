package com.renriria.sdk;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.webkit.WebView;

/**
 * A class that handles url schemed messages from WebKit and pass on the results to an underlying handler.
 */
class FractionalMessageHandler {


    /**
     * Static, so the last version reported by any registered handler is shared process-wide. It
     * stays null until a version message arrives.
     */
    private static String jsVersion;
    private AdRequest adRequest;

    FractionalMessageHandler(@NonNull final AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    static String getJsVersion() {
        return jsVersion;
    }

    private static void storeVersion(@NonNull final Uri uri) {
        // A version message without versionString resets the stored version to null.
        jsVersion = uri.getQueryParameter("versionString");
    }

    /**
     * Returns false for a null view, a null uri or the clear URL resource. It returns true for
     * every other uri, but only a uri containing the boot URL notifies the request that the window
     * loaded.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private boolean handleUrlLoading(@Nullable final WebView view, @Nullable final Uri uri) {
        if (view == null) {
            return false;
        }
        
        // The view is checked first because reading the clear URL needs its resources.
        if (uri == null || uri.toString().equals(view.getResources().getString(R.string.clearURLPath))) {
            return false;
        } else {
            if (uri.toString().contains(AdZoneCoreController.getInstance().buildBootUrl())) {
                adRequest.notifyFmWindowLoad();
                return true;
            } else {
                return true;
            }
        }
    }

    /* package local */
    static boolean register(final MessageHandler messageHandler, final AdRequest adRequest) {
        // Returns false and registers nothing when either argument is null. Both are logged at
        // info level, not as errors.
        if (messageHandler == null) {
            AdZoneLogger.sharedLogger().info("Fractional", "Failed to register Fractional handler, empty message handler.");
            return false;
        }

        if (adRequest == null) {
            AdZoneLogger.sharedLogger().info("Fractional", "Failed to register Fractional handler, empty ad request.");
            return false;
        }

        // One instance, bound to this adRequest, backs every callback below. Messages therefore
        // always report to the request passed in here.
        final FractionalMessageHandler instance = new FractionalMessageHandler(adRequest);
        final SchemeMessageHandler schemedHandler = new SchemeMessageHandler();

        schemedHandler.addHandler("version", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleVersion(uri);
            }
        });

        schemedHandler.addHandler("failload", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleFailLoad(uri);
            }
        });

        schemedHandler.addHandler("nobid", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleNoBid(uri);
            }
        });

        schemedHandler.addHandler("loadsuccess", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleLoadSuccess(uri);
            }
        });

        schemedHandler.addHandler("loadfailure", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleLoadFailure(uri);
            }
        });

        schemedHandler.addHandler("showadsuccess", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleShowSuccess(uri);
            }
        });

        schemedHandler.addHandler("showadfailure", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleShowFailure(uri);
            }
        });

        schemedHandler.addHandler("*", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleUnknown(uri);
            }
        });

        schemedHandler.addHandler("shouldrewarduser", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.handleRewardUser(uri);
            }
        });

        messageHandler.registerHandler("fm", schemedHandler);
        // Added alongside the fm scheme handler. This is the only path that detects the boot URL
        // load and calls notifyFmWindowLoad.
        messageHandler.addCallback(new PairCallback<WebView, Uri>() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void accept(final WebView webView, final Uri uri) {
                instance.handleUrlLoading(webView, uri);
            }
        });

        return true;
    }

    /**
     * Handle the scheme for version requests.
     * Example scheme: fm://version?versionString=1.2.3
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleVersion(@NonNull final Uri uri) {
        storeVersion(uri);
    }

    /**
     * Handle the scheme for fail load requests.
     * Example scheme: fm://failload
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleFailLoad(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().warning("Fractional", "Fail load " + uri.toString());
        adRequest.notifyLoadFailure(AdZoneError.E_30401);
    }

    /**
     * Handle the scheme for no bid requests.
     * Example scheme: fm://nobid
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleNoBid(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().warning("Fractional", "Ad request failed " + uri.toString());
        // nobid and failload report the same E_30401 load failure, so callers cannot tell them
        // apart by code.
        adRequest.notifyLoadFailure(AdZoneError.E_30401);
    }

    /**
     * Handle the scheme for reward user requests.
     * Example scheme: fm://shouldrewarduser
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleRewardUser(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "shouldrewarduser " + uri.toString());
        // The cast is reached only for the REWARDED type. Other ad types just log the message.
        if (adRequest.getAdType() == AdRequest.AdType.REWARDED) {
            ((RewardedAdRequest) adRequest).rewardUser();
        }
    }

    /**
     * Handle the scheme for load success requests.
     * Example scheme: fm://loadsuccess
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleLoadSuccess(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "onloadsuccess " + uri.toString());
    }

    /**
     * Handle the scheme for load failure requests.
     * Example scheme: fm://loadfailure
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleLoadFailure(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "onloadfailure " + uri.toString());
        adRequest.notifyShowFailure(AdZoneError.E_30503);
    }

    /**
     * Handle the scheme for show success requests.
     * Example scheme: fm://showadsuccess
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleShowSuccess(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional",
                "onshowadsuccess " + uri.toString());
        adRequest.showAdCreative();
    }

    /**
     * Handle the scheme for show failure requests.
     * Example scheme: fm://showadfailure
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleShowFailure(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "onshowadfailure " + uri.toString());
        adRequest.notifyShowFailure(AdZoneError.E_30504);
    }

    /**
     * Handle all other or unknown message requests.
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void handleUnknown(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().warning("Fractional", "Unknown Message: " + uri.toString());
    }
}
