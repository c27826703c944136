/*
 * Base class for one ad's lifecycle: it holds the request, the ad's identifiers, its HTML and a
 * State value, and the notify methods move it between states. The id setters also fill a
 * placeholder-to-value macros map that get reads back. show checks that the ad is READY and an SD
 * card is present, posts OnAdShowing to TrackerManager, and opens AdViewActivity once. Subclasses
 * supply getReplacedHtml, and TrackerManager clones the state when it posts events.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.TrackerManager;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class AdState implements Cloneable {

    public enum State {

        /**
         * The int values run from -1 for CREATED up to 6 for DESTROYED; isLoaded, isClosed and
         * isFailed compare enum constants, not these numbers.
         */
        CREATED(-1), DID_LOAD(0), DID_FAIL(1), READY(2), SHOW(3), CLOSE(4), WILL_CLEANUP(5), DESTROYED(6);
        final int state;

        State(int i) {
            this.state = i;
        }

        public int getValue() {
            return this.state;
        }
    }
    /**
     * Volatile so a state set on one thread is seen by readers on others; notifyFailed is the only
     * notify method that checks the current state before setting it.
     */
    protected volatile State state;
    public boolean clicked;

    private final AdLoadRequestEvent request;
    protected Long created;
    protected volatile String html;
    public boolean showing;
    protected String replacedHtml;
    /**
     * Placeholder to value, for example "%ZONE%" to the request's zone. %LINE_ITEM_ID% is written
     * by both setAdId and setLineItemId, and %CRID% by both setCreativeId and setLocalAdId, so
     * whichever setter ran last wins.
     */
    private HashMap<String, String> macros = new HashMap<String, String>();
    protected boolean rewardedConfirmation;
    public String brandName;
    public String productType;
    public String adId;
    public String creativeId;
    public String orderId;
    public String lineItemId;
    public String localAdId;
    public String localUrl;
    private volatile JSONObject dfpJSON;
    private final String type;
    private AdSource adSource;

    /**
     * The request must not be null, because its zone is read here for %ZONE%.
     */
    public AdState(AdLoadRequestEvent request, String type) {
        this.type = type;
        this.request = request;
        this.state = State.CREATED;
        this.rewardedConfirmation = false;
        this.created = System.currentTimeMillis();
        macros.put("%WORKFLOW%", type);
        macros.put("%ZONE%", request.getZone());
    }

    /**
     *
     * @return clone of object
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy through Object.clone: the copy shares the macros map, request and dfpJSON
        // with the original, but a field assigned on one after cloning is not seen by the other.
        return super.clone();
    }

    public String get(String key) {
        return macros.get(key);
    }

    public String getAdId() {
        // The id getters return an empty string in place of null, so callers never get null from
        // them.
        return adId == null ? "" : adId;
    }

    public AdSource getAdSource() {
        return adSource;
    }

    public String getBrandName() {
        return brandName == null ? "" : brandName;
    }

    public String getCode() {
        return request.getCode();
    }

    public String getCreativeId() {
        return creativeId == null ? "" : creativeId;
    }

    public JSONObject getDfpJSON() {
        return dfpJSON;
    }

    public String getHtml() {
        return html;
    }

    public String getLineItemId() {
        return lineItemId == null ? "" : lineItemId;
    }

    public String getLocalAdId() {
        return localAdId;
    }

    public String getLocalUrl() {
        return localUrl != null ? localUrl : "";
    }

    public HashMap<String, String> getMbrixVars() {
        return this.request.getMbrixVars();
    }

    public String getOrderId() {
        return orderId == null ? "" : orderId;
    }

    public String getProductType() {
        return this.productType;
    }

    public abstract String getReplacedHtml();

    public final AdLoadRequestEvent getRequestEvent() {
        return this.request;
    }

    public long getTimeCreated() {
        return this.created;
    }

    public String getType() {
        return type;
    }

    public String getURL() {
        return getLocalUrl();
    }

    public String getZone() {
        // Empty string when there is no request or the request has no zone.
        return request == null || request.getZone() == null ? "" : request.getZone();
    }

    public boolean hasRewardedConfirmation() {
        return this.rewardedConfirmation;
    }

    /**
     * is ad clicked by user
     */
    public boolean isClicked() {
        return this.clicked;
    }

    public boolean isClosed() {
        // CLOSE, WILL_CLEANUP and DESTROYED all count as closed; the result is logged before it is
        // returned.
        Loggy.controller("url: " + getLocalUrl() + ", " + "isClosed: " + (this.state == State.CLOSE || this.state == State.WILL_CLEANUP || this.state == State.DESTROYED));
        return this.state == State.CLOSE || this.state == State.WILL_CLEANUP || this.state == State.DESTROYED;
    }

    public boolean isFailed() {
        Loggy.controller("url: " + getLocalUrl() + ", " + "isFailed: " + (this.state == State.DID_FAIL));
        return this.state == State.DID_FAIL;
    }

    /**
     * Whether the ad has loaded or is ready to show.
     */
    public boolean isLoaded() {
        Loggy.controller("url: " + getLocalUrl() + ", " + "isReady: " + (this.state == State.DID_LOAD || this.state == State.READY));
        // DID_LOAD counts as loaded as well as READY, but show accepts only READY.
        return this.state == State.DID_LOAD || this.state == State.READY;
    }

    /**
     * Always true here.
     */
    public boolean loadDone() {
        return true;
    }

    public void loadHTML(Context context) {
        Notifier.getInstance().loadHtml(context, this);
    }

    public void notifyAdShown(Context context) {
        Loggy.controller("adShown");
        Notifier.getInstance().notifyAdShown(context, this);
    }

    public void notifyClose() {
        Loggy.controller("notifyClose");
        this.state = State.CLOSE;
    }

    public void notifyDestroy() {
        Loggy.controller("notifyDestroy");
        this.state = State.DESTROYED;
    }

    /**
     * The DID_FAIL check inside a synchronized method means repeated failure reports reach
     * Notifier only once. Notifier gets this object, while PelmeVexService gets the state
     * argument, which the calls in show pass as this.
     */
    public synchronized void notifyFailed(Context context, AdState state) {
        if (this.state == State.DID_FAIL) {
            Loggy.controller("ad already failed. dropping additional - notifyFailed call");
            return;
        }
        this.state = State.DID_FAIL;
        Loggy.controller("notifyFailed");
        Notifier.getInstance().notifyFailed(context, this);
        PelmeVexService.addAdStateForListener(state);
    }

    public void notifyReady() {
        state = State.READY;
    }

    public void notifyRewardConfirmation(Context context) {
        Loggy.controller("notifyRewardConfirmation");
        this.rewardedConfirmation = true;
        Notifier.getInstance().notifyRewardConfirmation(context, this);
    }

    public void notifyShow() {
        Loggy.controller("notifyShow");
        this.state = State.SHOW;
    }

    public void notifyWillCleanup() {
        Loggy.controller("notifyWillCleanup");
        this.state = State.WILL_CLEANUP;
    }

    public void setAd(String ad) {
        setLocalAdId(ad);
    }

    public void setAdId(String adId) {
        this.adId = adId;
        macros.put("%LINE_ITEM_ID%", adId);
    }

    public void setAdSource(AdSource adSource) {
        this.adSource = adSource;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
        macros.put("%CRID%", creativeId);
    }

    public void setDfpJSON(JSONObject dfpJSON) {
        this.dfpJSON = dfpJSON;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
        macros.put("%LINE_ITEM_ID%", lineItemId);
    }

    public void setLocalAdId(String localAdId) {
        macros.put("%CRID%", localAdId);
        this.localAdId = localAdId;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    /**
     * Merges into the request's own map: null clears it, and otherwise keys are added or
     * overwritten while other keys stay. Clones share the request, so they see the change too.
     */
    public void setMbrixVars(HashMap<String, String> vars) {
        if (vars == null) {
            this.request.getMbrixVars().clear();
        } else {
            for (String key : vars.keySet()) {
                this.request.getMbrixVars().put(key, vars.get(key));
            }
        }
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
        macros.put("%ORDID%", orderId);
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setReplacedHtml(String replHtml) {
        this.replacedHtml = replHtml;
    }

    public void show(Context context) {
        this.show(context, false);
    }

    /**
     * Fails through notifyFailed when the state is not READY or no SD card is present. OnAdShowing
     * is posted, with the type as its value, before the showing check, so a second call posts the
     * event again but doesn't start a second activity.
     */
    public void show(Context context, boolean differentTask) {
        if (this.state != State.READY) {
            notifyFailed(context, this);
            return;
        }
        if (!Utils.isSdCardPresent()) {
            notifyFailed(context, this);
            return;
        }
        TrackerManager.getInstance().postEvent(TrackerManager.OnAdShowing, getType(), this);
        Loggy.controller("show");

        if (this.showing) {
            return;
        }
        this.showing = true;

        Intent intent = new Intent(context, AdViewActivity.class);
        intent.putExtra("url", this.localUrl);
        // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, since Android refuses
        // startActivity from such a context without it.
        if (differentTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("adunit", getZone());
        intent.putExtra("socialrewards", true);
        context.startActivity(intent);
    }
}
