/*
 * App-open calls a network implements for AppOpenWrapper's Lua functions.
 */
package plugin.tpnads;

public interface TPNAppOpenNetwork {
    void cacheAppOpen(String adUnitId);

    void showAppOpen(String adUnitId);
}
