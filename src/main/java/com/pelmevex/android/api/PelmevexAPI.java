/*
 * Gives the host app one entry point to the ad engine and turns engine events into
 * IAdEventsListener calls. initialize, load and show post their work to a main-looper Handler,
 * where it runs in PelmeVex. As the PelmeVexServiceListener, the class hears service events and
 * posts the matching user callback to that same Handler, so host code runs on the main thread.
 * Each callback is wrapped in try/catch, which logs what host code throws instead of letting it
 * reach the looper. adShowing records that an ad was shown, and onResume and onPause pass it to
 * PelmeVex.setServiceListener.
 */
package com.pelmevex.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.PelmeVexServiceListener;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

public class PelmevexAPI implements IPelmevexAPI, PelmeVexServiceListener {
	/**
	 * Read only by onDeviceInitialized to start the engine; it is set inside the runnable that
	 * initialize posts.
	 */
	private Context _contextForEngineStartOnly;	
	/**
	 * Main-thread handler: all posted engine work and every listener callback run here, in posting
	 * order.
	 */
	private Handler dispatcher = new Handler(Looper.getMainLooper());
	private static IPelmevexAPI singleton;
	private IAdEventsListener listener;
	/**
	 * Set after a show, cleared by onResume, onAdDidFail and a later onResume; passed on to
	 * setServiceListener.
	 */
	private boolean adShowing = false;
	
    /**
     * Created lazily under the class lock; onDestroy nulls the field, so the next call builds a
     * fresh instance.
     */
    static synchronized public IPelmevexAPI getInstance() {
        if (singleton != null) {
        	return singleton;
        }
        singleton = new PelmevexAPI();
        return singleton;
    }
	
	public static void reset() {
		if (ManifestManagerImpl.getInstance() != null) {
			ManifestManagerImpl.getInstance().reset();
    	}			
	}
	
	public static void setDebug(boolean debug) {
		Loggy.Enabled = debug;
	}
	
	@Override
	public void initialize(final Context context, String baseURL, String appID, IAdEventsListener listener) {
		// The short form always turns engine logging on.
		initialize(context, baseURL, appID, listener, true);
	}

	@Override
	public void initialize(final Context context, String baseURL, String appID, IAdEventsListener listener, final boolean loggyEnable) {
		// Stored before any check, so a null listener still replaces the previous one.
		this.listener = listener;
		
		try {
			if (context == null) {
				throw new RuntimeException("Context context cannot be null");
			}
			if (baseURL == null) {
				baseURL = "";
				throw new RuntimeException("String baseURL cannot be null");
			}
			if (appID == null) {
				appID = "";
				throw new RuntimeException("String appID cannot be null");
			}
			if (listener == null) {
				throw new RuntimeException("IAdEventsListener listener cannot be null");
			}
		}
		catch (Exception e) {
			Loggy.manifest(" problem encountered in initialization, see following message", e);
			// Only a null context or listener stops here; a null baseURL or appID was set to an
			// empty string before its throw, so setup goes on with that value.
			if (context == null || listener == null) {
				return;
			}
		}
		
		final String appID_F = appID == null ? "" : appID;
		// without an app id no base URL is passed on
		final String baseURL_F = appID_F.length() == 0 ? "" : baseURL;
		
		dispatcher.post(new Runnable() {
	    	public void run() {
	    		// Stored in the same runnable, before deviceInit, so the context is in place when
	    		// the engine later reports device initialization.
	    		_contextForEngineStartOnly = context;
	    		PelmeVex.deviceInit(context, baseURL_F, appID_F, loggyEnable);
	    	}
		});
	}

	@Override
	public void load(final Context context, String zone) {
		if (zone == null) {
			Loggy.API("error : load request parameters invalid, check zone was null");
			// A null zone is logged and still requested, as the empty zone.
			zone = "";
		}
		
		final String zone_F = zone;
		
		dispatcher.post(new Runnable() {
	    	public void run() {
	    		AdLoadRequestEvent evt;
	    		evt = new AdLoadRequestEvent(zone_F, new HashMap<String, String>());
	    		// Context is checked when the runnable runs, and a null one is only logged.
	    		if (context == null || evt == null) {
	    			Loggy.API("error : load request parameters invalid, check context");
	    		} 		
	    		else {
	    			PelmeVex.initAdController(context, evt);
	    		}
	    	}
		});
	}
	
	@Override
	public void show(final Context context, final String zone) {
		// Only this two-argument form drops a null context or zone, silently; the three-argument
		// form does no checks.
		if (context == null) {
			return;
		}
		
		if (zone == null) {
			return;
		}
		
		show(context, zone, false);
	}
	
	@Override
	public void show(final Context context, final String zone, final boolean clearTasks) {
		dispatcher.post(new Runnable() {
	    	public void run() {
	    		AdState controller = PelmeVex.getAdController(zone);
	    		
	    		if (controller == null) {
	    			if (listener != null) {
						listener.onAdUnavailable(zone);
					}
	    			return;
	    		}
	    		
	    		// onAdShown fires before the controller is asked to show, so the listener hears of
	    		// it first.
	    		if (listener != null) {
					listener.onAdShown(zone);												
				}
	    		
				controller.show(context, clearTasks);
				// Stays true until the next onResume or an ad failure, so the next lifecycle call
				// can report that an ad was up.
				adShowing = true;
	    		}
		});
	}
	
	@Override
	public void onResume(final Context context) {
		if (context != null) {
			// Hands over the current flag and then clears it, so only the first resume after a
			// show passes true.
			PelmeVex.setServiceListener(context, this, adShowing);
			if (adShowing) {
				adShowing = false;
			}
		}
	}

	@Override
	public void onPause(Context context) {
		if (context != null) {
			// Pausing detaches the listener but keeps the flag for the coming resume.
			PelmeVex.setServiceListener(context, null, adShowing);
		}
	}

	@Override
	public void onDestroy(Context context) {
		if (context == null) {
			Loggy.API("error : problem encountered in onDestory(), context cannot be null");
		}
		try {
			// Steps run in order; if one throws, the exception is logged and the later steps,
			// including clearing the singleton, are skipped.
			PelmeVex.setServiceListener(context, null, false);
			PelmeVex.engineStop(context);
			singleton = null;
		}
		catch (Exception e){
			Loggy.API("error : problem encountered in onDestory, see following message", e);
		}
	}

	@Override
	public void onServiceStarted() {
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try {
					PelmeVexService.removeHasStarted();
	    			if (listener != null) {
						listener.onStarted("started");
					}
	    		}
	    		catch (Exception e) {
	    			Loggy.API("problem encountered in user code", e);
	    		}		
	    	}
		});
	}

	@Override
	public void onDeviceInitialized() {
		Loggy.API("on device initialized");
		PelmeVexService.removeHasInit();
		// Uses the context stored by initialize's runnable; if that runnable has not yet run, the
		// field is still null.
		PelmeVex.engineStart(_contextForEngineStartOnly);
	}

	@Override
	public void onServiceStopped() {
		Loggy.API("pelmevex service has stopped");
	}

	@Override
	public void onError(int code, String message) {
		Loggy.API("problem encountered with error code: " + code + " message: " + message);
	}

	@Override
	public void onAdDidFail(final AdState controller) {
		// Cleared at once on the calling thread, ahead of the posted callback.
		adShowing = false;
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try {
					PelmeVexService.removeAdStateForListener(controller);
					if (listener != null) {
						listener.onAdUnavailable(controller.getZone());
					}
				}
				catch (Exception e) {
	    			Loggy.API("problem encountered in user code", e);
	    		}
	    	}
		});
	}

	@Override
	public void onAdDidLoad(final AdState controller) {
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try {
					PelmeVexService.removeAdStateForListener(controller);
					Loggy.API("API AD LOADED");
					if (listener != null) {
						listener.onAdReady(controller.getZone());
					}
				}
				catch (Exception e) {
	    			Loggy.API("problem encountered in user code", e);
	    		}
	    	}
		});
	}

	@Override
	public void onAdClosed(final AdState controller, final boolean confirmation, final HashMap<String,String> args) {
		// The zone is read on the calling thread, before any of the three posts.
		String tzone = controller.getZone();
		final String zone = tzone;
		
		// Three separate posts run in order, so the listener sees click, then reward, then close;
		// each has its own try, so an exception in one does not stop the others.
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (controller.clicked)  {
						if(listener != null) {
							listener.onAdClicked(zone);
						}
					}
				}
				catch (Exception e) {
	    			Loggy.API("problem encountered in user code", e);
	    		}
	    	}
		});
		
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (confirmation) {
						if (listener != null) {
							listener.onAdRewardConfirmation(zone);
						}
					}
				}
				catch (Exception e) {
	    			Loggy.API("problem encountered in user code", e);
	    		}
	    	}
		});
		
		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (listener != null) {
						listener.onAdClosed(zone);
					}
				}
				catch (Exception e) {
	    			Loggy.API("problem encountered in user code", e);
	    		}
	    	}
		});
	}
	
	@Override
	public void onControllerCreated(AdState controller) {
				
	}
}
