/*
 * Runs one ad request whose creative loads and displays in a WebView, moving it through the states
 * DEFAULT, LOADING, READYTOSHOW, SHOWN or FAILED and reporting each outcome to an
 * AdRequestListener. The constructor checks the API level and arguments, gives the request a
 * random UUID, registers it with AdZone and creates a close button. requestAd hands loading to
 * AdZoneHelper; attachAdView then configures the WebView, adds the "showRequest" JavaScript
 * interface and loads the boot URL. Broadcasts for configuration change, screen off and user
 * present are turned into size, viewability and focus updates for an MRAID handler kept as a view
 * tag. Both failure paths finish with clear, which releases the view, receiver, executor and
 * listeners.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class AdRequest implements SDKBroadcastReceiver.BroadcastListener {
    /**
     * Joins the request UUID and the ad unit in getIdentifier, giving for unit "home" an
     * identifier of the form "<uuid>_home".
     */
    public static final String UUID_SPLIT_CHAR = "_";
    protected final String adUnitID;
    protected WeakReference<Context> mContext;
    protected AdRequestListener adRequestListener;
    protected VideoRequestListener videoRequestListener;
    /**
     * Starts at DEFAULT; requestAd only acts from DEFAULT and canShowAd only accepts READYTOSHOW.
     */
    protected AdZoneAdRequestState adRequestState = AdZoneAdRequestState.DEFAULT;
    protected AdType adType = AdType.BANNER;
    protected long timeToDisplayAd = 0;
    /**
     * Holds the start timestamp set by requestAd until notifyLoadSuccess overwrites it with the
     * elapsed milliseconds.
     */
    protected long timeToNotifyOnAdLoaded = 0;
    protected long timeToLoadCreativeIntoWebview = 0;
    protected WebView adView;
    protected ImageView closeImageButton;
    protected String adZoneAdResponse;
    /**
     * Set by allowClose and cleared by disableClose and clear; while true, a hidden close button
     * stays VISIBLE at alpha 0 instead of INVISIBLE.
     */
    private boolean closeAllowed = false;
    /**
     * Set on the first ACTION_DOWN and consumed by openUriFromAd, so each opened link needs its
     * own touch.
     */
    private boolean touchDetected = false;
    private SDKBroadcastReceiver configReceiver;
    private UUID requestId;
    /**
     * Compared with the display rotation on each configuration change; it starts at 0.
     */
    private int lastOrientation;
    /**
     * Single-thread scheduler created in initForOrientation and shut down and nulled in clear; the
     * future and task below belong to the one pending orientation notification.
     */
    private ScheduledExecutorService orientationExecutor;
    private ScheduledFuture<?> orientationTaskFuture;
    private OrientationTask orientationTask;
    private boolean videoAd = false;

    /**
     * Constructor for AdRequest
     *
     * @param context         - Context for the Ad request.
     * @param adUnit          - Unique Ad Unit for the Ad request.
     * @param requestListener - Listener for the ad request state changes.
     */
    AdRequest(Context context, String adUnit, AdRequestListener requestListener) {
        adUnitID = adUnit;

        // Below KitKat the request logs E_30404 and throws UnsupportedOperationException, so no
        // request object is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AdZoneLogger.sharedLogger().debug("AdRequest", "Failed to load ad with error: " + AdZoneError.E_30404.toString());
            throw new UnsupportedOperationException();
        }

        if (context == null) {
            throw new IllegalArgumentException("Cannot build ad request for an empty Context");
        }
        if (TextUtils.isEmpty(adUnit)) {
            throw new IllegalArgumentException("Cannot build ad request for an empty Ad Unit");
        }
        // The Context is held weakly; attachAdView swaps in the WebView's own context and clear
        // sets the reference itself to null.
        mContext = new WeakReference<>(context);
        adRequestListener = requestListener;
        requestId = UUID.randomUUID();

        // Failure paths later call AdZone.unregisterRequest to undo this registration.
        AdZone.registerRequest(this);

        // Must run after mContext is set, because the button is created from that context.
        initCloseButton();
    }

    public abstract boolean Show();

    private void handleTouchEvent(MotionEvent event) {
        if (event == null) {
            return;
        }
        // Only a press that starts while no touch is recorded marks it; moves and releases never
        // set the flag.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !touchDetected) {
            markTouchDetected();
        }
    }

    private void setupTouchListener() {
        if (adView == null) {
            return;
        }
        try {
            adView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    handleTouchEvent(event);
                    // Returning false leaves the event unconsumed, so the WebView still handles
                    // the touch for the creative.
                    return false;
                }
            });
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to setup a touch listener for Adview ");
        }
    }

    /**
     * Shares the object lock with hasDetectedTouch and resetAdViewTouch so the flag is read and
     * written consistently.
     */
    private synchronized void markTouchDetected() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Touch detected on Adview");
        touchDetected = true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    void notifyFmWindowLoad() {
        // Script is run on adView through the FMSDKUtils helper, tagged "AdRequest" for its
        // logging.
        FMSDKUtils.executeJavaScriptOnWebview("window.fm.load();", adView, "AdRequest");
    }

    /**
     * Turns off file and content access for the page; it is called last in initWebViewSettings, so
     * these values win over earlier settings.
     */
    private void configureWebSettings(WebSettings baseWebSettings) {
        baseWebSettings.setAllowFileAccess(false);
        baseWebSettings.setAllowContentAccess(false);
        baseWebSettings.setAllowFileAccessFromFileURLs(false);
        baseWebSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    void attachAdView(@NonNull WebView webview) {
        // A null view reports E_30501 through notifyLoadFailure, which also clears and unregisters
        // the request.
        if (webview == null) {
            notifyLoadFailure(AdZoneError.E_30501);
            return;
        }
        adView = webview;
        // From here on the receiver registration and the close button use the WebView's context.
        mContext = new WeakReference<>(adView.getContext());
        // Order matters: the view is configured and the receiver and executor exist before the
        // boot URL loads at the end.
        setupWebView();
        initForOrientation();
        // WebView timers are process-wide, so this undoes any earlier pauseTimers from
        // stripWebView.
        adView.resumeTimers();
        // The creative sees this object as "showRequest"; it gets the identifier, ad unit and the
        // AdType ordinal, so reordering AdType changes the number passed.
        adView.addJavascriptInterface(new CoreJavascriptInterface(getIdentifier(), adUnitID, adType.ordinal()), "showRequest");
        adView.loadUrl(AdZoneCoreController.getInstance().buildBootUrl());
    }

    void setCloseButtonVisible(boolean visible) {
        if (closeImageButton == null) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to enable empty close button");
            return;
        }

        // Visible means VISIBLE and fully opaque; hidden always means alpha 0.
        if (visible) {
            closeImageButton.setVisibility(View.VISIBLE);
            closeImageButton.setAlpha(1f);
        } else {// invisible
            if (isCloseAllowed()) { // close is allowed, so the transparent button stays in the layout
                closeImageButton.setVisibility(View.VISIBLE);
            } else {
                closeImageButton.setVisibility(View.INVISIBLE);
            }
            closeImageButton.setAlpha(0f);
        }
    }

    boolean canShowAd() {
        // Only READYTOSHOW returns true; every other state logs why and falls through to false.
        switch (adRequestState) {
            case READYTOSHOW:
                return true;
            case DEFAULT:
            case LOADING:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show before ad request has finished loading. Please wait for the AdRequestListener.OnLoaded to fire before calling Show.");
                break;
            case FAILED:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show ad request that has already failed. Please create another ad request.");
                break;
            case SHOWN:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show ad request that has been shown. Show should only be called once per ad request.");
                break;
            default:
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show when ad is in incorrect state.");
                break;
        }
        return false;
    }

    long getTimeToDisplayAd() {
        return timeToDisplayAd;
    }

    protected abstract void renderAd();

    protected synchronized void changeState(AdZoneAdRequestState newState) {
        adRequestState = newState;
    }

    /**
     * Each cleanup step sits in one try, so an exception skips the remaining steps there, but the
     * fields below are nulled in every case.
     */
    void clear() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Clearing Request");
        try {

            // The receiver is unregistered before mContext is nulled, since unregistering needs
            // the context.
            stripWebView(true);
            unregisterConfigReceiver();
            cancelOrientationTask();
            // shutdownNow interrupts a running task; with the executor null, a later
            // scheduleOrientationTask schedules nothing.
            if (orientationExecutor != null) {
                orientationExecutor.shutdownNow();
                orientationExecutor = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30700 + " Errors while clearing Ad resources. " + e.getMessage());
        }

        // Afterwards most methods see a null adView and return early.
        adView = null;
        mContext = null;
        adRequestListener = null;
        adZoneAdResponse = null;
        closeImageButton = null;
        videoRequestListener = null;
        closeAllowed = false;
    }

    protected void disableClose() {
        closeAllowed = false;
    }

    void initCloseButton() {
        try {
            // An existing button is only detached from its parent so it can be added to a new
            // layout.
            if (closeImageButton != null) {
                if (closeImageButton.getParent() != null) {
                    ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
                }
            } else {
                // If the context has been collected, get() is null and the exception is caught and
                // logged with E_30501.
                closeImageButton = new ImageView(mContext.get());

                closeImageButton.setBackground(mContext.get().getResources().getDrawable(R.drawable.close_button));
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30501 + " Failed to initialize close button " + e.toString());
        }
    }

    boolean isCloseAllowed() {
        return closeAllowed;
    }

    /**
     * Returns false when any step of the client setup threw.
     */
    boolean setupWebView() {
        return setupWebViewClients();
    }

    private boolean setupWebViewClients() {
        try {
            setupTouchListener();
            initWebViewSettings();

            // Creative console messages are forwarded to the SDK debug log.
            adView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage message) {
                    AdZoneLogger.sharedLogger().debug("AdRequest", "Log from creative, " + message.message());
                    return super.onConsoleMessage(message);
                }
            });
            // The WebView client gets this request so its callbacks can reach it.
            adView.setWebViewClient(new AdZoneWebViewClient(this));
            return true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30502 + " Ad request in invalid state to show ad.");
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initWebViewSettings() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Initializing webview settings...");
        WebSettings webSettings = adView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.OFF);

        // The TargetApi annotation covers the mixed content call, and this runtime check keeps it
        // off older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setBlockNetworkLoads(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Cached content is used when present, even if expired, and the network only otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        configureWebSettings(webSettings);

        // Remote debugging is a static, process-wide switch, turned on here only for debuggable
        // builds.
        if ((adView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // A transparent background lets the host layout show through where the creative draws
        // nothing.
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setVerticalScrollBarEnabled(false);
        adView.setHorizontalScrollBarEnabled(false);
    }

    private boolean registerConfigReceiver() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Registering config change receiver .. ");
        // An existing receiver is unregistered before being replaced, so it is not left
        // registered.
        if (configReceiver == null) {
            configReceiver = new SDKBroadcastReceiver(this);
        } else {
            unregisterConfigReceiver();
            configReceiver = new SDKBroadcastReceiver(this);
        }

        // With the context gone, the new receiver exists but is not registered, and false is
        // returned.
        if (mContext.get() == null) {
            return false;
        }
        // One receiver is registered with three separate filters so it gets all three actions in
        // onReceive.
        mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        return true;
    }

    private boolean unregisterConfigReceiver() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Unregistering config change receiver .. ");
        // Returns false when nothing is registered or the context is gone; only a successful
        // unregister nulls the field.
        if (configReceiver == null) {
            return false;
        }

        try {
            if (mContext.get() == null) {
                return false;
            }

            mContext.get().unregisterReceiver(configReceiver);
            configReceiver = null;
            return true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to unregister ConfigChangeReceiver " + e.getLocalizedMessage());
            return false;
        }
    }

    private synchronized void scheduleOrientationTask() {
        // Cancelling first debounces: a burst of configuration changes yields one notification,
        // 175 ms after the last.
        cancelOrientationTask();

        orientationTask = new OrientationTask();
        // If the executor was never created or has been cleared, the task is built but never runs.
        if (orientationExecutor != null) {
            orientationTaskFuture = orientationExecutor.schedule(orientationTask, 175, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelOrientationTask() {
        try {
            if (orientationTaskFuture != null) {
                // cancel(true) also interrupts the task if it is running.
                orientationTaskFuture.cancel(true);
            }
            if (orientationTask != null) {
                orientationTask = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30700 + " Failed to stop orientation task, " + e.getMessage());
        }
    }

    public synchronized AdZoneAdRequestState getAdRequestState() {
        return adRequestState;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public View getAdView() {
        return adView;
    }

    /**
     * Combines the random request UUID with the ad unit, so two requests for one unit still
     * differ.
     */
    public String getIdentifier() {
        return requestId.toString() + UUID_SPLIT_CHAR + adUnitID;
    }

    public VideoRequestListener getVideoRequestListener() {
        return videoRequestListener;
    }

    ImageView getCloseImageButton() {
        return closeImageButton;
    }

    protected synchronized boolean hasDetectedTouch() {
        return touchDetected;
    }

    /**
     * Detaches the button from its layout and hides it; the object is kept for reuse.
     */
    void hideCloseButton() {
        if (closeImageButton != null) {
            if (closeImageButton.getParent() != null) {
                ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
            }

            closeImageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only runs with a WebView attached.
     */
    protected void initForOrientation() {
        if (adView != null) {
            registerConfigReceiver();
            orientationExecutor = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * INTERSTITIAL and REWARDED are full screen; every other AdType is not.
     */
    public boolean isFullScreen() {
        return adType.equals(AdType.INTERSTITIAL) || adType.equals(AdType.REWARDED);
    }

    public boolean isReadyToShow() {
        return adRequestState == AdZoneAdRequestState.READYTOSHOW;
    }

    public boolean isVideoAd() {
        return videoAd;
    }

    /**
     * Marks this request as a video ad.
     */
    void setVideoAd() {
        videoAd = true;
    }

    // allow the ad to be closed
    synchronized boolean allowClose() {
        // The flag is set before the view is touched, so it stays true even when the code below
        // fails.
        closeAllowed = true;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Allow ad to close");
        try {
            Object mraidMsgHandler = adView.getTag(R.id.FM_MRAIDHandler);
            // With MRAID custom close enabled the button is hidden, yet as closeAllowed is now
            // true it stays VISIBLE at alpha 0 and still takes taps.
            if (mraidMsgHandler != null && mraidMsgHandler instanceof MraidMessageHandler) {
                setCloseButtonVisible(!((MraidMessageHandler) mraidMsgHandler).isCustomCloseEnabled());
            } else {
                setCloseButtonVisible(true);
            }

            return true;
        } catch (Exception e) {
            // A null adView throws into this branch and false is returned.
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30502 + " Ad view not available to allow close button " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs 500 ms after a successful show, posted from notifyShowSuccess.
     */
    void notifyMraidBridge() {
        AdZoneLogger.sharedLogger().debug("AdRequest", " notifyMRAIDBridge MRAID Calls");
        if (adView == null) {
            AdZoneLogger.sharedLogger().debug("AdRequest", " adView is Closed");
            return;
        }
        // The MRAID handler lives in the view tag R.id.FM_MRAIDHandler; the instanceof check also
        // skips a null tag.
        Object mraidMsgHandler = adView.getTag(R.id.FM_MRAIDHandler);
        if (mraidMsgHandler != null && mraidMsgHandler instanceof MraidMessageHandler) {
            ((MraidMessageHandler) mraidMsgHandler).onShowSuccess(adView);
        }
    }

    protected void notifyLoadFailure(AdZoneError errorCode) {
        // The listener is called before clear, because clear nulls it.
        changeState(AdZoneAdRequestState.FAILED);

        if (adRequestListener != null) {
            adRequestListener.OnFailed(this, errorCode);
        }

        clear();
        AdZone.unregisterRequest(this);
    }

    protected void notifyLoadSuccess() {
        // For example, requestAd at 1000 ms and success at 1350 ms leaves 350.
        timeToNotifyOnAdLoaded = System.currentTimeMillis() - timeToNotifyOnAdLoaded;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Metrics: time to notify OnLoaded callback " + timeToNotifyOnAdLoaded + " milliseconds.");
        if (adRequestListener != null) {
            adRequestListener.OnLoaded(this);
        }
        AdZoneLogger.sharedLogger().debug("AdRequest", "notifyLoadSuccess end." );
    }

    protected void notifyShowFailure(AdZoneError errorCode) {
        // Same order as notifyLoadFailure: state, listener, cleanup, unregister.
        changeState(AdZoneAdRequestState.FAILED);

        if (adRequestListener != null) {
            adRequestListener.OnShowFailed(this, errorCode);
        }

        clear();
        AdZone.unregisterRequest(this);
    }

    protected void notifyShowSuccess() {
        // Track time to display ad metrics
        timeToDisplayAd = System.currentTimeMillis() - timeToDisplayAd;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Metrics: time to notify OnShown callback " + timeToDisplayAd + " milliseconds.");

        // With no view the method returns here, so neither the MRAID bridge nor OnShown is
        // notified.
        if (adView == null) return;

        // Notify the MRAID bridge after a short delay
        try {
            AdZoneLogger.sharedLogger().debug("AdRequest", " notifyMRAIDBridge after a delay." );
            // Handler binds to the calling thread's Looper; on a thread without one the
            // constructor throws, the error is logged and OnShown still fires.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyMraidBridge();
                }
            }, 500);

        } catch (Exception e) {
            Log.d("AdRequest", "Failed to create notifier on page load " + e.getMessage());
        }

        if (adRequestListener != null) {
            adRequestListener.OnShown(this);
        }
    }


    /**
     * Tells the creative through JavaScript and then the MRAID handler; nothing happens without a
     * view.
     */
    protected void notifyWindowFocusChange(boolean hasFocus) {
        if (adView != null) {
            try {
                if (hasFocus) {
                    FMSDKUtils.executeJavaScriptOnWebview("window.fm.nativeDidBecomeActive();", adView, "AdRequest");
                } else {
                    FMSDKUtils.executeJavaScriptOnWebview("window.fm.nativeWillMoveToBackground();", adView, "AdRequest");
                }

                Object mraidMsgHandler = adView.getTag(R.id.FM_MRAIDHandler);
                if (mraidMsgHandler != null && mraidMsgHandler instanceof MraidMessageHandler) {
                    ((MraidMessageHandler) mraidMsgHandler).onFocusChanged(hasFocus);
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "mraid: failed to set visiblity flag " + e.getMessage());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After clear the context reference is null, so late broadcasts are ignored.
        if (mContext == null) return;

        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            try {
                int currentOrientation
                        = ((WindowManager) mContext.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (currentOrientation != lastOrientation) {
                    AdZoneLogger.sharedLogger().debug("AdRequest", "Device Orientation changed from " + lastOrientation + " to " + currentOrientation);
                    lastOrientation = currentOrientation;
                }

                // Scheduled on every configuration change, even when the rotation value is
                // unchanged.
                scheduleOrientationTask();
            } catch (Exception ex) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Encountered errors on configuration change, " + ex.getMessage());

                // On error the creative is told at once instead of after the delay.
                notifyOrientationChanged();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // Screen off makes the ad not viewable and sends it to the background; user present
            // restores both.
            setVisibility(false);
            notifyWindowFocusChange(false);
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            setVisibility(true);
            notifyWindowFocusChange(true);
        }
    }

    /**
     * Open an intent with a given uri
     */
    protected boolean openUriFromAd(Uri uri) {
        AdZoneLogger.sharedLogger().debug("AdRequest", "open uri " + uri);
        // Returns true only when the URI and view exist, a touch was recorded and the activity
        // started.
        if (uri != null && adView != null) {
            // If user didn't really touch adview, do not open uri
            if (!hasDetectedTouch()) {
                return false;
            }
            // consumed touch
            resetAdViewTouch();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                ((Activity) adView.getContext()).startActivity(intent);

                // The creative is told about the click with this request's identifier before the
                // listener.
                FMSDKUtils.executeJavaScriptOnWebview(String.format("window.fm.nativeDidReceiveClick('%s');", getIdentifier()), adView, "AdRequest");

                if (adRequestListener != null) {
                    adRequestListener.OnClicked(this);
                }

                return true;
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Failed to open uri " + e.toString());
                return false;
            }
        }
        return false;
    }

    protected void requestAd(boolean precacheOnly) {
        // The start time is recorded on every call, including ones the state check below ignores.
        timeToNotifyOnAdLoaded = System.currentTimeMillis();

        // Only the first call from DEFAULT starts a load; later calls return without effect.
        if (adRequestState != AdZoneAdRequestState.DEFAULT) {
            return;
        }

        changeState(AdZoneAdRequestState.LOADING);
        AdZoneHelper.getInstance().requestAd(this, precacheOnly);
    }

    // used to reset the status of touches on the adview
    protected synchronized void resetAdViewTouch() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Consumed user touch, reset to false to monitor user interaction");
        touchDetected = false;
    }

    public void setVideoRequestListener(VideoRequestListener videoRequestListener) {
        this.videoRequestListener = videoRequestListener;
    }

    protected void setVisibility(boolean visible) {
        if (adView != null) {
            try {
                Object mraidMsgHandler = adView.getTag(R.id.FM_MRAIDHandler);
                // Viewability goes to the MRAID handler only; nothing is changed on the view
                // itself.
                if (mraidMsgHandler != null && mraidMsgHandler instanceof MraidMessageHandler) {
                    ((MraidMessageHandler) mraidMsgHandler).setViewable(visible);
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "mraid: failed to set visiblity flag " + e.getMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void showAdCreative() {
        // The state becomes SHOWN before notifying, so a second Show fails the canShowAd check.
        if (!isReadyToShow() || adView == null) {
            return;
        }

        adView.setVisibility(View.VISIBLE);
        changeState(AdZoneAdRequestState.SHOWN);
        notifyShowSuccess();
    }

    // stops the web view and clears its MRAID state
    protected void stripWebView(boolean unregisterBridge) {
        if (adView == null) {
            return;
        }

        // Stops loading, detaches the client so no further callbacks reach this request, then
        // pauses the view.
        adView.stopLoading();
        adView.setWebViewClient(null);
        adView.onPause();

        Object mraidMsgHandler = adView.getTag(R.id.FM_MRAIDHandler);
        if (mraidMsgHandler != null && mraidMsgHandler instanceof MraidMessageHandler) {
            ((MraidMessageHandler) mraidMsgHandler).clearState();
        }

        if (unregisterBridge) {
            // Because pauseTimers is process-wide, it runs only when the caller asks and the
            // shared configuration requires it.
            if (AdZoneConfigurations.sharedConfigurations().needToPauseWebviewTimersOnAdClose()) {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Pause webview timers while cleaning up Ad view.");
                adView.pauseTimers();
            }
        }
    }

    /**
     * toString returns a readable label, for example "Ready to Show" for READYTOSHOW.
     */
    public enum AdZoneAdRequestState {
        DEFAULT("Default"), LOADING("Loading"), FAILED("Failed"), READYTOSHOW("Ready to Show"), SHOWN("Shown");

        private final String label;

        AdZoneAdRequestState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The ordinal of each constant is passed to the creative in attachAdView, so order matters.
     */
    public enum AdType {
        UNDEFINED("Undefined"),
        INTERSTITIAL("Interstitial"),
        REWARDED("Rewarded"),
        BANNER("Banner"),
        MRECT("Mrect"),
        LEADERBOARD("Leaderboard"),
        SKYSCRAPER("Skyscraper");

        private final String label;

        AdType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Runs on the executor thread and hops to the UI thread, where WebView work must happen; a
     * context that is not an Activity gets no notification.
     */
    private class OrientationTask implements Runnable {
        @Override
        public void run() {
            try {
                if (adView != null && adView.getContext() instanceof Activity) {
                    ((Activity) adView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyOrientationChanged();
                        }
                    });
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Failed to execute delay on Orientation task.");
            }
        }
    }

    synchronized void notifyOrientationChanged() {
        try {
            // Sends the whole display size in dips to the MRAID handler, not the size of the ad
            // view.
            if (adView != null && adView.getContext() != null && adView.getResources() != null) {
                DisplayMetrics metrics = adView.getContext().getResources().getDisplayMetrics();
                Object mraidMsgHandler = adView.getTag(R.id.FM_MRAIDHandler);
                if (mraidMsgHandler != null && mraidMsgHandler instanceof MraidMessageHandler) {
                    ((MraidMessageHandler) mraidMsgHandler).notifySizeChanged(FMSDKUtils.convertToDips(metrics.widthPixels, metrics), FMSDKUtils.convertToDips(metrics.heightPixels, metrics));
                }
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to notify creative about orientation change, with error " + AdZoneError.E_30605 + ": " + e.getMessage());
        }
    }
}
