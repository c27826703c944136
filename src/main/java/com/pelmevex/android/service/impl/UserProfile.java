/*
 * Keeps a per-device profile of ad records and a post count as a JSON string, Java-serialized into
 * a file in the app cache dir and mirrored in the static json field. addRecordForAd appends
 * timestamped records; updateBackendIfNeeded asks shouldUpdate, builds a payload of device info
 * plus the distinct values of selected record keys, and posts it over HTTPS on the AppTrak
 * dispatcher thread. After each post attempt the post count rises and the records that were posted
 * are dropped. Methods that change the profile hold the UserProfile class lock because the cache
 * is shared with the dispatcher thread.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelmevex.android.service.PelmeVexService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	
	
	private static final String USERPROFILE_SCHEME = "https";
	private static final String USERPROFILE_HOST = "userprofile.example";
	private static final String USERPROFILE_PATH = "mprofiles";
	
		
	static final String POSTCOUNT_KEY = "postCount";
	
	private static String platformName = "Android";
    private static String version = "1.8.2";
	/**
	 * These statics are computed once, when the class loads, from the device and PelmeVexService
	 * values at that moment.
	 */
	private static String osVersion =  AppTrak.URLEncode(Build.VERSION.RELEASE);						
	private static String model = AppTrak.URLEncode(Build.MODEL);
	private static String carrier = AppTrak.URLEncode(PelmeVexService.getCarrier());	
	private static String connectionType = AppTrak.URLEncode(PelmeVexService.getConnectionType());	
	private static String language = AppTrak.URLEncode(Locale.getDefault().getLanguage());
	private static String manufacturer = AppTrak.URLEncode(Build.MANUFACTURER);
	private static String appId = PelmeVexService.getAppId();
	private static String sessionId = PelmeVexService.getSessionId();
	private static String deviceId = PelmeVexService.getStoredDeviceId();
	private static JSONObject json;
	
	private Context context;
	/**
	 * Only these record keys reach the payload; "ts" is never exported.
	 */
	private final HashSet<String> keyToExportFromAdRecord = new HashSet<String>(Arrays.asList("li","cr","ord","zone"));
	
	public UserProfile(Context theContext) {
		context = theContext;
	}

	/**
	 * Returns Long.MAX_VALUE for an empty array; e.g. ts values [200, 100] give 100. A record
	 * whose "ts" cannot be read reuses the previous value, which is 0 if it is the first record.
	 */
	public static Long earliestTimeStampForRecords(JSONArray arr)
	{
	
		long earliest = Long.MAX_VALUE;	
		long current = 0;	
		
		for(int i = 0; i < arr.length(); ++i)
		{
			try {
				current = arr.getJSONObject(i).getLong("ts");
			} catch (JSONException e) {
				Loggy.tracker("Failed setting timestamp",e);
			}
			if (earliest > current){
				earliest = current;	
			}
		}
			
		return earliest;				
	}

	/**
	 * Example: earliest 1000 and now 87401 gives true, now 87400 gives false. Long.MAX_VALUE from
	 * an empty array wraps to a negative sum, so the check returns true.
	 */
	public static boolean isEarliestTimeStampOkForSending(long earliest)
	{
		//we want to see if the earliest record in time (epoch now seconds) is older than 86400 seconds (24 hours)
		return (earliest + 86400) < UserProfile.timeStamp() ? true : false;		
	}
	
	/**
	 * The file is only read while the static cache is null; afterwards the cached object itself is
	 * returned, so callers that modify it change the cache before writing. An unreadable file is
	 * deleted and an empty object is used.
	 */
	private static synchronized JSONObject readJSONFile(File file) {
		if (file.exists() && json == null) {
			try {
				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				Object obj = ois.readObject();
				String attributionStr = (String)obj;
				ois.close();
				json = new JSONObject(attributionStr);								
			} catch (Exception e) {
				Loggy.tracker("Error reading user profiles", e);
				file.delete();
			} 
		}
		
		if (json == null) {
			json = new JSONObject();
		}
		
		return json;
	}

	
	/**
	 * Seconds since the Unix epoch; the UTC zone does not change this value.
	 */
	private static long timeStamp() {	
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar c = Calendar.getInstance(tz);
		return c.getTimeInMillis() / 1000;
	}

	private File userProfileFile() {
		// The file name is derived from the host and path constants and lives in the internal
		// cache dir.
		String attributionKey = new String(".up" + USERPROFILE_HOST + "." + USERPROFILE_PATH);			
		File dir = context.getCacheDir();
		dir.mkdirs();		
		return new File(dir, attributionKey);						
	}
	
	/**
	 * Rewrites the whole profile as one serialized string and replaces the cached object only when
	 * the write succeeded.
	 */
	private boolean writeJSONFile(JSONObject data) {
		File file = userProfileFile();
		boolean successful = true;		
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				successful = false;
			}
		}
		
		if (successful) {
			try {
				FileOutputStream fios = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fios);
				Object obj = data.toString();
				oos.writeObject(obj);
				oos.close();
				fios.close();
			}  catch (FileNotFoundException e) {
				Loggy.tracker("Error writing attribution",e);
				successful = false;
			} catch (IOException e) {
				Loggy.tracker("Error writing attribution",e);
				successful = false;
			}
		}
		
		if (successful) {
			this.json = data;
		}
		return successful;
	}
	
	/**
	 * Returns a new empty array for an empty profile, but null when the profile has content and no
	 * "ads" key, for example only a post count.
	 */
	public JSONArray adRecords()
	{
		JSONObject userProfile = readJSONFile(userProfileFile());
		JSONArray returnValue = null;
		if (userProfile.length() != 0) {
			try {
				returnValue = userProfile.getJSONArray("ads");
			} catch (JSONException e) {
				Loggy.tracker("Failed gettig ads",e);
			}
		}
		else {
			returnValue = new JSONArray(); 
		}
		return returnValue;
	}
	
	public void addRecordForAd(String zone, String ord, String li, String cr )
	{
		// The static cache is shared with the dispatcher thread, so each change holds the class lock.
		synchronized (UserProfile.class) {
			// The array comes from the shared cache, so put below appends in place before
			// saveAdRecords writes it out.
			JSONArray theAdRecords = adRecords();	
		
			JSONObject adRecord = new JSONObject();
		
			try {
				// putOpt skips null values, so a record can lack any of these keys.
				adRecord.putOpt("zone",zone);
				adRecord.putOpt("ord",ord);
				adRecord.putOpt("li",li);
				adRecord.putOpt("cr",cr);
				adRecord.put("ts", UserProfile.timeStamp());
			} catch (JSONException e) {
				Loggy.tracker("Failed setting ad Record",e);
			}
	
			theAdRecords.put(adRecord);
		
			saveAdRecords(theAdRecords);		
		}
	}
	
	/**
	 * Merges the distinct values of each selected key across all records into arrays on obj. For
	 * example, records with zone "a", "a", "b" give zone: ["a","b"]. Stops at the first element
	 * that is not an object.
	 */
	public JSONObject collectValuesFromKeysOfArray(JSONObject obj, JSONArray arr, HashSet<String> keys)
	{	
		for( int index = 0; index < arr.length() ; ++index)
		{ 
			JSONObject jsonObjectAtIndex = null;
			try {
				jsonObjectAtIndex = arr.getJSONObject(index);
			} catch (JSONException e) {				
				e.printStackTrace();
				break;
			}
			
			Iterator<String> setOfRecordKeys = jsonObjectAtIndex.keys();
			while (setOfRecordKeys.hasNext()) {
								
				String recordKey = setOfRecordKeys.next();

				//only do keys which are selected for export
				if ( keys.contains(recordKey)) {			
					JSONArray valuesFromKey = null;										
					//if key doesn't exist, create it
					if (!obj.has(recordKey)) {
						valuesFromKey = new JSONArray(); 
						try {
							obj.put(recordKey, valuesFromKey);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
					}
					else {
						try {
							valuesFromKey = obj.getJSONArray(recordKey);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
					}					
					
					//is it new? if so add to end of array
					try {
						Object valueFromKey =  jsonObjectAtIndex.get(recordKey);
						boolean isNewValue = true;				
					
						
						for( int valueIndex = 0; valueIndex < valuesFromKey.length() ; ++valueIndex )
						{
							Object v = valuesFromKey.opt(valueIndex);
							
							// Values of different classes are always treated as distinct, so
							// Integer 5 and String "5" are both kept.
							if (v.getClass().equals(valueFromKey.getClass()))
							{
								if (v.equals(valueFromKey)) {
									isNewValue = false;//we found it in our list!
									break;
								}																					
							}																							
						}
										
						if ( isNewValue) {
							valuesFromKey.put(valueFromKey);				
						}			
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}	
				}
			}			
		}
		return obj;
	}
	
	/**
	 * putOpt leaves out any null value, such as a missing carrier or session id.
	 */
	public JSONObject deviceProfileJSONObject() {
		JSONObject userProfile = new JSONObject();
		JSONObject info = new JSONObject();
			
			
		try {
			info.putOpt("sname",  platformName);
			info.putOpt("sv",  osVersion);
			info.putOpt("model", model);
			info.putOpt("car",  carrier);
			info.putOpt("con", connectionType);
			info.putOpt("lang", language);
			info.putOpt("man", manufacturer);			
			userProfile.putOpt("info", info);
			userProfile.putOpt("v", version);
			userProfile.putOpt("app", appId);
			userProfile.putOpt("sess", sessionId);
			userProfile.putOpt("guid", deviceId);	
		} catch (JSONException e) {
			Loggy.tracker("Failed to create UserProfile",e);
		}
					
		return userProfile;		
	}
	/**
	 * A missing count becomes 1; otherwise it is incremented and written back. The lock is
	 * reentrant, so calling this while already holding it works.
	 */
	public void incrementPostCount() {
		synchronized (UserProfile.class) {
			JSONObject userProfile = readJSONFile(userProfileFile());
		
			int nextPostCount = 0;
			try {
				if (userProfile.has(POSTCOUNT_KEY)) {		
					nextPostCount = userProfile.getInt(POSTCOUNT_KEY);	
					++nextPostCount;
				}
				else {
					nextPostCount = 1;
				}
				userProfile.put(POSTCOUNT_KEY, nextPostCount);
				writeJSONFile(userProfile);
	
			} catch (JSONException e) {
				Loggy.tracker("Failed incrementing post count", e);
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reports 0 when no post has been counted.
	 */
	public int postCount() {
		int returnValue = 0;
		JSONObject userProfile = readJSONFile(userProfileFile());
		try {
			if (userProfile.has(POSTCOUNT_KEY)) {						
				returnValue =  userProfile.getInt(POSTCOUNT_KEY);
			}
		} catch (JSONException e) {
			Loggy.tracker("Failed gettig post count",e);
			e.printStackTrace();
		}			
		
		return returnValue;		
	}
	
	public void removeAllAdRecords() {
		  // Only the "ads" entry is replaced; the post count is kept.
		  saveAdRecords(new JSONArray());		
	}
	
	public void saveAdRecords(JSONArray theAdRecords) { 
		synchronized (UserProfile.class) {
			JSONObject toSaveAdRecords =  readJSONFile(userProfileFile());		
			try {
				toSaveAdRecords.putOpt("ads",theAdRecords);
			} catch (JSONException e) {
				Loggy.tracker("Failed setting ads",e);
			}
			writeJSONFile(toSaveAdRecords);
		}
	}
	
	/**
	 * Waits up to 5 s for the AppTrak dispatcher, then sends json on that thread, so the HTTP call
	 * never blocks the caller.
	 */
	public void securePost(final String uri, final JSONObject json) {				
		// json holds the records stored now; records added while it is posted stay for the next post.
		JSONArray postedRecords = adRecords();
		final int posted = (postedRecords == null) ? 0 : postedRecords.length();
		synchronized (AppTrak.monitor) {
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					// wait releases the monitor and can return early, so dispatcher is checked
					// again below.
					AppTrak.monitor.wait(5000); //wait a maximum 5 seconds for the dispatcher
				} catch (InterruptedException e) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return;
				}
			}

			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send UserProfile");
				return;
			}
		} 
		
		
		
		Runnable streamRunner = new Runnable() {
			public void run() {
				Loggy.tracker("Sending UserProfile " + json.toString());
				DataOutputStream out = null;
				URL url;
				try {
					url = new URL(uri);
				} catch (MalformedURLException e) {
					Loggy.tracker("Failed to parse URL: " + uri, e);
					return;
				}
				
				HttpsURLConnection c = null;
				
				try {
					

					// Wraps the connection for Firebase Performance Monitoring; the cast requires
					// an https URL.
					c = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
					c.setDoOutput(true);
			        c.setConnectTimeout(240000);
			        c.setReadTimeout(240000);
			        c.setUseCaches(false);
					c.setRequestMethod("POST");
					c.setRequestProperty("User-Agent", PelmeVexService.getUserAgent());
					c.setRequestProperty("Content-Type", "application/json");
					c.setRequestProperty("Accept", "application/json");
				    c.connect();
				    out = new DataOutputStream(c.getOutputStream());			   
				    // writeBytes sends only the low byte of each char, so the body is exact for
				    // ASCII text.
				    out.writeBytes(json.toString());
				    out.flush();
				    out.close();					    
				    // The status code is only logged; every outcome is handled the same
				    // afterwards.
				    Loggy.tracker("UserProfile Response: " + c.getResponseCode());
				} catch (Exception e) {
					Loggy.tracker("Failed to complete UserProfile", e);
				} finally {
					
					try {
						// out is still null if the failure came before getOutputStream; the
						// resulting exception is swallowed here.
						out.flush();
						out.close();
					} catch (Exception e) {
						
					}
										
					if (c != null) {
						c.disconnect();
					}
				
					// Runs in finally, so the count rises and the posted records are cleared even
					// when the request failed.
					synchronized (UserProfile.class) {
						incrementPostCount();
						JSONArray records = adRecords();
						JSONArray kept = new JSONArray();
						// Drops the first posted records by position; e.g. posted 3 with 5 stored
						// keeps the records at indexes 3 and 4.
						for (int i = posted; records != null && i < records.length(); ++i) {
							kept.put(records.opt(i));
						}
						saveAdRecords(kept);
					}
				}				
			}
		};	
		AppTrak.dispatcher.post(streamRunner);
	}

	/**
	 * The first post happens as soon as any record exists. Later posts need the oldest record
	 * older than 24 hours and at least 5 records after one post, or 10 after more.
	 */
	public boolean shouldUpdate() {		
		JSONArray theAdRecords = adRecords();			
		int thePostCount = postCount(); 	
		int theRecordCount = theAdRecords.length();
		boolean shouldUpdate = false;
		
		if (thePostCount == 0 && theRecordCount != 0) {
			shouldUpdate = true;
		}
		
		if (shouldUpdate == false) {			
			long earliest = UserProfile.earliestTimeStampForRecords(theAdRecords);
			if ( UserProfile.isEarliestTimeStampOkForSending(earliest)) {				
				if (thePostCount == 1 && theRecordCount >= 5)  {
					shouldUpdate = true;
				}
				else if (thePostCount > 1 && theRecordCount >= 10) {
					shouldUpdate = true;
				}		
			}		
		}
		
		
		return shouldUpdate;
	}
	public void updateBackendIfNeeded() {
				
		if (shouldUpdate()) {
	
			//generate post
			if ("https".equals(USERPROFILE_SCHEME))	{			
				securePost(USERPROFILE_SCHEME +  "://" + USERPROFILE_HOST + "/" + USERPROFILE_PATH, userProfile());
			
			}
				
		}
	}
	
	/**
	 * Adds the current timestamp last, so it overwrites any "ts" already on the object.
	 */
	public JSONObject userProfile() {
		JSONObject userProfile = deviceProfileJSONObject();
		JSONArray adRecords = adRecords();  
		userProfile = collectValuesFromKeysOfArray(userProfile, adRecords, keyToExportFromAdRecord);		
		
		try {
			userProfile.putOpt("ts",timeStamp());		
		} catch (JSONException e) {
			Loggy.tracker("Failed adding time stamp to user profile",e);
			e.printStackTrace();
		}		
		
		
		return userProfile;  
		
	}


}
