/*
 * Handles the mopub URI scheme: a failload message reports a load failure to the AdRequest, and
 * any other host is only logged as a warning. Each register call creates one instance, shared by
 * both callbacks, and adds them under the mopub scheme.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * The MoPubMessageHandler registers and handles message scheme calls supported by MoPub
 *
 */

class MoPubMessageHandler {
    private AdRequest adRequest;

    private MoPubMessageHandler(AdRequest request) {
        adRequest = request;
    }

    private void handleFallback(Uri uri) {
        if (uri != null)
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fallback Message on : " + uri.toString());
        else
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fallback Message on empty Uri");
    }

    /**
     * Returns false and registers nothing when either argument is null; otherwise the "*" entry
     * catches every host other than failload.
     */
    static boolean register(@NonNull MessageHandler messageHandler,@NonNull AdRequest request) {
        if (messageHandler == null) {
            AdZoneLogger.sharedLogger().info("MoPubMessageHandler",
                    "Failed to register MoPub handler, empty message handler.");
            return false;
        }
        if (request == null) {
            AdZoneLogger.sharedLogger().info("MoPubMessageHandler",
                    "Failed to register MoPub handler, empty ad request.");
            return false;
        }
        final MoPubMessageHandler moPubHandler = new MoPubMessageHandler(request);
        SchemeMessageHandler mopubMessages = new SchemeMessageHandler();
        mopubMessages.addHandler("failload", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri uri) {
                moPubHandler.handleFailLoad(uri);
            }
        });
        mopubMessages.addHandler("*", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri uri) {
                moPubHandler.handleFallback(uri);
            }
        });
        // Add handlers to the message handler
        messageHandler.registerHandler("mopub", mopubMessages);
        return true;
    }

    /**
     * A null URI skips only the log line; the failure with code E_30401 is still reported.
     */
    private void handleFailLoad(Uri uri) {
        if (uri != null)
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fail load " + uri.toString());
        adRequest.notifyLoadFailure(AdZoneError.E_30401);
    }
}
