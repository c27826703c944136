// Stand-in for IAS Avid (viewability): a managed video session.
package com.integralads.avid.library.pelmevex.session;

public class AvidManagedVideoAdSession extends AvidAdSession {
    private final AvidVideoPlaybackListener listener = new AvidVideoPlaybackListener();

    public AvidVideoPlaybackListener getAvidVideoPlaybackListener() {
        return listener;
    }
}
