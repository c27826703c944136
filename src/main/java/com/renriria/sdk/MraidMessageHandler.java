package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * The MRAIDMessageHandler registers and handles MRAID calls.
 */

class MraidMessageHandler {

    private MraidBridge mraidBridge;
    private AdRequest adRequest;
    /**
     * Set from the shouldUseCustomClose query parameter by expand and useCustomClose; true means
     * the SDK close button is kept hidden.
     */
    private boolean customCloseEnabled = false;
    private Activity activity = null;
    /**
     * Parent and layout params of the WebView before its first expand; closeExpanded uses them to
     * put the view back.
     */
    private ViewGroup originalParent;
    private ViewGroup.LayoutParams originalLayoutParams;
    /**
     * Created lazily by prepareContainer and reused across expands; set to null when the ad
     * collapses or clearState runs.
     */
    private RelativeLayout expandedContainer;
    /**
     * At most one pending timer: startCloseTimer cancels the previous one before making a new one.
     */
    private CountDownTimer closeButtonTimer;
    /**
     * Null when the ad view's context is not an Activity; setOrientationProperties then always
     * fails.
     */
    private AdOrientationController orientationManager;

    /**
     * Both arguments must be non-null, since the ad view's context is read here; activity is
     * captured only when that context is an Activity.
     */
    private MraidMessageHandler(@NonNull MraidBridge aBridge, @NonNull AdRequest request) {
        mraidBridge = aBridge;
        adRequest = request;
        if (adRequest.getAdView().getContext() instanceof Activity) {
            activity = (Activity) adRequest.getAdView().getContext();
            orientationManager = new AdOrientationController(activity, mraidBridge.isEnabled());
        } else {
            orientationManager = null;
        }
    }

    /**
     * With the bridge enabled, the ad is told it is hidden and the hosting Activity is finished if
     * the view's context is one; an exception there is logged, not rethrown. Otherwise the inline
     * ad is collapsed through closeExpanded, which returns without change unless close is allowed
     * and a container exists.
     */
    private void handleClose(WebView view, final Uri uri) {
        if (mraidBridge.isEnabled()) {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing full screen Ad. "
                    + uri.toString());
            try {
                mraidBridge.setState(ViewState.HIDDEN.toString());
                if (view.getContext() instanceof Activity) {
                    ((Activity) view.getContext()).finish();
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("MRAIDMessageHandler",
                        AdZoneError.E_30604.toString() + " Failed to close Interstitial Activity.");
            }
        } else {
            closeExpanded(view);
        }
    }

    static boolean register(MessageHandler messageHandler, AdRequest request) {
        if (messageHandler == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler",
                    "Failed to register MRAID handler, empty message handler.");
            return false;
        }
        if (request == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler",
                    "Failed to register Fractional handler, empty ad request.");
            return false;
        }
        // The bridge's mode comes from MessageHandler.isFullScreen, so that flag must already be
        // set. The handler is stored on the ad view under FM_MRAIDHandler so it can be read back
        // from the view.
        MraidBridge bridge = new MraidBridge(request.adView, messageHandler.isFullScreen());
        final MraidMessageHandler mraidHandler = new MraidMessageHandler(bridge, request);
        request.adView.setTag(R.id.FM_MRAIDHandler, mraidHandler);
        SchemeMessageHandler mraidMessages = new SchemeMessageHandler();
        mraidMessages.addHandler("usecustomclose", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleUseCustomClose(view, argument);
            }
        });
        mraidMessages.addHandler("close", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleClose(view, argument);
            }
        });
        mraidMessages.addHandler("open", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleOpen(view, argument);
            }
        });
        mraidMessages.addHandler("expand", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleExpand(view, argument);
            }
        });
        mraidMessages.addHandler("playvideo", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handlePlayVideo(argument);
            }
        });
        mraidMessages.addHandler("storepicture", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleStorePicture(argument);
            }
        });
        mraidMessages.addHandler("createcalendarevent", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleCreateCalendarEvent(argument);
            }
        });
        // The "*" entry receives any host with no entry of its own, such as an unsupported MRAID
        // call; it only logs.
        mraidMessages.addHandler("*", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleUnknownMessage(argument);
            }
        });
        mraidMessages.addHandler("setorientationproperties", new PairCallback<WebView, Uri>() {
            @Override
            public void accept(WebView view, Uri argument) {
                mraidHandler.handleSetOrientationProperties(argument);
            }
        });
        // Add handlers to the message handler
        messageHandler.registerHandler("mraid", mraidMessages);
        return true;
    }

    /**
     * A reused container is emptied and detached from its old parent first; Android rejects adding
     * a view that already has a parent, so moveIntoExpandedContainer could not add it to the
     * content root otherwise.
     */
    private void prepareContainer(Context context) {
        if (expandedContainer == null) {
            expandedContainer = new RelativeLayout(context);
        } else {
            expandedContainer.removeAllViews();
            if (expandedContainer.getParent() != null) {
                ViewGroup vg = (ViewGroup) expandedContainer.getParent();
                vg.removeView(expandedContainer);
            }
        }
        expandedContainer.setLayoutParams(new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        expandedContainer.setBackgroundColor(Color.LTGRAY);
        expandedContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only for a non-null view and, since the host is open, only when the AdRequest has
     * detected a touch. The url query parameter is parsed and opened by the AdRequest; any
     * exception is logged and reported to the ad through fireError.
     */
    private void handleOpen(WebView view, Uri uri) {
        try {
            // Reject open commands that come without a WebView or without a user touch.
            if (view == null || !isUserInitiated(uri)) {
                AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid://open " +
                        "initiated without user touch, rejecting mraid command");
                return;
            } else {
                adRequest.openUriFromAd(Uri.parse(uri.getQueryParameter("url")));
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler",
                    "Failed to exeute Mraid open command with error message, " + e.toString());
            mraidBridge.fireError("Failed to execute Mraid command ", "open");
        }
    }

    /**
     * Null views never allow close. A view without the FM_WebViewSize tag always allows it; a
     * tagged expandable view allows it only while its FM_MRAIDState tag is EXPANDED. Example: a
     * tagged banner in DEFAULT state returns false, and after handleExpand sets EXPANDED it
     * returns true.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    static boolean isCloseAllowed(WebView webView) {
        if (webView == null)
            return false;
        AdZoneExpandableType expandableType = (AdZoneExpandableType) webView.getTag(R.id
                .FM_WebViewSize);
        ViewState state = (ViewState) webView.getTag(R.id.FM_MRAIDState);
        if (expandableType != null && state != ViewState.EXPANDED)
            return false;
        return true;
    }

    /**
     * With the bridge enabled, expand is refused with an error event. For inline ads the view is
     * moved first; only on success is the close button wired to handleClose, the state set and the
     * size reported.
     */
    private void handleExpand(final WebView view, final Uri uri) {
        if (mraidBridge.isEnabled()) {
            mraidBridge.fireError("Cannot expand an Interstitial", "expand");
            return;
        }
        String urlString = uri.getQueryParameter("url");
        if (!moveIntoExpandedContainer(view)) {
            mraidBridge.fireError("Failed to expand Ad ", "expand");
            return;
        }
        adRequest.getCloseImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClose(view, uri);
            }
        });
        // A true shouldUseCustomClose parameter hides the SDK button; disableClose runs below and
        // the timer later calls enableCloseButton.
        customCloseEnabled = shouldUseCustomClose(uri);
        adRequest.setCloseButtonVisible(!customCloseEnabled);
        mraidBridge.setState(ViewState.EXPANDED.toString());
        // The EXPANDED tag must be set before startCloseTimer, which checks isCloseAllowed; for a
        // view with an expandable-size tag the timer would not start otherwise, and closeExpanded
        // would refuse too.
        view.setTag(R.id.FM_MRAIDState, ViewState.EXPANDED);
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        // Position 0,0 and the screen size in dips, since the container fills the activity
        // content.
        mraidBridge.updateLayout(0, 0, FMSDKUtils.convertToDips(displayMetrics.widthPixels, displayMetrics),
                FMSDKUtils.convertToDips(displayMetrics.heightPixels, displayMetrics));
        adRequest.disableClose();
        startCloseTimer();
        view.requestFocus();
        if (adRequest.adRequestListener != null) {
            adRequest.adRequestListener.OnExpanded(adRequest);
        }
    }

    /**
     * Records the parent and layout params so closeExpanded can restore them. This must run before
     * the view is removed, because the parent is null afterwards. A view already in the expanded
     * container, expanded a second time, keeps what the first expand saved.
     */
    private void saveOriginalLayout(WebView view) {
        if (view == null || (expandedContainer != null && view.getParent() == expandedContainer))
            return;
        originalParent = (ViewGroup) view.getParent();
        originalLayoutParams = view.getLayoutParams();
    }

    /**
     * A null URI is logged and ignored. The flag is always recorded, but the button changes only
     * when isCloseAllowed passes: false calls allowClose, true hides the button. Any exception is
     * reported back through fireError using the URI host.
     */
    private void handleUseCustomClose(WebView view, Uri uri) {
        if (uri == null) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed to " +
                    "execute useCustomCloseMessage, empty command");
            return;
        }
        try {
            customCloseEnabled =  shouldUseCustomClose(uri);
            if (isCloseAllowed(view)) {
                if (!customCloseEnabled)
                    adRequest.allowClose();
                else
                    adRequest.setCloseButtonVisible(!customCloseEnabled);
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler",
                    AdZoneError.E_30604 + " Failed to execute useCustomCloseMessage command " + e.getMessage());
            mraidBridge.fireError("Failed to execute use custom close ", uri.getHost());
        }
    }

    /**
     * Called when the close timer ends. Returns true only when allowClose ran; rewarded and video
     * ads, and views where close is not allowed, leave the button as is and return false.
     */
    private boolean enableCloseButton() {
        try {
            if (isCloseAllowed(adRequest.adView)) {
                if (adRequest.getAdType() == AdRequest.AdType.REWARDED || adRequest.isVideoAd()) {
                    // not enabling close button
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler",
                            "Delay displaying Close button for rewarded Ad.");
                } else {
                    // Enable Close button immediately
                    adRequest.allowClose();
                    return true;
                }
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler",
                    "Failed to enable close button " + e.getMessage());
        }
        return false;
    }

    /**
     * Only logs the url parameter; nothing is played.
     */
    private void handlePlayVideo(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "playVideo - url = "
                + uri.getQueryParameter("url"));
    }

    /**
     * Fails without change when the view is null or its context is not an Activity. Order matters:
     * the layout is saved before removeView clears the parent, and the container is prepared and
     * added to the content root before the ad view and button go into it. The button is added
     * after the ad view, so the RelativeLayout draws it on top.
     */
    private boolean moveIntoExpandedContainer(WebView view) {
        if (view == null || !(view.getContext() instanceof Activity)) {
            return false;
        }
        saveOriginalLayout(view);
        if (originalParent != null)
            originalParent.removeView(view);
        prepareContainer(view.getContext());
        addCloseButton(view.getContext());
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid:expand Adding " +
                "Ad to expanded container");
        // activity is replaced by the view's Activity so closeExpanded later removes the container
        // from the same content root.
        activity = (Activity) view.getContext();
        ViewGroup rootContent = (ViewGroup) activity.findViewById(android
                .R.id.content);
        rootContent.addView(expandedContainer);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = 0;
        lp.leftMargin = 0;
        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(lp);
        expandedContainer.addView(view);
        expandedContainer.addView(adRequest.getCloseImageButton());
        return true;
    }

    /**
     * Only logs; no picture is stored.
     */
    private void handleStorePicture(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "storePicture - url = "
                + uri.getQueryParameter("url"));
    }

    /**
     * Only logs; no calendar event is created.
     */
    private void handleCreateCalendarEvent(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "createCalendarEvent - url = "
                + uri.getQueryParameter("url"));
    }

    private void handleUnknownMessage(Uri uri) {
        AdZoneLogger.sharedLogger().warning("MRAIDMessageHandler", "Unknown Message: " + uri.toString());
    }

    /**
     * Fires an error when close is not allowed for the ad view, when there is no orientation
     * controller, or when setOrientation returns false; setOrientation is not called in the first
     * two cases.
     */
    private void handleSetOrientationProperties(Uri uri) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler",
                "setOrientationProperties: " + uri.toString());
        if (!isCloseAllowed((WebView) adRequest.getAdView()) || orientationManager == null
                || !orientationManager.setOrientation(shouldAllowOrientationChange(uri),
                parseForceOrientation(uri))) {
            mraidBridge.fireError("failed to execute setOrientation", uri.toString());
        }
    }

    /**
     * Collapses an expanded ad and cancels any pending close timer; errors in either are logged.
     * The container and saved layout params are then dropped, so the next expand builds a new
     * container; originalParent is kept.
     */
    void clearState() {
        try {
            ViewState currentState = (ViewState) adRequest.adView.getTag(R.id.FM_MRAIDState);
            if (currentState == ViewState.EXPANDED)
                closeExpanded(adRequest.adView);
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
                closeButtonTimer = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler",
                    AdZoneError.E_30700 + " Failed to clear close button timer, " + e.getMessage());
        }
        if (expandedContainer != null)
            expandedContainer = null;
        originalLayoutParams = null;
    }

    /**
     * Hides the button, sizes it from dimension resources and pins it to the top right with the
     * same margin on every side.
     */
    void addCloseButton(Context context) {
        adRequest.hideCloseButton();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) context.getResources().getDimension(R.dimen.closeButtonWidth),
                (int) context.getResources().getDimension(R.dimen.closeButtonHeight));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE); //Right
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE); //Top
        int margin = (int) context.getResources().getDimension(R.dimen.closeButtonMargin);
        params.setMargins(margin, margin, margin, margin);
        adRequest.getCloseImageButton().setLayoutParams(params);
    }

    void setViewable(boolean viewable) {
        mraidBridge.setViewable(viewable);
    }

    /**
     * Returns false when there is no request or ad view, otherwise true. With the bridge enabled,
     * the given size is used for max size, both positions and the size change; otherwise the given
     * size is only the max size, and positions and size change use the view's own width and
     * height. Screen location comes from getLocationOnScreen in pixels.
     */
    boolean notifySizeChanged(int aWidth, int aHeight) {
        if (adRequest == null || adRequest.adView == null)
            return false;
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Notify mraid bridge for "
                + "size change " + " Weight = " + aWidth + " Height = " + aHeight);
        int[] location = new int[2];
        adRequest.adView.getLocationOnScreen(location);
        if (mraidBridge.isEnabled()) {
            mraidBridge.emitMaxSizeChange(aWidth, aHeight);
            mraidBridge.setDefaultPosition(location[0], location[1], aWidth, aHeight);
            mraidBridge.setCurrentPosition(location[0], location[1], aWidth, aHeight);
            mraidBridge.emitSizeChanged(aWidth, aHeight);
        } else {
            mraidBridge.emitMaxSizeChange(aWidth, aHeight);
            mraidBridge.setCurrentPosition(location[0], location[1],
                    adRequest.adView.getWidth(), adRequest.adView.getHeight());
            mraidBridge.setDefaultPosition(location[0], location[1],
                    adRequest.adView.getWidth(), adRequest.adView.getHeight());
            mraidBridge.emitSizeChanged(adRequest.adView.getWidth(), adRequest.adView.getHeight());
        }
        return true;
    }

    /**
     * Case-sensitive: only the exact text true enables custom close, so "True" or a missing
     * parameter gives false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    boolean shouldUseCustomClose(Uri uri) {
        if (uri == null) {
            return false;
        }
        String useCustomCloseString = uri.getQueryParameter("shouldUseCustomClose");
        return useCustomCloseString != null && useCustomCloseString.equals("true");
    }

    /**
     * Marks the view DEFAULT and reports the screen size in dips; a failure there is logged and
     * does not stop the timing. The display time is the current time minus getTimeToDisplayAd,
     * e.g. 1,000 returned at a current time of 3,500 stores 2,500 ms. Always returns true.
     */
    boolean onShowSuccess(WebView view) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "executeOnShowSuccess for Ad " +
                adRequest.adRequestState.toString());
        view.setTag(R.id.FM_MRAIDState, ViewState.DEFAULT);
        try {
            Context context = view.getContext();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int width, height;
            width = FMSDKUtils.convertToDips(displayMetrics.widthPixels, displayMetrics);
            height = FMSDKUtils.convertToDips(displayMetrics.heightPixels, displayMetrics);
            notifySizeChanged(width, height);
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler",
                    AdZoneError.E_30604 + " Failed to notify on screen size " + e.getLocalizedMessage());
        }
        adRequest.timeToDisplayAd = System.currentTimeMillis() - adRequest.getTimeToDisplayAd();
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler",
                "Metrics: time to Show Ad " + adRequest.timeToDisplayAd + " milliseconds.");
        return true;
    }

    protected void onFocusChanged(boolean hasWindowFocus) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler",
                "Ad view focus changed " + hasWindowFocus);
    }

    boolean isCustomCloseEnabled() {
        return customCloseEnabled;
    }

    /**
     * Same exact, case-sensitive match as shouldUseCustomClose, on the allowOrientationChange
     * parameter.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    boolean shouldAllowOrientationChange(Uri uri) {
        if (uri == null) {
            return false;
        }
        String allowOrientationChange = uri.getQueryParameter("allowOrientationChange");
        return allowOrientationChange != null && allowOrientationChange.equals("true");
    }

    /**
     * A null URI gives NONE; otherwise the raw parameter, possibly null, is passed to fromValue.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    ForceOrientation parseForceOrientation(Uri uri) {
        if (uri == null) {
            return ForceOrientation.NONE;
        }
        String forceOrientation = uri.getQueryParameter("forceOrientation");
        return ForceOrientation.NONE.fromValue(forceOrientation);
    }

    /**
     * Returns false and starts nothing when close is not allowed for the ad view. A previous timer
     * is cancelled so only one can fire; the new one runs 5000 ms, ignores its 625 ms ticks and
     * then calls enableCloseButton.
     */
    boolean startCloseTimer() {
        if (!isCloseAllowed(adRequest.adView))
            return false;
        if (closeButtonTimer != null)
            closeButtonTimer.cancel();
        closeButtonTimer = new CountDownTimer(5000, 625) {
            public void onTick(long millisUntilFinished) {
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onFinish() {
                enableCloseButton();
            }
        }.start();
        return true;
    }

    /**
     * Returns false when close is not allowed or no container exists, so a second call after a
     * collapse does nothing. The ad view is put back into its saved parent with its saved layout
     * params, the container is dropped, state returns to default in both bridge and tag, and the
     * listener hears OnCollapsed. Exceptions are logged and yield false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    boolean closeExpanded(WebView view) {
        try {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing expanded view ");
            if (!isCloseAllowed(view) || expandedContainer == null) {
                return false;
            }
            if (closeButtonTimer != null)
                closeButtonTimer.cancel();
            // restore to the original orientation before expanding the ad
            if (orientationManager != null && orientationManager.getOriginalOrientation() != null)
                orientationManager.restoreOrientation();
            // Remove the expanded container from the activity content and put the ad
            // back into its original parent with its original layout

            ViewGroup rootViewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
            if (rootViewGroup != null)
                rootViewGroup.removeView(expandedContainer);
            expandedContainer.removeView(view);
            expandedContainer.removeView(adRequest.getAdView());
            expandedContainer.removeAllViews();
            expandedContainer = null;
            adRequest.hideCloseButton();
            if (originalLayoutParams != null) {
                view.setLayoutParams(originalLayoutParams);
                view.setVisibility(View.VISIBLE);
            }
            if (originalParent != null) {
                originalParent.addView(view, originalLayoutParams);
            }
            mraidBridge.setState("default");
            view.setTag(R.id.FM_MRAIDState, ViewState.DEFAULT);
            if (adRequest.adRequestListener != null) {
                adRequest.adRequestListener.OnCollapsed(adRequest);
            }
            return true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler",
                    AdZoneError.E_30604 + " Failed while closing expanded view " + e.getMessage());
        }
        return false;
    }

    /**
     * Only the open command needs a detected touch; every other host counts as user initiated. A
     * null URI does not.
     */
    boolean isUserInitiated(Uri uri) {
        if (uri == null)
            return false;
        if (uri.getHost().equalsIgnoreCase("open")) {
            // we should verify user initiated touch here
            return adRequest.hasDetectedTouch();
        }
        return true;
    }
}
