/*
 * Reports ad lifecycle events from a single shared instance. Most methods first post a tracker
 * event through TrackerManager, then send a local broadcast whose Intent action is the event
 * string and whose extras carry the zone under "adunit". notifyAdShown only broadcasts and posts
 * no tracker event. notifyLoaded also adds the local URL, registers the state with PelmeVexService
 * and broadcasts through the service's context rather than a caller's. Receivers must register for
 * these exact action strings.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.TrackerManager;

/**
 * Class notifies publisher about Load, Show, Close, Failed and Reward alerts
 * 
 *
 */
public class Notifier {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final Notifier instance = new Notifier();

	private Notifier() {
	}

	public final static Notifier getInstance() {
		return Notifier.instance;
	}
	
	/**
	 * Reports the load only when Utils says an SD card is present; it always asks for the
	 * OnAdReady tracker post, and notifyLoaded broadcasts through the service's context.
	 */
	public void loadHtml(final Context aContext, final AdState state) {
			if (!Utils.isSdCardPresent()) {
				return;
			}

			notifyLoaded(state, true);
	}

   /**
    * LocalBroadcastManager delivers only inside this app's process, and only to receivers
    * registered for exactly this action string.
    */
   public void notify(Context aContext, String anEvent, Bundle aData) {
        LocalBroadcastManager localbroadcastmanager = LocalBroadcastManager.getInstance(aContext);
        Intent intent = new Intent(anEvent);
        intent.putExtras(aData);
        localbroadcastmanager.sendBroadcast(intent);
    }
	
    public void notifyAdShown(Context aContext, AdState aState) {
        Bundle bundle = new Bundle();
        bundle.putString("adunit", aState.getZone());
        notify(aContext, "ad shown", bundle);
    }

    public void notifyClosed(Context aContext, AdState aState) {
        TrackerManager instance = TrackerManager.getInstance();
        String event = "OnAdClosed";
        String type = aState.getType();
        instance.postEvent(event, type, aState);

        Bundle bundle = new Bundle();
        bundle.putString("adunit", aState.getZone());
        notify(aContext, "ad-closed", bundle);
    }

    /**
     * Synchronized on the singleton, so concurrent failure reports run one at a time; the other
     * notify methods have no such lock.
     */
    public synchronized void notifyFailed(Context aContext, AdState aState) {
        TrackerManager instance = TrackerManager.getInstance();
        String event = "OnAdUnavailable";
        String type = aState.getType();
        instance.postEvent(event, type, aState);

        Bundle bundle = new Bundle();
        bundle.putString("adunit", aState.getZone());
        notify(aContext, "ad-did-fail", bundle);
    }

    /**
     * Listners get notified as to which adstate File has been loaded
     * @param state
     * @param postToServer   whether the OnAdReady event is posted to the trackers
     */
    public void notifyLoaded(AdState state, boolean postToServer) {
        if (postToServer) {
            TrackerManager instance = TrackerManager.getInstance();
            String event = "OnAdReady";
            String type = state.getType();

            instance.postEvent(event, type, state);
        }

        Bundle bundle = new Bundle();
        bundle.putString("url", state.getLocalUrl());
        bundle.putString("adunit", state.getZone());

        // The state is registered before the broadcast so that it is already in place when
        // receivers of ad-did-load act on the event.
        PelmeVexService.addAdStateForListener(state);
        notify(PelmeVexService.instance, "ad-did-load", bundle);
    }

    public void notifyRewardConfirmation(Context aContext, AdState aState) {
        TrackerManager instance = TrackerManager.getInstance();
        String event = "OnAdRewarded";
        String type = aState.getType();
        instance.postEvent(event, type, aState);

        Bundle bundle = new Bundle();
        bundle.putString("adunit", aState.getZone());
        notify(aContext, "reward-confirmation", bundle);
    }
}
