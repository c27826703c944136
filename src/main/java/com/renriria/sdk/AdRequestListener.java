/*
 * Callbacks through which an AdRequest reports loading, showing and clicks; failure callbacks also
 * carry the AdZoneError code.
 */
package com.renriria.sdk;

public interface AdRequestListener {
    void OnLoaded(AdRequest adRequest);

    void OnFailed(AdRequest adRequest, AdZoneError e);

    void OnShown(AdRequest adRequest);

    void OnShowFailed(AdRequest adRequest, AdZoneError e);

    void OnClicked(AdRequest adRequest);

    void OnExpanded(AdRequest adRequest);

    void OnCollapsed(AdRequest adRequest);
}
