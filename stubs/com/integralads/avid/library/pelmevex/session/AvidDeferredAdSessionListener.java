// Stand-in for IAS Avid (viewability): a deferred session is told when its ad is ready.
package com.integralads.avid.library.pelmevex.session;

public class AvidDeferredAdSessionListener {
    private boolean ready;

    public void recordReadyEvent() {
        ready = true;
    }
}
