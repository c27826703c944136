/*
 * Each AppModuleListener callback is recorded as a line in the list itself, so a test checks the
 * whole sequence with one toString, such as "[loaded inapp, closed inapp]".
 */
package com.apptracker.android.module;

import com.apptracker.android.listener.AppModuleListener;

import java.util.ArrayList;

/** The app's module listener in the tests: it records each callback as a line. */
final class ModuleCalls extends ArrayList<String> implements AppModuleListener {
    public void onModuleCached(String placement) { add("cached " + placement); }
    public void onModuleLoaded(String placement) { add("loaded " + placement); }
    public void onModuleClicked(String placement) { add("clicked " + placement); }
    public void onModuleClosed(String placement) { add("closed " + placement); }
    /**
     * A null error prints as "[null]", as in "failed null [] true" compared with "failed inapp []
     * true".
     */
    public void onModuleFailed(String placement, String error, boolean cached) {
        add("failed " + placement + " [" + error + "] " + cached);
    }
    public void onMediaFinished(boolean success) { add("media " + success); }
}
