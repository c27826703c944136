/*
 * Pushes SDK-side state into an MRAID container inside a WebView by building JavaScript statements
 * and evaluating them through executeJs. That call returns false only when the WebView is absent,
 * so every boolean result mostly reports whether a WebView exists. Multi-step updates are chained
 * with && so that later scripts are skipped after a false. The state and visibility passed in are
 * also kept in fields.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * MRAID Bridge is responsible for executing updates for the container and the SDK.
 */
class MraidBridge {

    private final WebView webView;
    private String state;
    private boolean visible;
    private boolean enabled;

    MraidBridge(final WebView webView, final boolean enabled) {
        this.webView = webView;
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean emitSizeChange(final int w, final int h) {
        return executeJs("window.mraid.emit('sizeChange', " + w + "," + h + ");");
    }

    boolean updateLayout(final int x,
                         final int y,
                         final int w,
                         final int h) {
        // Short-circuit chain: the WebView is fixed at construction, so either all four scripts
        // are queued in this order or none are.
        return emitSizeChange(w, h)
                && emitMaxSizeChange(w, h)
                && setCurrentPosition(x, y, w, h)
                && emitSizeChanged(w, h);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean executeJs(final String js) {
        if (webView == null) {
            AdZoneLogger.sharedLogger().error("MRAIDBRIDGE", AdZoneError.E_30604.toString() + " Failed to execute as webkit is empty.");
            return false;
        }

        AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Executing " + js);
        // evaluateJavascript needs API 19 or later, hence the KITKAT target. It runs
        // asynchronously, so true means only that the script was queued. The callback receives the
        // script's result as a JSON string and only logs it.
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                AdZoneLogger.sharedLogger().info("MRAIDBRIDGE", "Java script Response: " + s);
            }
        });
        return true;
    }

    boolean fireError(final String message, final String action) {
        // JSONObject.quote escapes and double-quotes each argument so it stays a valid JS string
        // literal; for example, say "hi" becomes "say \"hi\"".
        return executeJs("window.mraid.emit('error', " + JSONObject.quote(message) + ", " + JSONObject.quote(action) + ");");
    }

    boolean setViewable(final boolean visible) {
        if (webView != null) {
            this.visible = visible;
        }
        AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "visibility is set to " + visible);
        // The flag is set before the event fires. A Java boolean concatenates to the JS literals
        // true or false.
        return executeJs("window.mraid._viewable=" + visible + ";") && executeJs("window.mraid.emit('viewableChange', " + visible + ");");
    }

    boolean emitMaxSizeChange(final int w, final int h) {
        return executeJs("window.mraid.emit('maxSizeChange', " + w + "," + h + ");");
    }

    boolean setCurrentPosition(final int x,
                               final int y,
                               final int w,
                               final int h) {
        return executeJs("window.mraid._currentPosition.x =" + x + ";" +
                "window.mraid._currentPosition.y=" + y + ";" +
                "window.mraid._currentPosition.width=" + w + ";" +
                "window.mraid._currentPosition.height =" + h + ";");
    }

    boolean setState(final String state) {
        // A null or empty state is rejected before the field is touched, and no script runs.
        if (TextUtils.isEmpty(state)) {
            return false;
        }

        this.state = state;

        // Lower-cased for the container; for example, ViewState.EXPANDED's label "Expanded" is
        // sent as 'expanded'.
        return executeJs("window.mraid._stateMachine._state='" + state.toLowerCase() + "';") &&
                executeJs("window.mraid.emit('stateChange', '" + state.toLowerCase() + "');");
    }

    boolean emitSizeChanged(final int w, final int h) {
        return executeJs("window.mraid.emit('sizeChange', " + w + "," + h + ");");
    }

    boolean setDefaultPosition(final int x,
                               final int y,
                               final int w,
                               final int h) {
        // Same shape as setCurrentPosition, but it writes _defaultPosition.
        return executeJs("window.mraid._defaultPosition.x =" + x + ";" +
                "window.mraid._defaultPosition.y=" + y + ";" +
                "window.mraid._defaultPosition.width=" + w + ";" +
                "window.mraid._defaultPosition.height =" + h + ";");
    }
}
