package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers of one url scheme, by message (the url's host). Names match without regard to case,
 * so mraid://useCustomClose reaches the "usecustomclose" handler.
 */
class SchemeMessageHandler {
    private final Map<String, PairCallback<WebView, Uri>> handlers = new HashMap<>();

    void addHandler(String message, PairCallback<WebView, Uri> handler) {
        handlers.put(message.toLowerCase(), handler);
    }

    /**
     * Returns null for a null or unknown message; the caller then falls back to "*".
     */
    PairCallback<WebView, Uri> getHandler(String message) {
        return message == null ? null : handlers.get(message.toLowerCase());
    }
}
