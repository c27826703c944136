/*
 * Routes URIs raised by an ad's WebView to handlers grouped by scheme, and reports load success
 * for inline ads. The constructor hands itself to five registration helpers, which store one
 * SchemeMessageHandler per scheme through registerHandler. dispatch looks up the lowercased
 * scheme, then the URI host inside that handler, and falls back to its "*" entry; a scheme with no
 * handler is opened through the AdRequest instead. notifyCallbacks is a separate path that runs
 * every added callback in order.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Class to manage message handlers.
 */
class MessageHandler {
    final AdRequest adRequest;
    private Map<String, SchemeMessageHandler> handlersByScheme;
    private List<PairCallback<WebView, Uri>> callbacks;
    private boolean fullScreen = false;

    /**
     * A null request throws at once, before any handler registers. fullScreen must be set before
     * the helpers run, because the MRAID helper reads isFullScreen to build its bridge.
     */
    MessageHandler(@NonNull AdRequest request) {
        if (request == null)
            throw new IllegalArgumentException("Empty AdRequest");
        adRequest = request;
        handlersByScheme = new HashMap<>();
        callbacks = new ArrayList<>();
        fullScreen = adRequest.getAdType() == AdRequest.AdType.INTERSTITIAL ||
                adRequest.getAdType() == AdRequest.AdType.REWARDED;
        //Register all the handlers
        MopubLogHandler.register(this);
        FractionalMessageHandler.register(this, adRequest);
        MoPubMessageHandler.register(this, adRequest);
        MraidMessageHandler.register(this, adRequest);
        VastMessageHandler.register(this, adRequest);
    }

    void addCallback(PairCallback<WebView, Uri> callback) {
        callbacks.add(callback);
    }

    void registerHandler(String scheme, SchemeMessageHandler messageHandler) {
        // A later registration for the same scheme replaces the earlier one. Keys should be
        // lowercase, since dispatch lowercases the scheme before the lookup.
        handlersByScheme.put(scheme, messageHandler);
    }

    boolean isFullScreen() {
        return fullScreen;
    }

    boolean openUri(Uri uri) {
        return (adRequest != null && adRequest.openUriFromAd(uri));
    }

    boolean dispatch(WebView view, Uri uri) {
        if (uri == null)
            return false;
        try {
            SchemeMessageHandler handler = handlersByScheme.get(uri.getScheme().toLowerCase());
            if (handler == null) {
                AdZoneLogger.sharedLogger().debug("MessageHandler", "Handler for scheme "
                        + uri.getScheme() + " is empty ");
                // No handler for this scheme, open the uri from the ad
                return openUri(uri);
            } else {
                PairCallback<WebView, Uri> messageCall = handler.getHandler(uri.getHost());
                if (messageCall == null) {
                    AdZoneLogger.sharedLogger().debug("MessageHandler", "Handler for call "
                            + uri.getHost() + " is empty ");
                    messageCall = handler.getHandler("*");
                    if (messageCall == null)
                        return false;
                }
                messageCall.accept(view, uri);
                return true;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MessageHandler", AdZoneError.E_30501 +
                    " Failed to handle message " + e.getMessage());
        }
        return false;
    }

    void notifyCallbacks(WebView view, Uri uri) {
        for (PairCallback<WebView, Uri> callback : callbacks) {
            callback.accept(view, uri);
        }
        if (adRequest != null &&  !adRequest.isFullScreen() &&
                adRequest.getAdRequestState() == AdRequest.AdZoneAdRequestState.LOADING) {
            AdZoneLogger.sharedLogger().debug("MessageHandler", "Notify success for expandables");
            // Non full screen ads still loading are marked ready and reported as loaded here.
            adRequest.changeState(AdRequest.AdZoneAdRequestState.READYTOSHOW);
            adRequest.notifyLoadSuccess();
        }
    }
}
