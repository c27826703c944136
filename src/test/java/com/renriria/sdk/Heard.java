/*
 * Implements the start, ad request and view listener interfaces on one object, so a single
 * instance can watch both an SDK start and an ad. Every callback goes through add, which appends
 * to calls and prints only when a name was given.
 */
package com.renriria.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the callbacks an app hears, in order, such as "OnLoaded" or "OnFailed 30401"; given a
 * name, it also prints each one after that name.
 */
public class Heard implements RewardedAdRequestListener, AdZoneViewListener, InitializationListener {
    public final List<String> calls = new ArrayList<>();
    private final String printAs;

    /**
     * The unnamed form records without printing.
     */
    public Heard() {
        this(null);
    }

    public Heard(String printAs) {
        this.printAs = printAs;
    }

    private void add(String call) {
        calls.add(call);
        if (printAs != null) {
            System.out.println(printAs + ": " + call);
        }
    }

    @Override public void onSuccess() { add("onSuccess"); }
    /**
     * Errors are appended through string concatenation, so the recorded text is the error's string
     * form, which the tests expect to be its numeric code.
     */
    @Override public void onFailure(AdZoneError error) { add("onFailure " + error); }
    @Override public void OnLoaded(AdRequest adRequest) { add("OnLoaded"); }
    @Override public void OnFailed(AdRequest adRequest, AdZoneError e) { add("OnFailed " + e); }
    @Override public void OnShown(AdRequest adRequest) { add("OnShown"); }
    @Override public void OnShowFailed(AdRequest adRequest, AdZoneError e) { add("OnShowFailed " + e); }
    @Override public void OnClicked(AdRequest adRequest) { add("OnClicked"); }
    @Override public void OnExpanded(AdRequest adRequest) { add("OnExpanded"); }
    @Override public void OnCollapsed(AdRequest adRequest) { add("OnCollapsed"); }
    @Override public void OnRewarded(AdRequest adRequest) { add("OnRewarded"); }
    /**
     * The view overloads record the same strings as the request overloads, so an expected list
     * does not say which kind of object raised a callback.
     */
    @Override public void OnClicked(AdZoneView view) { add("OnClicked"); }
    @Override public void OnCollapsed(AdZoneView view) { add("OnCollapsed"); }
    @Override public void OnExpanded(AdZoneView view) { add("OnExpanded"); }
    @Override public void OnFailed(AdZoneView view, AdZoneError error) { add("OnFailed " + error); }
    @Override public void OnLoaded(AdZoneView view) { add("OnLoaded"); }
    @Override public void OnShowFailed(AdZoneView view, AdZoneError error) { add("OnShowFailed " + error); }
    @Override public void OnShown(AdZoneView view) { add("OnShown"); }
}
