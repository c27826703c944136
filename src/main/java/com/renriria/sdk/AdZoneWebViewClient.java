/*
 * Sends page navigations and load events of an ad WebView to a MessageHandler built around one
 * AdRequest. Both shouldOverrideUrlLoading variants offer the URL to the handler first and fall
 * back to the default otherwise. When a page finishes, except for the page at the clearURLPath
 * resource string, a PageLoadNotifier is posted to run 100 ms later and tell the handler's
 * callbacks. A load error on the core boot URL or the boot loader reports show failure E_30504 to
 * the handler's request.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * AdZoneWebViewClient class is used to notify listeners on WebPage Load and Process/notify
 * the callbacks supplied.
 *
 */
class AdZoneWebViewClient extends WebViewClient {

    /**
     * Lollipop and later pass a request object. If dispatch claims the URL, true is returned and
     * WebView does not load it.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();

        AdZoneLogger.sharedLogger().debug(TAG,
                "URL Loading B: "
                        + "for request " + request.getUrl()
                        + " : " + request.getMethod()
                        + " : MainFrame: "+ request.isForMainFrame()
                        + " : Gesture: " + request.hasGesture());

        return messageHandler.dispatch(view, uri) || super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Older variant taking a plain string, parsed to a Uri and handled the same way.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri uri = Uri.parse(url);

        AdZoneLogger.sharedLogger().debug(TAG, "URL Loading A: " + url);

        return messageHandler.dispatch(view, uri) || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AdZoneLogger.sharedLogger().debug(TAG,"Page Started - " + url);
    }


    @Override
    @TargetApi(value = Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only logs when the request or its URL is null.
        super.onReceivedError(view, request, error);


        if(error != null){
            AdZoneLogger.sharedLogger().debug(TAG,"URL onReceivedError for error: " + error.getDescription().toString());
        }

        if(request == null || request.getUrl() == null) {
            return;
        }

        AdZoneLogger.sharedLogger().debug(TAG,
                "onReceivedError for request " + request.getUrl()
                        + " : " + request.getMethod()
                        + " : " + request.isForMainFrame());

        // Matching uses substrings: a failing URL that contains the current boot URL, including
        // this session's uuid, or the BOOT_LOADER value reports E_30504. This happens only when
        // the handler holds a request.
        if((request.getUrl().toString().contains(AdZoneCoreController.getInstance().buildBootUrl()) || request.getUrl().toString().contains(AdZoneConfigurations.BOOT_LOADER)) && messageHandler.adRequest != null){
            messageHandler.adRequest.notifyShowFailure(AdZoneError.E_30504);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        Uri uri = Uri.parse(url);

        AdZoneLogger.sharedLogger().debug(TAG,
                "Page Loaded - "+ uri);

        // The page at the clearURLPath resource string, compared exactly, notifies nothing.
        if(uri.toString().equals( view.getResources().getString(R.string.clearURLPath) ) ) {
            return;
        }

        notifyMessageHandlers(view, uri);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void notifyMessageHandlers(WebView webView, Uri uri){

        AdZoneLogger.sharedLogger().debug(TAG,"Notify message handlers "+ uri);
        try {
            // new Handler() binds to the calling thread's looper, and a thread without one throws,
            // which the catch below logs. postDelayed returns false if that looper is quitting.
            Handler delayHandler = new Handler();
            if (!delayHandler.postDelayed(new PageLoadNotifier(messageHandler, webView, uri), 100)) {
                AdZoneLogger.sharedLogger().error(TAG, "Failed to notify message handlers ");
            }
        } catch (Exception runTimeEx) {
            AdZoneLogger.sharedLogger().error(TAG, "Failed to create notifier on page load " + runTimeEx.getMessage());
        }
    }

    /**
     * One handler per client, built in the constructor around its request.
     */
    final private MessageHandler messageHandler;

    public AdZoneWebViewClient(AdRequest request){
        this.messageHandler = new MessageHandler(request);
    }

    private static final String TAG = "AdZoneWebViewClient";

    /**
     * Holds the view and handler only weakly, so a pending notification never keeps them alive.
     * If either is gone when it runs, nothing is notified. The URI is held strongly, as nothing
     * else keeps it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static final class PageLoadNotifier implements Runnable{

        private final WeakReference<MessageHandler> handlerRef;
        private final WeakReference<WebView> viewRef;
        private final Uri uri;

        protected PageLoadNotifier(MessageHandler handler, WebView view, Uri uri){
            handlerRef = new WeakReference<>(handler);
            viewRef = new WeakReference<>(view);
            this.uri = uri;
        }

        @Override
        public void run(){
            // Exceptions from notifyCallbacks are caught and logged here, so they do not leave the
            // posted Runnable.
            try {
                MessageHandler handler = handlerRef.get();
                WebView view =  viewRef.get();

                AdZoneLogger.sharedLogger().debug(TAG,"Validate message handler for Page loaded notification "+ uri);

                if(view != null && handler != null ){
                    AdZoneLogger.sharedLogger().debug(TAG,"Notify message handlers about Page load "+ uri);
                    handler.notifyCallbacks(view, uri);
                }else{
                    AdZoneLogger.sharedLogger().warning(TAG, "Cannot notify message handlers on destroyed object");
                }

            }catch (Exception ex){
                AdZoneLogger.sharedLogger().error(TAG, "Failed to notify creative about Page load " + ex.getMessage());
            }
        }
    }
}
