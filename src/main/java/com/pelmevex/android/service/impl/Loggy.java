/*
 * Provides a static logging facade over android.util.Log. Each category method forwards to log
 * with a fixed tag. A call with only a message logs at info level, and a call with a throwable
 * logs at debug level. Enabled turns off all output, including logAll. init and the show and hide
 * methods have empty bodies and do nothing.
 */
package com.pelmevex.android.service.impl;

import android.util.Log;

public class Loggy {

	/**
	 * Public and mutable, so any caller can turn logging on or off at run time.
	 */
	public static boolean Enabled = true;

	public final static String ACTIVITY = "AdViewActivity";
	public final static String API = "PelmeVexAPI";
	public final static String ADSOURCE = "AdSourceManager";
	public final static String ADPROVIDER = "AdSourceProvider";
	public final static String ADVIEWGROUP = "AdViewGroup";
	public final static String SERVICE = "PelmeVexService";
	public final static String PROXY = "PelmeVexProxy";
	public final static String MANIFEST = "ManifestManager";
	public final static String DELEGATE = "Delegate";
	public final static String TRACKER = "Tracker";
	public final static String CONTROLLER = "AdController";
	public final static String PLAYER = "PelmeVexPlayer";
	public final static String STORAGE = "StorageManager";
	public final static String SCRIPT = "ScriptManager";
	public final static String FACEBOOK = "Facebook";
	public final static String WORKFLOW = "workflow";
	
	/**
	 * Info level; the tag is one of the constants above when called through a category method.
	 */
	public static void log(String tag, String message){
		if(!Enabled) return;
		Log.i(tag, message);
	}
	/**
	 * Debug level, so these entries appear at a lower priority than the message-only overload.
	 */
	public static void log(String tag, String message, Throwable ex) {
		if(!Enabled) return;
		Log.d(tag, message, ex);		
	}
	
	/**
	 * Splits text into 1024-character debug entries. Length 2500 gives chunkCount 2 and remainder
	 * 452, so it writes [0,1024), [1024,2048) and [2048,2500). Length 2048 gives two full chunks
	 * and no remainder.
	 */
	public static void logAll(String className, String LongString){
        if(!Enabled) return;
		int maxLogStringSize = 1024 ;
		int length = LongString.length();
		// A string of exactly 1024 characters takes this branch as one full chunk; anything
		// shorter is logged whole.
		if(length>=maxLogStringSize){
			int chunkCount     = length / maxLogStringSize;     // integer division
			int remainder = length % maxLogStringSize;      // modulo

			for (int i = 0; i<chunkCount; i++) {
				Log.d(className, LongString.substring(maxLogStringSize * i, maxLogStringSize * (i + 1)));
			}
			// length - remainder equals maxLogStringSize * chunkCount, so this picks up right
			// where the loop stopped.
			if(remainder!=0)Log.d(className, LongString.substring(length-remainder,length));
		}else{
            Log.d(className, LongString);
		}
	}

	
	public static void init(){
	}
	
	public static void showAll(){
	}
	
	public static void hideAll(){
	}
	
	public static void show(String msg){
	}
	
	public static void hide(String msg){
	}
	
	public static void activity(String message){
		log(ACTIVITY, message);
	}
	
	public static void activity(String message, Throwable ex){
		log(ACTIVITY, message, ex);
	}
	
	public static void API(String message){
		log(API, message);
	}
	
	public static void API(String message, Throwable ex){
		log(API, message, ex);
	}
	
	public static void adsource(String message){
		log(ADSOURCE, message);
	}
	
	public static void adsource(String message, Throwable ex){
		log(ADSOURCE, message, ex);
	}
	
	public static void adViewGroup(String message){
		log(ADVIEWGROUP, message);
	}
	
	public static void adprovider(String message){
		log(ADPROVIDER, message);
	}
	
	public static void adprovider(String message, Throwable ex){
		log(ADPROVIDER, message, ex);
	}
	
	public static void service(String message){
		log(SERVICE, message);
	}

	
	public static void service(String message, Throwable ex){
		log(SERVICE, message, ex);
	}
	
	public static void proxy(String message){
		log(PROXY, message);
	}
	
	public static void proxy(String message, Throwable ex){
		log(PROXY, message, ex);
	}
	
	public static void manifest(String message){
		log(MANIFEST, message);
	}
	
	public static void manifest(String message, Throwable ex){
		log(MANIFEST, message, ex);
	}
	
	public static void delegate(String message){
		log(DELEGATE, message);
	}
	
	public static void delegate(String message, Throwable ex){
		log(DELEGATE, message, ex);
	}
	
	public static void tracker(String message){
		log(TRACKER, message);
	}
	
	public static void tracker(String message, Throwable ex){
		log(TRACKER, message, ex);
	}
	
	public static void controller(String message){
		log(CONTROLLER, message);
	}
	
	public static void controller(String message, Throwable ex){
		log(CONTROLLER, message,ex);
	}

	public static void player(String message){
		log(PLAYER, message);
	}
	
	public static void player(String message, Throwable ex){
		log(PLAYER, message,ex);
	}
	
	public static void storage(String message){
		log(STORAGE, message);
	}
	
	public static void storage(String message, Throwable ex){
		log(STORAGE, message,ex);
	}
	
	public static void script(String message){
		log(SCRIPT, message);
	}
	
	/**
	 * Only the throwable form exists for this tag, so every facebook entry is written at debug
	 * level.
	 */
	public static void facebook(String message, Throwable ex){
		log(FACEBOOK, message, ex);
	}
	
	/**
	 * Info-level entries under the lowercase "workflow" tag.
	 */
	public static void workflow(String message){
		log(WORKFLOW, message);
	}
}
