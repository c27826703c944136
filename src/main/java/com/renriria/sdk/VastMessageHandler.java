package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Handles the vast scheme: a page that sends a vast:// message plays a video ad, so the request is
 * marked as one, which holds its close button back like a rewarded ad's.
 */
class VastMessageHandler {

    static boolean register(MessageHandler messageHandler, final AdRequest request) {
        if (messageHandler == null || request == null) {
            AdZoneLogger.sharedLogger().info("VastMessageHandler",
                    "Failed to register VAST handler, empty message handler or ad request.");
            return false;
        }
        SchemeMessageHandler vastMessages = new SchemeMessageHandler();
        vastMessages.addHandler("*", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri uri) {
                AdZoneLogger.sharedLogger().debug("VastMessageHandler", "Video ad message " + uri);
                request.setVideoAd();
            }
        });
        messageHandler.registerHandler("vast", vastMessages);
        return true;
    }
}
