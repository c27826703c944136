// Stand-in for IAS Avid (viewability): the context a session is started with.
package com.integralads.avid.library.pelmevex.session;

public class ExternalAvidAdSessionContext {
    public final String partnerVersion;
    public final boolean deferred;

    public ExternalAvidAdSessionContext(String partnerVersion, boolean deferred) {
        this.partnerVersion = partnerVersion;
        this.deferred = deferred;
    }
}
