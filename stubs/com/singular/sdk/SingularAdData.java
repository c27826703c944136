// Stand-in for the Singular SDK's ad revenue record: its fields as JSON.
package com.singular.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the record as JSON keys; a JSONException from put, such as a non-finite revenue, becomes
 * IllegalArgumentException.
 */
public class SingularAdData extends JSONObject {
    public SingularAdData(String platform, String currency, double revenue) {
        with("ad_platform", platform);
        with("ad_currency", currency);
        with("ad_revenue", revenue);
    }

    private SingularAdData with(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }

    public SingularAdData withAdType(String adType) {
        return with("ad_type", adType);
    }

    public SingularAdData withNetworkName(String networkName) {
        return with("ad_network_name", networkName);
    }

    public SingularAdData withAdUnitName(String adUnitName) {
        return with("ad_unit_name", adUnitName);
    }

    public SingularAdData withAdPlacementName(String placementName) {
        return with("ad_placement_name", placementName);
    }

    public SingularAdData withAdGroupName(String adGroupName) {
        return with("ad_group_name", adGroupName);
    }
}
