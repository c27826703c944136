// Stand-in for IAS Avid (viewability): a video session that is told when its ad is ready.
package com.integralads.avid.library.pelmevex.session;

public class AvidVideoAdSession extends AvidAdSession {
    private final AvidDeferredAdSessionListener listener = new AvidDeferredAdSessionListener();

    public AvidDeferredAdSessionListener getAvidDeferredAdSessionListener() {
        return listener;
    }
}
