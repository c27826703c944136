package com.renriria.sdk;

/**
 * Told once how {@link AdZone#Start} ended.
 */
public interface InitializationListener {
    void onSuccess();

    void onFailure(AdZoneError error);
}
