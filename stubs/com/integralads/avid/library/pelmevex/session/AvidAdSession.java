// Stand-in for IAS Avid (viewability): a session keeps its views until it ends; it measures nothing.
package com.integralads.avid.library.pelmevex.session;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AvidAdSession {
    private final List<View> obstructions = new ArrayList<>();
    private View adView;
    private boolean ended;

    public void registerAdView(View view, Activity activity) {
        adView = view;
    }

    public void registerFriendlyObstruction(View view) {
        obstructions.add(view);
    }

    public void endSession() {
        ended = true;
        adView = null;
        obstructions.clear();
    }
}
