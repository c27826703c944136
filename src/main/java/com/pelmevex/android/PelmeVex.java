package com.pelmevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelmevex.android.service.Errors;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.PelmeVexServiceListener;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.OfflineMetrics;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.Notifier;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PelmeVex is central object used to initialize the PelmeVex framework and to manage multiple ad
 * controllers. A proper lifecycle for the PelmeVex agent is firstly to
 * call PelmeVex#deviceInit(Context, String, String, boolean) followed by PelmeVex#engineStart(Context).
 * Invoking PelmeVex#engineStop(Context) stops the engine.
 */
public class PelmeVex {

    /**
     * Shared with broadcastReceiver. While it is null, every engine broadcast is dropped.
     */
    private static PelmeVexServiceListener serviceListener;

    /**
     * Properly resumes the service after it has been paused or stopped.
     * 
     * @param context {@link Context}
     */
    public static void appWillEnterForeground(final Context context) {
        // Uses the application context, as appWillEnterBackground and setServiceListener do, so
        // the same receiver is registered and unregistered against one context.
        PelmeVexService.registerBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);
        PelmeVexService.action(context, "app-resumed");

    }

    /**
     * Pauses the service with an option if the ad has now been closed.
     * 
     * @param context {@link Context}
     * @param closed true if the ad has been closed
     */
    public static void appWillEnterBackground(final Context context, final boolean closed) {
        Bundle bundle = new Bundle();
        // The "closed" extra is "Closed" when the ad was closed and "Pause" otherwise.
        bundle.putString("closed", closed ? "Closed"
                : "Pause");
        PelmeVexService.unregisterBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);
        PelmeVexService.action(context, "app-paused", bundle);
    }

    /**
     * Returns the controller that matches the zone.
     * 
     * @param adUnit Your zone ID.
     * @return controller matching the ad unit.
     */
    public static AdState getAdController(final String adUnit) {
        return PelmeVexService.getByZone(adUnit);
    }

    /**
     * Retrieve a Hashmap with values necessary to identify the player in PelmeVex reports.
     * 
     * @param context {@link Context}
     * @return HashMap with values necessary to identify the player in PelmeVex reports.
     */
    public static HashMap<String, String> getSocialVars(final Context context) {
        return PelmeVexService.getSocialVars();
    }

    /**
     * Call this at the start of the application with values specific to the game.
     * 
     * @param context {@link Context}
     * @param serverUrl URL for the PelmeVex application server.
     * @param gameCode Application id.
     * @param minimumLogMode logging flag.
     */
    public static void deviceInit(final Context context, final String serverUrl, final String gameCode,
                                  final boolean minimumLogMode) {
        deviceInit(context, serverUrl, gameCode, minimumLogMode, new HashMap<String, String>());
    }

    /**
     * Call this at the start of the application with values specific to the game.
     * 
     * @param context {@link Context}
     * @param serverUrl URL for the PelmeVex application server.
     * @param gameCode Application id.
     * @param minimumLogMode logging flag.
     * @param mbrixVars extra values passed along with the request.
     */
    public static void deviceInit(final Context context, final String serverUrl, final String gameCode,
                                  final boolean minimumLogMode, final HashMap<String, String> mbrixVars) {
        Bundle extras = new Bundle();
        PelmeVexService.setLoadedContext(context);

        // Caller values are copied first, so a caller key named server-url, app-id or loggy is
        // overwritten by the fixed values below.
        for (String key : mbrixVars.keySet()) {
            extras.putString(key, mbrixVars.get(key));
        }
        extras.putString("server-url", serverUrl);
        extras.putString("app-id", gameCode);
        extras.putBoolean("loggy", minimumLogMode);

        PelmeVexService.action(context, "device-init", extras);
    }

    /**
     * Starts the engine.
     * 
     * @param context {@link Context}
     */
    public static void engineStart(final Context context) {
        PelmeVexService.action(context, "engine-start");
    }

    /**
     * Stops the engine.
     * 
     * @param context {@link Context}
     */
    public static void engineStop(final Context context) {
        PelmeVexService.action(context, "engine-stop");
    }

    
    
    /**
     * Initiates a controller to manage the specified ad unit. An existing controller is reused
     * unless it is closed, failed or older than 30 minutes.
     * 
     * @param context {@link Context}
     * @param requestEvent the ad load request.
     */
    public static void initAdController(final Context context, final AdLoadRequestEvent requestEvent) {
        Loggy.service("adLoadReqeust()");
        AdState controller = getAdController(requestEvent.getZone());

        // 30 * 60000 = 1,800,000 ms.
        long controllerTimeout = 30 * 60000; // 30 mins

        if (controller != null) {
            // Age is measured from creation, not from the last load. A controller created 31
            // minutes ago is replaced even if it is loaded.
            Long controllerAge = System.currentTimeMillis() - controller.getTimeCreated();

            boolean recreate = controller.isClosed() || controller.isFailed()
                    || controllerAge > controllerTimeout;

            if (recreate) {
                // The stale entry is removed so that the init-ad action below creates a new
                // controller for the zone.
                PelmeVexService.removeByZone(requestEvent.getZone());
            } else {
                // A reused controller is announced again only if it is loaded. Otherwise the
                // method returns without sending a new request.
                if (controller.isLoaded()) {
                    controller.notifyReady();
                    Notifier.getInstance().notifyLoaded(controller, false);
                }
                return;
            }

        }

        Bundle requestBundle = new Bundle();
        // Uses the same key as Targets.AD_UNIT.
        requestBundle.putString("adunit", requestEvent.getZone());
        PelmeVexService.action(context, "init-ad",
                Utils.hashMapToBundle(requestEvent.getMbrixVars(), requestBundle));
    }

    /**
     * Sets the PelmeVex variables to be sent to the service.
     * 
     * @param context {@link Context}
     * @param mbvars {@link HashMap} of string variables identifying the current user.
     */
    public static void setMbrixVars(final Context context, final HashMap<String, String> mbvars) {

        Bundle extras = new Bundle();

        PelmeVexService.action(context, "set-social-vars",
                Utils.hashMapToBundle(mbvars));
    }

    /**
     * Attach listener and reattach listener to the service listeners. As well as notify user
     * of any loaded ready ads, or adClosed views need to dismissed.
     * 
     * @param context {@link Context}
     * @param listener listener for the PelmeVex service.
     * @param minimized if false, sends action resumed (or paused when the listener is null).
     * 
     */
    public static void setServiceListener(final Context context,
                                          final PelmeVexServiceListener listener,
                                          final boolean minimized) {
        // The listener is stored before the receiver is registered, so any broadcast that arrives
        // right after registration reaches it.
        serviceListener = listener;

        Loggy.service("setServiceListener:listener:" + listener);

        if (listener != null) {
            PelmeVexService.registerBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);
            // Replays state the listener may have missed. Only one callback fires, and device init
            // takes precedence over engine started.
            if (!PelmeVexService.hasInit().isEmpty()) {
                Loggy.service("Device init onResume");
                serviceListener.onDeviceInitialized();
            } else if (!PelmeVexService.hasStarted().isEmpty()) {
                Loggy.service("onServiceStarted onResume");
                serviceListener.onServiceStarted();
            }
            // Set listeners for adReady, adFailed
            ArrayList<AdState> adStateListeners = PelmeVexService.getAdStateListners();
            // Failure is checked first, so a controller that reports both failed and loaded is
            // delivered only as a failure.
            for (int x = 0; x < adStateListeners.size(); x++) {
                Loggy.service("setListeners for adReady or adFailed");
                if (adStateListeners.get(x).isFailed()) {
                    serviceListener.onAdDidFail(adStateListeners.get(x));
                } else if (adStateListeners.get(x).isLoaded()) {
                    serviceListener.onAdDidLoad(adStateListeners.get(x));
                }
            }
            // Re dismiss controllers
            ArrayList<AdState> adClosedControllers = PelmeVexService.getClosedControllers();

            Loggy.activity("AdClosedControllers size " + adClosedControllers.size());

            OfflineMetrics mOfflineMetrics = null;
            // Each closed controller is delivered once here. When offline metrics can run, one
            // delayed metric is also added per controller.
            for (int i = 0; i < adClosedControllers.size(); i++) {
                Loggy.service("setServiceListener:adController:" + adClosedControllers.get(i));

                serviceListener.onAdClosed(adClosedControllers.get(i),
                        adClosedControllers.get(i).hasRewardedConfirmation(),
                        adClosedControllers.get(i).getMbrixVars());

                mOfflineMetrics = OfflineMetrics.getInstance(context);
                if (mOfflineMetrics.canRunMetrics()) {
                    mOfflineMetrics.addDelayed();
                }
            }
            // The closed list is purged after the replay, so the next listener does not receive
            // the same closures again.
            PelmeVexService.purgeClosedControllers();

            // When minimized is true, the app-resumed and app-paused actions are not sent; only
            // the listener and the receiver change.
            if (!minimized) {
                PelmeVexService.action(context.getApplicationContext(), "app-resumed");
            }
        } else {
            // Pause is sent before the receiver is unregistered.
            if (!minimized) {
                PelmeVexService.action(context.getApplicationContext(), "app-paused");
            }
            PelmeVexService.unregisterBroadcastReceiver(context.getApplicationContext(), broadcastReceiver);
        }

    }

    /**
     * Broadcast receiver used to pass messages from the engine service to the view layer of the
     * Player.
     */
    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        /**
         * Retrieves the ad controller from the service using zone from the intent extras.
         * 
         * @param intent {@link Intent}
         * @return {@link AdState}
         */
        private AdState adControllerFromIntent(final Intent intent) {
            // The zone is taken from the intent extras. If the service no longer holds that zone,
            // the result is null.
            return PelmeVexService.getByZone(AdLoadRequestEvent.getZone(intent.getExtras()));
        }

        /**
         * Dispatches engine broadcasts to the service listener.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Loggy.service("onReceive:ServiceListner:" + serviceListener);
            Loggy.service("onRecieve:Intent:" + intent);
            // Nothing received here is queued. Missed load, fail and close states reach a later
            // listener only through the replay in setServiceListener.
            if (intent != null && serviceListener != null) {
                String action = intent.getAction();

                if (action.equals("device-initialized")) {
                    serviceListener.onDeviceInitialized();
                } else if (action.equals("engine-started")) {
                    serviceListener.onServiceStarted();
                } else if (action.equals("engine-stopped")) {
                    serviceListener.onServiceStopped();
                } else if (action.equals("ad-did-load")) {
                    AdState controller = adControllerFromIntent(intent);

                    if (controller != null) {
                        serviceListener.onAdDidLoad(controller);
                    } else {
                        // Code 11 is used whenever a broadcast names a zone that has no
                        // controller.
                        serviceListener.onError(Errors.AD_CONTROLLER_NOT_FOUND, Errors.AD_CONTROLLER_NOT_FOUND_MESSAGE);
                    }

                } else if (action.equals("ad-closed")) {
                    AdState controller = adControllerFromIntent(intent);
                    if (controller != null) {
                        serviceListener.onAdClosed(controller,
                                controller.hasRewardedConfirmation(),
                                controller.getMbrixVars());
                    } else {
                        serviceListener.onError(Errors.AD_CONTROLLER_NOT_FOUND, Errors.AD_CONTROLLER_NOT_FOUND_MESSAGE);
                    }
                } else if (action.equals("ad-did-fail")) {
                    AdState controller = adControllerFromIntent(intent);
                    if (controller != null)
                        serviceListener.onAdDidFail(controller);
                    else {
                        serviceListener.onError(Errors.AD_CONTROLLER_NOT_FOUND, Errors.AD_CONTROLLER_NOT_FOUND_MESSAGE);
                    }
                } else if (action.equals("error")) {
                    // If the broadcast carries no error-code, Bundle.getInt returns 0.
                    String errorMessage = intent.getExtras().getString("error-message");
                    int errorCode = intent.getExtras().getInt("error-code");
                    serviceListener.onError(errorCode, errorMessage);

                }

            }
        }
    };
}
