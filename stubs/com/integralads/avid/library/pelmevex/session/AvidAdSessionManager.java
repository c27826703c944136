// Stand-in for IAS Avid (viewability): starts the sessions.
package com.integralads.avid.library.pelmevex.session;

import android.content.Context;

/**
 * Each start ignores its arguments and returns a new session.
 */
public class AvidAdSessionManager {
    public static AvidManagedVideoAdSession startAvidManagedVideoAdSession(Context context, ExternalAvidAdSessionContext sessionContext) {
        return new AvidManagedVideoAdSession();
    }

    public static AvidVideoAdSession startAvidVideoAdSession(Context context, ExternalAvidAdSessionContext sessionContext) {
        return new AvidVideoAdSession();
    }
}
