// Stand-in for IAS Avid (viewability): a deferred session is told when its ad is ready; it measures nothing.
package com.integralads.avid.library.pelmevex.session;

public class AvidDeferredAdSessionListener {
    public void recordReadyEvent() {
    }
}
