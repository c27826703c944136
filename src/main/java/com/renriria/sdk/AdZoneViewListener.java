/*
 * Callbacks that AdZoneView's wrapped request listener calls with the view itself, each only when
 * a listener was passed to loadAd.
 */
package com.renriria.sdk;

/**
 * Event callbacks for the {@link AdZoneView}.
 */
public interface AdZoneViewListener {

    void OnClicked(AdZoneView adZoneView);

    void OnCollapsed(AdZoneView adZoneView);

    void OnExpanded(AdZoneView adZoneView);

    void OnFailed(AdZoneView adZoneView, AdZoneError error);

    void OnLoaded(AdZoneView adZoneView);

    void OnShowFailed(AdZoneView adZoneView, AdZoneError error);

    void OnShown(AdZoneView adZoneView);
}
