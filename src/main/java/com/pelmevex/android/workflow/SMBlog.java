/*
 * Sends log text to a remote collector in one of two ways: a blocking HTTP form POST, or a message
 * queued on a StackifyLoggerThread. getInstance() creates the single instance, turns logging on
 * and starts that thread. While loggingOn is false, writeLog and writeLogWithException drop their
 * messages; otherwise they pass them to the thread. All state is static, so setLoggingOn changes
 * behaviour for every caller.
 */
package com.pelmevex.android.workflow;

import android.util.Log;

import com.pelmevex.android.trackers.StackifyLoggerThread;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SMBlog {
	private static SMBlog instance;
	private static final String HostUrl = "http://telemetry.example/collect";
	private static boolean testMode = false;
	static StackifyLoggerThread stackifyLoggerThread;
	
	/**
	 * Starts as false and becomes true only in the constructor or through setLoggingOn, so the
	 * writeLog methods return early until one of those runs.
	 */
	private static boolean loggingOn;
	private SMBlog() {
		loggingOn = true;
		stackifyLoggerThread = StackifyLoggerThread.getLogger();
		stackifyLoggerThread.start();
	}

	/**
	 * Creates the instance lazily on the first call without locking, and only that construction
	 * starts the logger thread.
	 */
	public static SMBlog getInstance() {
		if(instance == null){
			instance = new SMBlog();
		}
		return instance;
	}
	
	public static boolean isLoggingOn() {
		return loggingOn;
	}

	public static void sendToStackify(String log){
		sendToStackify("AndroidSDK", log);
	}
	
	/**
	 * Blocks the calling thread for up to 20 s while connecting and 10 s while waiting for data.
	 * Any exception, such as a bad URI or a network error, is printed and swallowed, and the
	 * response body is never read.
	 */
	public static void sendToStackify(String TAG, String logMessage){
		try {
			if (testMode){
				Log.d("SMBlog", TAG + ":" + logMessage);
				return;
			}
			
			HttpParams httpParameters = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParameters, 20*1000);
		    HttpConnectionParams.setSoTimeout(httpParameters, 10*1000);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        HttpPost httpPostRequest = new HttpPost();  
	        
	        httpPostRequest.setHeader("Accept","application/json; charset=UTF-8");
	        httpPostRequest.setHeader("Accept-Language","en-US,en;q=0.8");
			
	        String url = HostUrl;
			URI uri = new URI(url);
			httpPostRequest.setURI(uri);
	        
	        /**
	         * use url encoded post
	         */
	        StringEntity postEntity = new StringEntity(logMessage);
	        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	        // The body is form-encoded as a single pair, so tag AndroidSDK with message "a b" is
	        // sent as AndroidSDK=a+b.
	        nvps.add(new BasicNameValuePair(TAG, logMessage));
	        
	        HttpEntity entity = new UrlEncodedFormEntity(nvps);
	        httpPostRequest.setEntity(entity);
	        
	        // Don't really care about the result; shutting the client down closes its connection
		    httpClient.execute(httpPostRequest);
		    httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public static void setLoggingOn(boolean loggingOn) {
		SMBlog.loggingOn = loggingOn;
	}
	
	public static void writeLog(String msg){
		if(!SMBlog.loggingOn){
			return;
		}
		// stackifyLoggerThread is assigned only by the constructor, so this call depends on
		// getInstance() having run first.
		stackifyLoggerThread.log(msg);
	}
	
	public static void writeLogWithException(String logMessage, Exception e) {
		if (!SMBlog.loggingOn) {
			return;
		}
				
		try {
			// Log.getStackTraceString returns an empty string for a null exception, which leaves
			// only " : " appended to the message.
			logMessage += " : " + Log.getStackTraceString(e);
		} catch (Exception ee) { }

		stackifyLoggerThread.log(logMessage);
	}
	
	
}
