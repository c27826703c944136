package plugin.tpnapplovin;

import com.naef.jnlua.ModuleFunction;

import java.util.List;

import plugin.tpnads.TPNAdWrapper;

// The AppLovin plug-in's own Lua functions: privacy, audio and debugger settings, and the screens that revenue events name.
public class TPNAppLovinWrapper extends TPNAdWrapper {
    // kept for init, which Lua may call after these are set
    public boolean isAgeRestrict = false;
    public Boolean isAudioMuted = false;

    public TPNAppLovinWrapper(LuaLoader network) {
        super(network, "revenue");
    }

    @Override
    protected void addFunctions(List<ModuleFunction> functions) {
        LuaLoader applovin = (LuaLoader) network;
        functions.add(new ModuleFunction("setIsAgeRestrictUser", L -> {
            isAgeRestrict = L.checkBoolean(1);
            applovin.setIsAgeRestrictUser(isAgeRestrict);
            return 0;
        }));
        functions.add(new ModuleFunction("setMutedAudio", L -> {
            isAudioMuted = L.checkBoolean(1);
            applovin.setMutedAudio(isAudioMuted);
            return 0;
        }));
        functions.add(new ModuleFunction("showMediationDebugger", L -> {
            applovin.showMediationDebugger();
            return 0;
        }));
        functions.add(new ModuleFunction("enableCreativeDebugger", L -> {
            applovin.enableCreativeDebugger(L.checkBoolean(1));
            return 0;
        }));
        functions.add(stringFunction("setInterstitialScreen", applovin::setInterstitialScreen));
        functions.add(stringFunction("setRewardedScreen", applovin::setRewardedScreen));
    }

    // fields are key, value pairs
    public void notifyRevenuePaid(String adUnitId, Object... fields) {
        send("paid", adUnitId, fields);
    }
}
