/*
 * Builds metrics-tracking URLs and runs a background message loop. Loading the class starts a
 * daemon thread that prepares a Looper and publishes a Handler in dispatcher under monitor.
 * createMetricsUrl gathers app, device and session values from PelmeVexService, ad identifiers
 * from an optional AdState and a millisecond timestamp, and joins them into one query string.
 */
package com.pelmevex.android.service.impl;

import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

public class AppTrak {
    
    /**
     * Null until the looper thread has created it; it is written inside monitor so a thread
     * waiting on monitor sees it once notified.
     */
    static Handler dispatcher;
    
    
    static final Object monitor = new Object();
    

    static Thread looperThread = new Thread(new Runnable() {
    	
        public void run() {
        	
            // Looper.prepare must run before new Handler() on this thread, or the Handler has no
            // looper to bind to.
            Looper.prepare();
            
            synchronized(monitor) {
            	
                dispatcher = new Handler();
                
                monitor.notifyAll();
                
            }
            
            // Blocks here for the life of the process, dispatching messages posted to dispatcher.
            Looper.loop();
            
        }
        
    });
    
    
    static {
    	
    	// Daemon so the endless loop does not keep the process alive, and minimum priority so it
    	// yields to other work.
    	looperThread.setDaemon(true);
    	
    	looperThread.setPriority(Thread.MIN_PRIORITY);
    	
    	looperThread.start();
    	
    }
    
    
    /**
     * Removes every & and = first, then percent-encodes as UTF-8; for example "a&b=c d" becomes
     * "abc d" and then "abc+d". If UTF-8 were unsupported, the stripped text is returned
     * unencoded.
     */
    public static String URLEncode(String text) {
    	
    	text = text.replace("&", "");
    	text = text.replace("=", "");
    	try {
    		
    		text = URLEncoder.encode(text,"UTF-8");
    		
    	} catch (UnsupportedEncodingException e) {
    		
    		return text;
    		
    	}
    	return text;
    }

    /**
     * Each parameter is appended as given in a fixed order, and fields with no value still appear
     * as an empty name= pair. When adState is null, the line item, advertiser, order and creative
     * ids are empty strings.
     */
    public static String createMetricsUrl(String action, String value,
                                          String adUnitPropertyId, String adUnitZoneId,
                                          String pelmeVexHost, AdState adState) {

        String appKey = PelmeVexService.getAppId();
        String deviceID = PelmeVexService.getStoredDeviceId();
        long timeStamp = getUtcTimeMilliseconds();
        String sdkVersion = "1.8.2";
        String sdkBuild = "002";

        String adsvrSessionID = PelmeVexService.getSessionId();
		String mbrixAdSession = "";
		
		String adsvrLineItemID = "";
		String adsvrAdvertiserID = "";
		String adsvrOrderID = "";
		String adsvrCreativeID = "";
        if (adState != null) {
        	adsvrLineItemID = adState.getLineItemId();
        	// The advertiser parameter takes the ad id from AdState.
        	adsvrAdvertiserID = adState.getAdId();
        	adsvrOrderID = adState.getOrderId();
        	adsvrCreativeID = adState.getCreativeId();
        }

        String mbrixProductID = "";
        String adsvrPropertyID = "";
        String adsvrPropertyAdUnit = adUnitPropertyId;
        String adsvrZoneID = "";
        String adsvrZoneAdUnit = adUnitZoneId;
        String mbrixVideoDuration = "";
        String mbrixHost = pelmeVexHost;
        String mbrixOS = "Android";
        String mbrixPlatform = "Mobile";
        String mbrixCustom = "";
        String mbrixClientTimeStamp = String.valueOf(timeStamp);

        String appTrakBaseUrl = "http://metrics-qa.adsdk-metrics.example/v2/metrics/?";
        String params = "";

        params += "adsvrLineItemID=" + adsvrLineItemID;
        params += "&adsvrAdvertiserID=" + adsvrAdvertiserID;
        params += "&adsvrOrderID=" + adsvrOrderID;
        params += "&adsvrCreativeID=" + adsvrCreativeID;
        params += "&adsvrPropertyID=" + adsvrPropertyID;
        params += "&adsvrPropertyAdUnit=" + adsvrPropertyAdUnit;
        params += "&adsvrZoneID=" + adsvrZoneID;
        params += "&adsvrZoneAdUnit=" + adsvrZoneAdUnit;

        params += "&mbrixAppKey=" + appKey;
        params += "&mbrixProductID=" + mbrixProductID;
        params += "&mbrixDeviceID=" + deviceID;
        params += "&mbrixVideoDuration=" + mbrixVideoDuration;
        params += "&mbrixHost=" + mbrixHost;

        params += "&mbrixSDKVersion=" + sdkVersion;
        params += "&mbrixSDKBuild=" + sdkBuild;
        params += "&mbrixBrowserName=" + "";
        params += "&mbrixBrowserVersion=" + "";
        params += "&mbrixOS=" + mbrixOS;
        params += "&mbrixPlatform=" + mbrixPlatform;

        params += "&mbrixAction=" + action;
        params += "&mbrixValue=" + value;
        params += "&mbrixClientTimeStamp=" + mbrixClientTimeStamp;
        params += "&mbrixClientWidth=" + PelmeVexService.getWidth();
        params += "&mbrixClientHeight=" + PelmeVexService.getHeight();
        params += "&mbrixCustom=" + mbrixCustom;

        params += "&mbrixAppSession=" + adsvrSessionID;
        params += "&mbrixAdSession=" + mbrixAdSession;

        String appTrakUrl = appTrakBaseUrl + params;

        return appTrakUrl;
    }


    /**
     * getTimeInMillis counts milliseconds since the epoch, so the UTC calendar yields the same
     * value as System.currentTimeMillis.
     */
    public static long getUtcTimeMilliseconds() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long timeStamp = cal.getTimeInMillis();
        return timeStamp;

    }

}
