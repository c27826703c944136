/*
 * Calls InterstitialWrapper forwards from Lua, including a readiness check.
 */
package plugin.tpnads;

public interface TPNInterstitialNetwork {
    void showInterstitial(String zoneId);

    void cacheInterstitial(String zoneId);

    boolean hasInterstitialReady(String zoneId);
}
