package com.renriria.sdk;

import android.content.Context;

/**
 * Specialized ad request implementation for expandable ads,
 * created for {@link com.renriria.sdk.AdZoneView} objects.
 * <p>
 * Once the ad is rendered while the request is LOADING, the request
 * moves to READYTOSHOW and the load success is notified.
 */
public class ExpandableAdRequest extends AdRequest{

    ExpandableAdRequest(Context context, String zoneId, AdRequestListener listener, AdZoneExpandableType type) {
        super(context, zoneId, listener);
        // A null or unmapped type gives AdType.UNDEFINED.
        adType = toAdType(type);
    }

    /**
     * If the current request has been fully processed by
     * the sdk stack, this call makes the ad view visible.
     */
    @Override
    public boolean Show(){
        // Returns false with no side effect when no view is attached or canShowAd refuses.
        if (adView == null || !canShowAd()){
            AdZoneLogger.sharedLogger().debug("ExpandableAdRequest","Attempted to show ad request that is unavailable. Please create another ad request.");
            return false;
        }

        adView.setVisibility(android.view.View.VISIBLE);
        return true;
    }

    protected AdType toAdType(AdZoneExpandableType type){
        if (type == null){
            return AdType.UNDEFINED;
        }
        switch(type){
            case BANNER:
                return AdType.BANNER;
            case MRECT:
                return AdType.MRECT;
            case LEADERBOARD:
                return AdType.LEADERBOARD;
            case SKYSCRAPER:
                return AdType.SKYSCRAPER;
        }
        return AdType.UNDEFINED;
    }

    /**
     * Records the display time and, if the request is loading,
     * marks it ready to show and notifies the load success.
     */
    @Override
    protected void renderAd(){
        // The display time is updated on every render, even when the state is not LOADING.
        timeToDisplayAd = System.currentTimeMillis();

        // Only a LOADING request moves to READYTOSHOW and notifies success; renders in other
        // states update just the time.
        if (adRequestState != AdZoneAdRequestState.LOADING){
            return;
        }

        changeState(AdZoneAdRequestState.READYTOSHOW);
        notifyLoadSuccess();
    }
}
