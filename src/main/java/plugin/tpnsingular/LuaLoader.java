/*
 * Exposes a Lua module whose five functions forward arguments from the Lua stack to the Singular
 * SDK. invoke builds the module table, and each entry delegates to a private method. Each of these
 * methods reads positional arguments with check calls and returns 0, pushing no Lua results. init
 * configures the SDK once per process and reads the application context from TPNEnvironmentBase,
 * so the current activity must be set first. logEvent also routes ad impression revenue into a
 * structured ad-revenue report.
 */
package plugin.tpnsingular;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.tpnlibrarybase.TPNEnvironmentBase;

public class LuaLoader implements JavaFunction {
    private static final String TAG = "TPNSingular";

    /**
     * Static, so once init has completed, later init calls in the process do nothing, even with
     * different arguments.
     */
    private static boolean initialized = false;

    @Override
    public int invoke(LuaState L) {
        ModuleFunction[] functions = new ModuleFunction[] {
            new ModuleFunction("init", new JavaFunction() {
                @Override
                public int invoke(LuaState L) { return LuaLoader.this.init(L); }
            }),
            new ModuleFunction("setUserId", new JavaFunction() {
                @Override
                public int invoke(LuaState L) { return LuaLoader.this.setUserId(L); }
            }),
            new ModuleFunction("logEvent", new JavaFunction() {
                @Override
                public int invoke(LuaState L) { return LuaLoader.this.logEvent(L); }
            }),
            new ModuleFunction("logPurchase", new JavaFunction() {
                @Override
                public int invoke(LuaState L) { return LuaLoader.this.logPurchase(L); }
            }),
            new ModuleFunction("setFCMDeviceToken", new JavaFunction() {
                @Override
                public int invoke(LuaState L) { return LuaLoader.this.setFCMDeviceToken(L); }
            })

        };
        // The returned count tells Lua how many values invoke left on the stack: here, the module
        // table.
        return L.pushModuleTable(functions);
    }

    private int init(LuaState L) {
        if (!initialized) {
            // Arguments are positional: api key, secret, data-sharing flag, under-13 flag, app id
            // and logging flag. The check calls reject a missing or mistyped one.
            String apiKey = L.checkString(1);
            String secretKey = L.checkString(2);
            boolean dataSharingEnabled = L.checkBoolean(3);
            boolean under13 = L.checkBoolean(4);
            String appId = L.checkString(5);
            boolean enableLogging = L.checkBoolean(6);

            SingularConfig config;

            // The two branches differ only in whether SDK logging is switched on.
            if (enableLogging) {
                config = new SingularConfig(apiKey, secretKey)
                        .withFacebookAppId(appId)
                        .withLoggingEnabled();
            } else {
                config = new SingularConfig(apiKey, secretKey)
                        .withFacebookAppId(appId);
            }
            // getActivity() returns null until setCurrentActivity runs. In that case this line
            // throws before initialized is set, so a later init can try again.
            Singular.init(TPNEnvironmentBase.getActivity().getAppContext(), config);
            // The Lua flag says whether sharing is enabled, while the SDK call takes whether to
            // limit it, hence the negation: passing true gives limitDataSharing(false).
            Singular.limitDataSharing(!dataSharingEnabled);
            if (under13) {
                Singular.trackingUnder13();
            }

            // Set only after every SDK call above has returned.
            initialized = true;
        }

        return 0;
    }

    private int setUserId(LuaState L) {
        String userId = L.checkString(1);       //Get the first argument
        Singular.setCustomUserId(userId);
        return 0;
    }

    private void logAdRevenue(Bundle data) {
        String adType = data.getString("ad_format");
        String platform = data.getString("ad_platform");
        String adNetworkClassName = data.getString("ad_source");
        String adUnitName = data.getString("ad_unit_name");
        // Bundle.getDouble yields 0.0 when "value" is absent, and getString yields null for
        // missing keys, so an incomplete bundle still produces a report.
        Double revenue = data.getDouble("value");
        String adPlacementName = data.getString("ad_location");
        String revenueCurrencyISO4217Code = data.getString("currency");
        String adGroupName = data.getString("country_code");

        // Platform, currency and revenue go into the constructor; the remaining fields are
        // attached afterwards.
        SingularAdData adData = new SingularAdData(platform, revenueCurrencyISO4217Code, revenue);

        adData.withAdType(adType);
        adData.withNetworkName(adNetworkClassName);
        adData.withAdUnitName(adUnitName);
        adData.withAdPlacementName(adPlacementName);
        adData.withAdGroupName(adGroupName);

        Singular.adRevenue(adData);
    }


    private int logEvent(LuaState L) {
        String eventName = L.checkString(1);
        Bundle data = L.checkBundle(2);

        // An ad impression is reported twice: first as ad revenue here, then below as an ordinary
        // event with the same bundle.
        if (eventName.equals("tp_ad_impression_revenue")) {
            logAdRevenue(data);
        }

        // Convert all the key-value pairs of the 'Bundle' to a 'JSONObject' for Singular.
        JSONObject data_json = new JSONObject();
        for (String key_param : data.keySet()) {
            try {
                // A value the JSON object rejects is logged and skipped, so the event is still
                // sent with the remaining keys.
                data_json.put(key_param, data.get(key_param));
            } catch (JSONException e) {
                Log.d(TAG, "Fail to add the parameter in event: " + eventName + " | " + key_param + ". Error: " + e.getMessage());
            }
        }

        Singular.eventJSON(eventName, data_json);
        return 0;
    }

    private int logPurchase(LuaState L) {
        // checkNumber gives a double, which is boxed for the revenue call.
        Double product_price = L.checkNumber(1);
        String product_currency_ISO4217_code = L.checkString(2);
        String product_id = L.checkString(3);
        String product_receipt = L.checkString(4);

        Purchase purchaseMock = null;
        try {
            // If building the Purchase throws, the error is logged and revenue is still reported,
            // with a null purchase.
            purchaseMock = new Purchase(product_id, product_receipt);
        } catch (JSONException e) {
            Log.d(TAG, "Fail to logPurchase: " + e.getMessage());
        }


        Singular.revenue(product_currency_ISO4217_code, product_price, purchaseMock);
        return 0;
    }

    private int setFCMDeviceToken(LuaState L) {
        String fcmDeviceToken = L.checkString(1);
        Singular.setFCMDeviceToken(fcmDeviceToken);
        return 0;
    }
}
