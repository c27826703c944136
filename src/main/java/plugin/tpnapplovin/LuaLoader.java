/*
 * Connects the TPN ad framework to AppLovin MAX for interstitial, rewarded, banner and app-open
 * ads. addWrappers creates the wrappers, and init builds one delegate per format around them plus
 * a shared RevenueListener. init also starts the SDK asynchronously and applies privacy settings
 * once the SDK reports ready. Each cache method creates a new MAX ad object for the given id and
 * loads it, or reports unavailability while the SDK is not initialized. Show methods display the
 * most recently cached ad of that format or report a close, and banner view changes are posted to
 * the UI thread.
 */
package plugin.tpnapplovin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

import plugin.tpnads.AppOpenWrapper;
import plugin.tpnads.BannerWrapper;
import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNAppOpenNetwork;
import plugin.tpnads.TPNBannerNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class LuaLoader extends TPNAdNetwork implements
        TPNInterstitialNetwork,
        TPNIncentivizedNetwork,
        TPNBannerNetwork,
        TPNAppOpenNetwork {
    private static final String TAG = "TPNAppLovin";

    /**
     * Only the last cached ad of each format is held; each cache call replaces it, and show and
     * readiness checks do not use the id they get to pick the ad.
     */
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxAppOpenAd appOpenAd;
    private MaxAdView bannerAd;

    private InterstitialDelegate interstitialDelegate;
    private IncentivizedDelegate incentivizedDelegate;
    private AppOpenDelegate appOpenDelegate;
    private BannerDelegate bannerDelegate;
    private TPNAppLovinWrapper tpnAppLovinWrapper;

    private String interstitialScreen;
    private String rewardedScreen;
    private RevenueListener revenueListener;

    private InterstitialWrapper interstitialWrapper;
    private IncentivizedWrapper incentivizedWrapper;
    private AppOpenWrapper appOpenWrapper;
    private RelativeLayout screenLayoutForBanner;
    private BannerWrapper bannerWrapper;
    /**
     * True while screenLayoutForBanner is attached to the content view; it keeps the banner from
     * being added twice.
     */
    private boolean isBannerShown;

    /**
     * Set only inside the SDK initialization callback, which runs some time after init returns.
     */
    private boolean isAppLovinSdkInitialized = false;

    @Override
    protected void init(Bundle initData) {
        Activity app = TPNEnvironmentBase.getActivity().get();
        // Bundle.getBoolean returns false for a missing key, so an absent value means no consent
        // and no age restriction.
        Boolean hasUserConsent = initData.getBoolean("hasUserConsent");
        Boolean isAgeRestrict = initData.getBoolean("isAgeRestrict");

        Log.d(TAG, "HasUserConsent: " + hasUserConsent.toString());
        // Age restriction is on if either the init data or tpnAppLovinWrapper.isAgeRestrict is
        // true; for example false OR true gives true.
        Log.d(TAG, "isAgeRestrict: " + Boolean.valueOf(isAgeRestrict || tpnAppLovinWrapper.isAgeRestrict).toString());

        AppLovinSdk.getInstance(app).setMediationProvider("max");
        AppLovinSdk.initializeSdk(app, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                // AppLovin SDK is initialized, apply privacy settings
                if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
                    // When the consent dialog does not apply, consent is granted and do-not-sell
                    // is off, whatever hasUserConsent says.
                    AppLovinPrivacySettings.setHasUserConsent(true, app);
                    AppLovinPrivacySettings.setDoNotSell(false, app);
                } else {
                    AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, app);
                    // Do-not-sell is the inverse of consent: consent true gives do-not-sell false,
                    // and the reverse.
                    AppLovinPrivacySettings.setDoNotSell(!hasUserConsent, app);
                }
                AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrict || tpnAppLovinWrapper.isAgeRestrict, app);

                // Until this runs, each cache call reports its ad unavailable without loading.
                isAppLovinSdkInitialized = true;

            }
        });

        enableCreativeDebugger(false);

        Log.d(TAG, "isMuted: " + tpnAppLovinWrapper.isAudioMuted.toString());
        AppLovinSdk.getInstance(app).getSettings().setMuted(tpnAppLovinWrapper.isAudioMuted);

        // The delegates capture the wrapper fields assigned in addWrappers, so addWrappers must
        // run before init or they receive null.
        interstitialDelegate = new InterstitialDelegate(this, interstitialWrapper);
        incentivizedDelegate = new IncentivizedDelegate(this, incentivizedWrapper);
        bannerDelegate = new BannerDelegate(this, bannerWrapper);
        // Constructing this delegate registers it with the process lifecycle.
        appOpenDelegate = new AppOpenDelegate(this, appOpenWrapper);

        revenueListener = new RevenueListener(this, tpnAppLovinWrapper);

    }

    /**
     * Calls made before the SDK callback sets the flag are dropped, not queued; the callback
     * applies the init value instead.
     */
    public void setIsAgeRestrictUser(Boolean isAgeRestrict) {
        if (this.isAppLovinSdkInitialized) {
            Log.d(TAG, "isAgeRestrict: " + isAgeRestrict.toString());
            AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrict, TPNEnvironmentBase.getActivity().get());
        }
    }

    /**
     * Applies at once; cacheInterstitial and cacheIncentivized also reapply
     * tpnAppLovinWrapper.isAudioMuted before each load.
     */
    public void setMutedAudio(Boolean isMuted) {
        Log.d(TAG, "isMuted: " + isMuted.toString());
        AppLovinSdk.getInstance(TPNEnvironmentBase.getActivity().get()).getSettings().setMuted(isMuted);
    }

    public void showMediationDebugger() {
        AppLovinSdk.getInstance(TPNEnvironmentBase.getActivity().get()).showMediationDebugger();
    }

    public void enableCreativeDebugger(Boolean isEnabled) {
        AppLovinSdk.getInstance(TPNEnvironmentBase.getActivity().get()).getSettings().setCreativeDebuggerEnabled(isEnabled);
    }

    /**
     * The stored name reaches the revenue listener at show time, not when it is set.
     */
    public void setInterstitialScreen(String screen) {
        interstitialScreen = screen;
    }

    public void setRewardedScreen(String screen) {
        rewardedScreen = screen;
    }

    /**
     * Lets the delegates reach the inherited notifyVideoEnded when a full-screen ad closes or
     * fails to display.
     */
    public void notifyEnded() {
        notifyVideoEnded();
    }

    @Override
    public void cacheIncentivized(String zoneId) {
        if (!this.isAppLovinSdkInitialized) {
            incentivizedWrapper.notifyAvailabilityChanged(zoneId, false);
            return;
        }

        Log.d(TAG, "cacheIncentivized for zoneId " + zoneId);

        Activity activity = TPNEnvironmentBase.getActivity().get();

        // make sure to update settings
        AppLovinSdk.getInstance(activity).getSettings().setMuted(tpnAppLovinWrapper.isAudioMuted);

        // Rewarded ad
        rewardedAd = MaxRewardedAd.getInstance(zoneId, activity);
        rewardedAd.setListener(incentivizedDelegate);
        rewardedAd.setRevenueListener(revenueListener);

        // Load the first ad
        rewardedAd.loadAd();

    }

    @Override
    public void showIncentivized(String zoneId) {
        Log.d(TAG, "showIncentivized for zoneId " + zoneId);

        // Set before the readiness check, so the revenue listener holds the rewarded screen name
        // for this showing.
        revenueListener.setScreen(rewardedScreen);

        if (rewardedAd != null && rewardedAd.isReady()) {
            // Paired with notifyEnded from IncentivizedDelegate when the ad hides or fails to
            // display.
            notifyVideoStarted();
            rewardedAd.showAd();
        } else {
            // With no ready ad, a close with no reward is reported at once.
            incentivizedWrapper.notifyClosed(zoneId, false);
        }
    }

    @Override
    public void cacheInterstitial(String zoneId) {
        if (!this.isAppLovinSdkInitialized) {
            interstitialWrapper.notifyAvailabilityChanged(zoneId, false);
            return;
        }

        Log.d(TAG, "cacheInterstitial for zoneId " + zoneId);
        Activity activity = TPNEnvironmentBase.getActivity().get();

        // make sure to update settings
        AppLovinSdk.getInstance(activity).getSettings().setMuted(tpnAppLovinWrapper.isAudioMuted);

        // Interstitial ad
        interstitialAd = new MaxInterstitialAd(zoneId, activity);
        interstitialAd.setListener(interstitialDelegate);
        interstitialAd.setRevenueListener(revenueListener);

        // Load the first ad
        interstitialAd.loadAd();
    }

    @Override
    public void showInterstitial(String zoneId) {
        Log.d(TAG, "showInterstitial for zoneId " + zoneId);

        // The revenue listener gets the interstitial screen name before the readiness check, as in
        // showIncentivized.
        revenueListener.setScreen(interstitialScreen);

        if (hasInterstitialReady(zoneId)) {
            notifyVideoStarted();
            interstitialAd.showAd();
        } else {
            interstitialWrapper.notifyClosed(zoneId);
        }

    }

    @Override
    public boolean hasInterstitialReady(String zoneId) {
        // Does not use zoneId; true only when an interstitial has been cached and MAX reports it
        // ready.
        return interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    public void cacheBanner(final String adUnitId) {
        if (!this.isAppLovinSdkInitialized) {
            bannerWrapper.notifyAvailabilityChanged(adUnitId, false);
            return;
        }

        Log.d(TAG, "cacheBanner for adUnitID " + adUnitId);

        Activity activity = TPNEnvironmentBase.getActivity().get();

        // Banner
        bannerAd = new MaxAdView(adUnitId, activity);
        bannerAd.setListener(bannerDelegate);
        // With auto-refresh stopped, new content comes only from explicit loadAd calls. The extra
        // parameter, set before stopAutoRefresh, asks MAX to apply that pause immediately.
        bannerAd.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        bannerAd.stopAutoRefresh();
        bannerAd.loadAd();

    }

    @Override
    public void showBanner(final String adUnitID, int viewPosition) {
        // Three cases: a banner already on screen reloads in place, a banner never cached
        // (bannerAd null) does nothing, and otherwise the view is attached on the UI thread.
        if (isBannerShown || null == bannerAd) {
            if (isBannerShown) {
                // already on screen, just load a fresh ad
                bannerAd.loadAd();
                return;
            } else {
                return;
            }
        }

        TPNEnvironmentBase.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                showBannerView(viewPosition);
                // Availability is reported again after the view is attached, separate from the
                // load result BannerDelegate already sent.
                bannerWrapper.notifyAvailabilityChanged(adUnitID, true);
            }
        });

    }

    public void showBannerView(int viewPosition) {
        if (!isBannerShown) {

            Activity activity = TPNEnvironmentBase.getActivity().get();

            // Height follows the adaptive banner size for this device; for example 50 dp at a
            // screen density of 2.0 becomes 100 px.
            int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
            int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);

            // Stretch to the width of the screen
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);

            // Only -1 pins the banner to the bottom; any other value leaves it at the top of the
            // full-screen layout.
            if (viewPosition == -1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            bannerAd.setLayoutParams(params);

            // Black background behind the banner
            bannerAd.setBackgroundColor(Color.BLACK);

            bannerAd.setGravity(Gravity.CENTER);
            bannerAd.setHorizontalGravity(Gravity.CENTER);
            bannerAd.setVerticalGravity(Gravity.CENTER);
            // A full-screen RelativeLayout wraps the banner so the bottom-alignment rule is
            // relative to the whole content view.
            screenLayoutForBanner = new RelativeLayout(activity);
            screenLayoutForBanner.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            screenLayoutForBanner.addView(bannerAd);
            TPNEnvironmentBase.getActivity().getContentView().addView(screenLayoutForBanner);

            isBannerShown = true;


        }
    }

    @Override
    public void destroyBanner() {
        TPNEnvironmentBase.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != bannerAd) {
                    // The id is read before destroy and the null assignment, because the close
                    // notice still needs it.
                    String adUnitId = bannerAd.getAdUnitId();
                    removeBannerView();
                    bannerAd.destroy();
                    // From here on showBanner returns early until cacheBanner creates a new view.
                    bannerAd = null;
                    bannerWrapper.notifyClosed(adUnitId);
                }

            }
        });

    }

    public void removeBannerView() {
        // Only detaches the layout; bannerAd itself stays alive for destroyBanner to destroy.
        if (isBannerShown) {
            TPNEnvironmentBase.getActivity().getContentView().removeView(screenLayoutForBanner);
            isBannerShown = false;
        }
    }

    @Override
    public void cacheAppOpen(String adUnitID) {
        // Enabled before the initialization check, so lifecycle events are forwarded after the
        // first cache call even while the SDK is not ready.
        this.appOpenDelegate.isAbleToCallLua = true;

        if (!this.isAppLovinSdkInitialized) {
            appOpenWrapper.notifyAvailabilityChanged(adUnitID, false);
            return;
        }

        Log.d(TAG, "cacheAppOpen for adUnitID " + adUnitID);
        Activity activity = TPNEnvironmentBase.getActivity().get();
        this.appOpenAd = new MaxAppOpenAd(adUnitID, activity);
        this.appOpenAd.setListener(appOpenDelegate);
        this.appOpenAd.loadAd();

    }


    @Override
    public void showAppOpen(String adUnitID) {

        Log.d(TAG, "showAppOpen for adUnitID " + adUnitID);

        if (appOpenAd != null && appOpenAd.isReady()) {
            appOpenAd.showAd(adUnitID);
        } else {
            // With no ready app-open ad, an immediate close is reported, as for the other formats.
            appOpenWrapper.notifyClosed(adUnitID);
        }
    }

    @Override
    protected void addWrappers() {
        // Each wrapper is stored in a field and added to the inherited wrappers list in one
        // expression; init reads these fields.
        wrappers.add(this.appOpenWrapper = new AppOpenWrapper(this));
        wrappers.add(this.interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(this.bannerWrapper = new BannerWrapper(this));
        wrappers.add(this.incentivizedWrapper = new IncentivizedWrapper(this));
        wrappers.add(this.tpnAppLovinWrapper = new TPNAppLovinWrapper(this));
    }
}
