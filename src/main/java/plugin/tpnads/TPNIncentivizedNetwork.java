/*
 * Calls IncentivizedWrapper forwards from Lua, each given a zone id.
 */
package plugin.tpnads;

public interface TPNIncentivizedNetwork {
    void cacheIncentivized(String zoneId);

    void showIncentivized(String zoneId);
}
