// Stand-in for IAS Avid (viewability): a session that is handed its views and measures nothing.
package com.integralads.avid.library.pelmevex.session;

import android.app.Activity;
import android.view.View;

public class AvidAdSession {
    public void registerAdView(View view, Activity activity) {
    }

    public void registerFriendlyObstruction(View view) {
    }

    public void endSession() {
    }
}
