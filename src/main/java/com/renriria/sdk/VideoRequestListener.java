package com.renriria.sdk;

/**
 * Listener an app may set on a request for its video ad.
 */
public interface VideoRequestListener {
}
