/*
 * Watches the core WebView's page loads, errors and navigations and turns them into
 * AdZoneCoreEvent notifications for one core listener. When a page whose URL contains the boot URL
 * finishes, the client builds the initial JSON data and runs a boot script after a short delay. If
 * that data is null or empty, it reports LOADFAILURE instead. Navigations whose scheme contains
 * "fm" are read as messages from the page: the host names the event, and ad events carry the
 * identifier query parameter. Resource errors on the boot URL or boot loader, and HTTP errors on
 * the manifest URL, are reported as LOADFAILURE with an error code.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CoreWebViewClient extends WebViewClient {
    /**
     * May be null; every notification checks it first, so events are then dropped without error.
     */
    private AdZoneCoreListener coreListener;

    CoreWebViewClient(AdZoneCoreListener listener){
        coreListener = listener;
    }

    /**
     * Returns the identifier query parameter, or null when the URL is null, has no query
     * parameters, or the parameter is empty; a query of identifier=abc gives abc.
     */
    String getIdentifier(Uri url){
        if (url == null || url.getQueryParameterNames().size() == 0){
            return null;
        }
        String identifier = url.getQueryParameter("identifier");
        if (TextUtils.isEmpty(identifier)){
            return null;
        }
        return identifier;
    }

    /**
     * Only a finished page whose full URL string contains the boot URL starts the boot; any other
     * finished page is ignored.
     */
    void handlePageFinished(WebView view, Uri url) {
        if (view == null || url == null){
            return;
        }

        AdZoneLogger.sharedLogger().debug("CoreWebViewClient","fm: handleOnPageFinished , uri = " + url.toString());

        if (!url.toString().contains(AdZoneCoreController.getInstance().buildBootUrl())){
            return;
        }

        // A null or empty object means the boot cannot start, so it is reported as a load failure
        // instead of running the script.
        JSONObject initialData = AdZoneCoreController.buildInitialData(view.getContext());

        if (initialData == null || initialData.length() == 0){
            if (coreListener != null){
                AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: failed to create input json for adzone boot , uri = ");
                coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            }
            return;
        }
        // The JSON text becomes the argument of window.fm.boot. It is posted through
        // executeJavaScriptWithDelay rather than being evaluated at once.
        String script = String.format("window.fm.boot(%s)", initialData.toString());
        FMSDKUtils.executeJavaScriptWithDelay(script, view, "CoreWebViewClient");
    }

    /**
     * Returns true when the URL was consumed as a core message, so the WebView does not navigate
     * to it. Returns false to let loading go on.
     */
    boolean handleUrl(WebView webView ,Uri url) {
        if (webView == null || url == null){
            return false;
        }
        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: didHandleURL  " + url.toString() + " : Scheme " + url.getScheme());

        // The check uses contains, not equals, so any scheme with "fm" inside it is accepted.
        if (!url.getScheme().contains("fm")){
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: Unknown scheme for AdZone Core handler" + url.getScheme());
            return false;
        }

        // The host is lower-cased first, so LoadSuccess and loadsuccess both match.
        switch(url.getHost().toLowerCase()){
            case "loadsuccess":
                AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load succcess");
                if (coreListener != null) {
                    coreListener.onCoreEvent(AdZoneCoreEvent.LOADSUCCESS, null);
                }
                break;
            case "loadfailure":
                AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load failure");
                if (coreListener != null) {
                    coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
                }
                break;
            case "loadadsuccess":
                AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load ad succcess");
                String identifier = getIdentifier(url);
                // The identifier is put in the map even when it is null, so the listener always
                // receives an identifier key.
                Map<String,Object>dataObject = new HashMap<>();
                dataObject.put("identifier", identifier);
                if (coreListener != null) {
                    coreListener.onCoreEvent(AdZoneCoreEvent.LOADADSUCCESS, dataObject);
                }
                break;
            case "loadadfailure":
                AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load ad failure");
                // Reuses the variables declared in the case above, since all switch cases share
                // one scope.
                identifier = getIdentifier(url);
                dataObject = new HashMap<>();
                dataObject.put("identifier", identifier);
                if (coreListener != null) {
                    coreListener.onCoreEvent(AdZoneCoreEvent.LOADADFAILURE, dataObject);
                }
                break;
            // Unknown hosts return false, so the WebView goes on to load the URL itself.
            default:
                AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: AdZone Core encountered unexpected notification " + url.toString());
                return false;
        }

        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A null view or URL is reported as a failed load rather than ignored.
        if (view == null || url == null){
            if (coreListener != null){
                coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            }
            return;
        }

        Uri uri = Uri.parse(url);

        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "Finished loading page " + uri);

        handlePageFinished(view, uri);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, final WebResourceRequest request, WebResourceError error){
        super.onReceivedError(view, request, error);

        if (error != null){
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedError for error: " + error.getDescription().toString());
        }

        if (request == null || request.getUrl() == null){
            return;
        }

        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedError for request " + request.getUrl() + " : " + request.getMethod() + " : " + request.isForMainFrame());

        if (request.getUrl().toString().contains(AdZoneCoreController.getInstance().buildBootUrl()) || request.getUrl().toString().contains(AdZoneConfigurations.BOOT_LOADER)){
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", AdZoneError.E_30105);
            if (coreListener != null){
                coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, errorMap);
            }
        }
    }

    /**
     * Failure on receiving an HTTP error for the manifest url. Reported to the core listener as a load failure.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, final WebResourceRequest webResourceRequest, final WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, webResourceRequest, errorResponse);

        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedHttpError ");

        if (errorResponse != null) {
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedHttpError for error: " + (errorResponse).getReasonPhrase().toString());
        }

        if (webResourceRequest == null || webResourceRequest.getUrl() == null) {
            return;
        }

        // The match is exact apart from case, unlike the contains checks used for the boot URL in
        // onReceivedError.
        final String manifestUrl = AdZoneConfigurations.sharedConfigurations().getManifestUrl();

        if (manifestUrl.equalsIgnoreCase(webResourceRequest.getUrl().toString())){
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedHttpError for request " + webResourceRequest.getUrl() + " : " + webResourceRequest.getMethod() + " : " + webResourceRequest.isForMainFrame());
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", AdZoneError.E_30106);
            if (coreListener != null){
                coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, errorMap);
            }
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads turn the URL into a Uri and delegate to handleUrl,
     * so their return values mean the same thing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null) {
            return false;
        }

        Uri url = request.getUrl();

        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "URL Loading B: for request " + request.getUrl() + " : " + request.getMethod() + " : MainFrame: " +
                request.isForMainFrame() + " : Gesture: " + request.hasGesture());

        return handleUrl(view, url);
    }

    /**
     * A null string is left to the WebView to load, without logging.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null){
            return false;
        }

        Uri uri = Uri.parse(url);

        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "URL Loading A: " + url);

        return handleUrl(view, uri);
    }
}
