// Stand-in for the MoPub SDK's initialization listener.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
