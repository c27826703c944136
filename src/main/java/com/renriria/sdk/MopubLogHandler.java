package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * A class that handles log scheme messages from WebKit and logs on an underlying logger.
 */
class MopubLogHandler {

    private void logUnknown(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().warning("LOG", "Unknown Message: " + uri.toString());
    }

    /* package local */
    static boolean register(final MessageHandler messageHandler) {
        // Returns false and registers nothing when messageHandler is null. Otherwise every
        // log-scheme host handled below is bound to one stateless instance.
        if (messageHandler == null) {
            AdZoneLogger.sharedLogger().info("LOG", "Failed to register MoPub handler, empty message handler.");
            return false;
        }

        final MopubLogHandler instance = new MopubLogHandler();
        final SchemeMessageHandler schemedHandler = new SchemeMessageHandler();

        schemedHandler.addHandler("log", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.logInfo(uri);
            }
        });

        schemedHandler.addHandler("warn", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.logWarning(uri);
            }
        });

        schemedHandler.addHandler("debug", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.logDebug(uri);
            }
        });

        schemedHandler.addHandler("error", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.logError(uri);
            }
        });

        schemedHandler.addHandler("*", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView webView, Uri uri) {
                instance.logUnknown(uri);
            }
        });

        messageHandler.registerHandler("log", schemedHandler);

        return true;
    }

    /**
     * Handle the scheme for error messages.
     * Example scheme: log://error?message=This is an error message
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void logError(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().error("LOG", extractMessage(uri));
    }

    /**
     * Handle the scheme for debug messages.
     * Example scheme: log://debug?message=This is a debug message
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void logDebug(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().debug("LOG", extractMessage(uri));
    }

    /**
     * Handle the scheme for warning messages.
     * Example scheme: log://warn?message=This is a warning message
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void logWarning(@NonNull final Uri uri) {
        AdZoneLogger.sharedLogger().warning("LOG", extractMessage(uri));
    }

    /**
     * Handle the scheme for info messages.
     * Example scheme: log://log?message=This is an info message
     *
     * @param uri The uri containing all packaged key/value pairs.
     */
    private void logInfo(@NonNull final Uri uri) {
        // The log host is written through the logger's log method, not a separate info method.
        AdZoneLogger.sharedLogger().log("LOG", extractMessage(uri));
    }

    /**
     * Returns null for a null uri or one without a message parameter, so the logger can receive a
     * null message.
     */
    private String extractMessage(@NonNull final Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.getQueryParameter("message");
    }
}
