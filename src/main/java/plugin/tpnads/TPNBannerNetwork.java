package plugin.tpnads;

public interface TPNBannerNetwork {
    void cacheBanner(String adUnitId);

    // viewPosition -1 puts the banner at the bottom of the screen
    void showBanner(String adUnitId, int viewPosition);

    void destroyBanner();
}
