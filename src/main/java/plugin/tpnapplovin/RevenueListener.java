/*
 * Receives AppLovin MAX revenue callbacks and forwards each through the wrapper as a "paid" event,
 * with the ad unit id as the zone id. The event is tagged with the screen last given to setScreen.
 */
package plugin.tpnapplovin;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import plugin.tpnlibrarybase.TPNEnvironmentBase;

// Sends each ad's revenue to Lua, with the keys of the "tp_ad_impression_revenue" analytics event.
public class RevenueListener implements MaxAdRevenueListener {
    private final TPNAppLovinWrapper wrapper;
    /**
     * Null until setScreen runs, in which case ad_location is sent as null.
     */
    private String screen;

    public RevenueListener(LuaLoader network, TPNAppLovinWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // The arguments after the ad unit id alternate key and value, so dispatchEvent pairs them
        // up. The country code is read from the SDK instance bound to the current game activity.
        wrapper.notifyRevenuePaid(ad.getAdUnitId(),
                "ad_platform", "AppLovin",
                "ad_format", ad.getFormat().getLabel(),
                "ad_source", ad.getNetworkName(),
                "ad_unit_name", ad.getAdUnitId(),
                "ad_location", screen,
                "value", ad.getRevenue(),
                "currency", "USD",
                "country_code", AppLovinSdk.getInstance(TPNEnvironmentBase.getActivity().get()).getConfiguration().getCountryCode());
    }
}
