package plugin.tpnsingular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;
import com.singular.sdk.Singular;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import plugin.tpnlibrarybase.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private LuaHost host;
    private LuaState L;

    @Before
    public void load() throws Exception {
        host = new LuaHost(Robolectric.buildActivity(Activity.class).setup().get());
        L = host.load("tpnsingular");
        Singular.sent.clear();
    }

    @Test
    public void initSetsSingularUpOnce() {
        host.call(L, "init", "key", "secret", false, true, "fb1", true);
        host.call(L, "init", "other", "secret", true, false, "fb2", false);

        assertEquals(Arrays.asList("init apiKey=key facebookAppId=fb1 logging=true", "limitDataSharing true",
                "trackingUnder13 true"), Singular.sent);
    }

    @Test
    public void setUserIdSetsTheCustomUserId() {
        host.call(L, "setUserId", "player-7");
        assertEquals(Arrays.asList("customUserId player-7"), Singular.sent);
    }

    @Test
    public void setFCMDeviceTokenPassesTheToken() {
        host.call(L, "setFCMDeviceToken", "token-1");
        assertEquals(Arrays.asList("fcmDeviceToken token-1"), Singular.sent);
    }

    @Test
    public void logEventSendsTheEventAndAdImpressionsAsAdRevenue() throws Exception {
        Bundle level = new Bundle();
        level.putInt("level", 3);
        host.call(L, "logEvent", "level_up", level);
        assertEquals(Arrays.asList("event level_up {\"level\":3}"), Singular.sent);

        Singular.sent.clear();
        Bundle impression = new Bundle();
        impression.putString("ad_format", "REWARDED");
        impression.putString("ad_platform", "AppLovin");
        impression.putString("ad_source", "net");
        impression.putString("ad_unit_name", "unit");
        impression.putDouble("value", 0.25);
        impression.putString("ad_location", "shop");
        impression.putString("currency", "USD");
        impression.putString("country_code", "BR");
        host.call(L, "logEvent", "tp_ad_impression_revenue", impression);

        assertEquals(2, Singular.sent.size());
        JSONObject adData = new JSONObject(Singular.sent.get(0).substring("adRevenue ".length()));
        assertEquals("AppLovin", adData.getString("ad_platform"));
        assertEquals("USD", adData.getString("ad_currency"));
        assertEquals(0.25, adData.getDouble("ad_revenue"), 0);
        assertEquals("REWARDED", adData.getString("ad_type"));
        assertEquals("net", adData.getString("ad_network_name"));
        assertEquals("unit", adData.getString("ad_unit_name"));
        assertEquals("shop", adData.getString("ad_placement_name"));
        assertEquals("BR", adData.getString("ad_group_name"));
        assertTrue(Singular.sent.get(1).startsWith("event tp_ad_impression_revenue {"));
        assertEquals(8, new JSONObject(Singular.sent.get(1).substring("event tp_ad_impression_revenue ".length())).length());
    }

    @Test
    public void logPurchaseSendsRevenue() {
        host.call(L, "logPurchase", 0.99, "USD", "coins_100", "receipt");
        // the product id is not a purchase's JSON, so the revenue goes without a receipt
        assertEquals(Arrays.asList("revenue USD 0.99 (no receipt)"), Singular.sent);
    }
}
