package com.renriria.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * AdZone ad zone view
 * <p>
 * An {@link AdZoneView} is a base view that can be instantiated directly in code
 * or indirectly by inclusion in an XML layout. It extends {@link FrameLayout}
 * and renders expandable ads inside a {@link WebView}.
 * <p>
 * When included in an XML layout, the expandable ad type is read from the
 * {@code expandableType} attribute of the {@code AdZoneExpandable} styleable.
 */
public class AdZoneView extends FrameLayout {

    private AdRequest adRequest;
    private AdRequestListener requestListener;
    /**
     * Default until a constructor or setAdSize replaces it; the constructors always leave it
     * non-null.
     */
    private AdZoneExpandableType expandableType = AdZoneExpandableType.BANNER;
    private WebView adWebView;
    private AdZoneViewListener listener;

    public AdZoneView(Context context) {
        // Chains on with a null type, so the type comes from the layout attributes, with BANNER as
        // the fallback.
        this(context, null);
    }

    public AdZoneView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * General initializer for the AdZone view. The expandable ad type is taken from
     * {@code type} when it is given, otherwise it is read from the layout attributes,
     * falling back to {@link AdZoneExpandableType#BANNER}.
     *
     * @param context
     * @param attrs
     * @param type
     */
    public AdZoneView(Context context, AttributeSet attrs, AdZoneExpandableType type) {
        super(context, attrs);

        // An explicit type always wins over the XML attribute.
        if (type != null) {
            expandableType = type;
        } else {
            expandableType = readExpandableType(context, attrs);
            // readExpandableType returns null for a null context; BANNER then applies.
            if (expandableType == null) {
                expandableType = AdZoneExpandableType.BANNER;
            }
        }

        // The wrapper must exist before createAdRequest hands it to the core.
        initRequestListener();
    }

    /**
     * Utility verification for the expandable ad type, which
     * reads the type of expandable ad for a layout element only if it
     * has been correctly described as xml resources in the sdk project's
     * attributes.
     *
     * @param context
     * @param attrs
     * @return an expandable ad type if defined in something like an xml resource, may be null otherwise.
     */
    private AdZoneExpandableType readExpandableType(Context context, AttributeSet attrs){
        if (context == null){
            return null;
        }

        // A missing attribute reads as 0, which expandableTypeFromInt then maps.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdZoneExpandable, 0, 0);
        try {
            return AdZoneExpandableType.expandableTypeFromInt(attributes.getInteger(R.styleable.AdZoneExpandable_expandableType, 0));
        } catch(Exception ex){
            // The read failure is only logged; the method falls through to BANNER below.
            AdZoneLogger.sharedLogger().error("AdZoneView", AdZoneError.E_30300.toString() + " Encountered issues while reading expandable type from UI layouts ");
        } finally {
            // Runs on every path, including the return inside the try, so the TypedArray is always
            // recycled.
            attributes.recycle();
        }

        return AdZoneExpandableType.BANNER;
    }

    /**
     * Wraps the request listener for an ad view. This private listener
     * forwards the ad request events to the view listener, passing this view.
     */
    private void initRequestListener(){
        // Built once per view, so every request created by this view reports through the same
        // wrapper.
        if (requestListener != null){
            return;
        }

        // Each callback drops the request argument and reports this view instead. The view
        // listener is read when the event fires, so events go to whatever listener is current
        // then. Events are dropped while no listener is set.
        requestListener = new AdRequestListener() {
            @Override
            public void OnClicked(AdRequest request) {
                if (listener != null){
                    listener.OnClicked(AdZoneView.this);
                }
            }

            @Override
            public void OnCollapsed(AdRequest request) {
                if (listener != null){
                    listener.OnCollapsed(AdZoneView.this);
                }
            }

            @Override
            public void OnExpanded(AdRequest request) {
                if (listener != null){
                    listener.OnExpanded(AdZoneView.this);
                }
            }

            @Override
            public void OnFailed(AdRequest request, AdZoneError error) {
               if (listener != null){
                   listener.OnFailed(AdZoneView.this, error);
               }
            }

            @Override
            public void OnLoaded(AdRequest request) {
                if (listener != null){
                    listener.OnLoaded(AdZoneView.this);
                }
            }

            @Override
            public void OnShowFailed(AdRequest request, AdZoneError error) {
                if (listener != null){
                    listener.OnShowFailed(AdZoneView.this, error);
                }
            }

            @Override
            public void OnShown(AdRequest request) {
                if (listener != null){
                    listener.OnShown(AdZoneView.this);
                }
            }
        };
    }

    /**
     * Initialize the ad UI, when an ad was obtained.
     * <p>
     * Creates a new webview sized for the expandable ad type and adds it to this view.
     */
    private void initAdWebView(Context context){

        AdZoneLogger.sharedLogger().debug("AdZoneView","new Webview and initializeAdView ");

        // A fresh WebView for every show; showAd removes the previous one first.
        adWebView = new WebView(context);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Truncating conversion, e.g. 50 dip at density 1.5 gives 75 px.
        int w = FMSDKUtils.convertToPixels(expandableType.getWidth(), displayMetrics);
        int h = FMSDKUtils.convertToPixels(expandableType.getHeight(), displayMetrics);

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // With no layout params yet, this view fills its parent and only the WebView below gets
        // the computed size. Existing params are overwritten with the ad size.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = w;
            layoutParams.height = h;
        }
        this.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams relayoutParams = new RelativeLayout.LayoutParams(w, h);
        adWebView.setLayoutParams(relayoutParams);

        AdZoneLogger.sharedLogger().debug("AdZoneView", "new Webview into AdZoneView ");

        addView(adWebView);
        setBackgroundColor(Color.TRANSPARENT);
        requestLayout();
    }

    /**
     * Learns about the AdZoneExpandableType intended as parameter for the view
     * and resizes it adequately. If the expandable type is undefined, the view
     * will resize itself to fill its container.
     */
    private void adjustViewSize(){
        // Before the first showAd there is no WebView; setAdSize still stores the type, and the
        // next showAd sizes from it.
        if (adWebView == null) {
            return;
        }

        AdZoneLogger.sharedLogger().debug("AdZoneView", "Adjust size based on ad size " + expandableType.toString());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.MATCH_PARENT;

        // A null type leaves both sizes at MATCH_PARENT.
        if (expandableType != null) {
            w = FMSDKUtils.convertToPixels(expandableType.getWidth(), displayMetrics);
            h = FMSDKUtils.convertToPixels(expandableType.getHeight(), displayMetrics);
        }

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.width = w;
            layoutParams.height = h;
        } else {
            layoutParams = new FrameLayout.LayoutParams(w, h);
        }
        this.setLayoutParams(layoutParams);

        // The WebView gets the same size as this view here, unlike in initAdWebView.
        layoutParams = adWebView.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.width = w;
            layoutParams.height = h;
        } else {
            layoutParams = new RelativeLayout.LayoutParams(w, h);
        }
        adWebView.setLayoutParams(layoutParams);

        requestLayout();
    }

    /**
     * Computes the bounds of this view; the result is currently not used.
     */
    private void updateViewBounds() {

        Rect adViewRect = new Rect();
        adViewRect.set((int) this.getX(), (int) this.getY(), this.getWidth(), this.getHeight());
    }

    /**
     * Creates and registers a new expandable ad request using the AdZone core interface.
     *
     * @param zoneId to request ad content from
     * @return AdRequest built and registered using core interface
     */
    AdRequest createAdRequest(@NonNull String zoneId){
        // Passes the shared wrapper listener and the type current at the time of the call.
        return AdZone.createExpandableRequest(getContext(), zoneId, requestListener, expandableType);
    }

    /**
     * Method to clear any loaded ad request to this view.
     */
    public void clearAd(){
        // A failing clear is reported to the listener as OnFailed with E_30700 rather than thrown.
        try {
            if (adRequest != null) {
                adRequest.clear();
            }
        } catch (Exception ex){
            if (listener != null){
                listener.OnFailed(this, AdZoneError.E_30700);
            }
        }
    }

    /**
     * Obtains the expandable ad type that was found into the layout attributes
     * for injected views in xml
     *
     * @return expandable ad type
     */
    public AdZoneExpandableType getAdExpandableType() {
        return expandableType;
    }

    /**
     * Returns the internal ad request listener -> a call that should be used ONLY for testing.
     *
     * @return AdRequestListener internal object
     */
    @VisibleForTesting(otherwise =  VisibleForTesting.NONE)
    AdRequestListener getAdRequestListener(){
        return requestListener;
    }

    /**
     * Returns the webview instance used by the ad view
     * @return
     */
    @VisibleForTesting(otherwise =  VisibleForTesting.NONE)
    WebView getAdWebView(){
        return adWebView;
    }

    /**
     * Returns the viewlistener for this type of ad view
     * @return
     */
    AdZoneViewListener getAdZoneViewListener(){
        return listener;
    }


    /**
     * Returns the expandable request
     *
     * @return AdRequest or null if there was not request previously called
     */
    @VisibleForTesting(otherwise =  VisibleForTesting.NONE)
    public AdRequest getExpandableRequest(){
        return adRequest;
    }

    /**
     * loadAd - Method to call when an expandable ad needs to be loaded. Any previous request of this view is cleared
     * and a new request is created. The listener given replaces the current one -- thus it may safely be null.
     * If the zone identifier is empty, the listener is notified of the failure and no request is made.
     *
     * @param zoneIdentifier : ad zone identifier to request the ad for
     * @param viewListener  : Optional listener to be notified on important events for opening/closing ad views & on failure (override current set).
     */
    public void loadAd(String zoneIdentifier, AdZoneViewListener viewListener) {
        // A null or empty zone fails on the listener passed in. The stored listener and the
        // existing request stay as they were.
        if (TextUtils.isEmpty(zoneIdentifier)){
            if (viewListener != null){
                viewListener.OnFailed(this, AdZoneError.E_30400);
            }
            return;
        }

        // The previous request is cleared before it is replaced.
        if (adRequest != null){
            adRequest.clear();
        }

        // The listener is set before the request is created, so any event raised during creation
        // reaches the new listener.
        listener = viewListener;
        adRequest = createAdRequest(zoneIdentifier);
    }

    /**
     * Measures the view and then computes its bounds.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateViewBounds();
    }

    /**
     * Change the ad view visibility that is linked to the currently advanced ad.
     *
     * @param changedView
     * @param visibility
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // Also called when an ancestor changes visibility. changedView is ignored. INVISIBLE and
        // GONE both count as not visible.
        if (adRequest != null) {
            if (visibility == VISIBLE) {
                adRequest.setVisibility(true);
            } else {
                adRequest.setVisibility(false);
            }
        }
    }

    /**
     * Notifies the ad request that this view has changed window focus.
     *
     * @param hasWindowFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        AdZoneLogger.sharedLogger().debug("AdZoneView","AdZoneview window focus changed " + hasWindowFocus);

        if (adRequest != null){
            adRequest.notifyWindowFocusChange(hasWindowFocus);
        }
    }

    /**
     * Sets the size for the expandable ad. The user may change the dimension after
     * the view has been created.
     *
     * @param type of expandable ad
     * @return this view for chaining calls.
     */
    public AdZoneView setAdSize(@NonNull AdZoneExpandableType type) {
        expandableType = type;
        adjustViewSize();
        return this;
    }

    /**
     * showAd - if an ad has been successfully loaded, calling this method will show it. If it is not yet available
     * it will forward a onFailed call to the user in case a listener is attached.
     * <p>
     * With each show request, reinitialization of the webview is performed.
     */
    public void showAd() {
        // Not loaded or not ready is reported through OnFailed with E_30502, not through
        // OnShowFailed.
        if (adRequest == null || !adRequest.isReadyToShow()){
            if (listener != null){
                listener.OnFailed(this, AdZoneError.E_30502);
            }
            return;
        }

        // The old WebView is stopped and loses its client before removal, so its page raises no
        // further client callbacks.
        if (adWebView != null){
            AdZoneLogger.sharedLogger().debug("AdZoneView","Clear existing Webview ");
            adWebView.stopLoading();
            adWebView.setWebViewClient(null);

            AdZoneLogger.sharedLogger().debug("AdZoneView", "Remove from existing AdZoneView ");
            removeView(adWebView);
            adWebView = null;
        }

        initAdWebView(getContext());

        // The tag records the size type the WebView was built with, under the FM_WebViewSize id.
        adWebView.setTag(R.id.FM_WebViewSize, expandableType);
        adRequest.attachAdView(adWebView);
        setVisibility(View.VISIBLE);
    }
}
