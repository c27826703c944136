// Stand-in for IAS Avid (viewability): the context a session is started with.
package com.integralads.avid.library.pelmevex.session;

public class ExternalAvidAdSessionContext {
    public ExternalAvidAdSessionContext(String partnerVersion, boolean deferred) {
    }
}
