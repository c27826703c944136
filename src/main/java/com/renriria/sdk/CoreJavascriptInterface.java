/*
 * Holds one request's identifier, ad unit and ad type, fixed at construction, and exposes them to
 * page script as read-only getters.
 */
package com.renriria.sdk;

import android.webkit.JavascriptInterface;

/**
 * Tells the page in an ad's WebView, as window.showRequest, which request it shows.
 */
class CoreJavascriptInterface {
    private final String identifier;
    private final String adUnit;
    private final int adType;

    CoreJavascriptInterface(String identifier, String adUnit, int adType) {
        this.identifier = identifier;
        this.adUnit = adUnit;
        this.adType = adType;
    }

    /**
     * On API 17 and above, a WebView exposes only methods carrying this annotation to JavaScript.
     */
    @JavascriptInterface
    public String getIdentifier() {
        return identifier;
    }

    @JavascriptInterface
    public String getAdUnit() {
        return adUnit;
    }

    /**
     * A JavaScript caller receives this int as a number.
     */
    @JavascriptInterface
    public int getAdType() {
        return adType;
    }
}
