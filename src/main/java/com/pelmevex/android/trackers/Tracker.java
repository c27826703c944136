/*
 * Sends one HTTP GET per tracking event to a URL built from a template, filling headers and URL
 * placeholders from Macros, the ad state and the event itself. The constructor fixes the tracker
 * type into the template. postEvent builds the headers with buildHeader, then the URI with
 * buildUrl, and runs the request. For the OnTargeting event only, it parses the response body as
 * key-value JSON and hands the result to PelmeVexService. Events are skipped when
 * noSendOnDoNotTrack is set and the user has opted out of ad tracking.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Tracker {
	Map<String,String> header = null;

	String templatedURL;
	final String type;
	
	public String getType() {
		return type;
	}

	public String getTemplatedURL() {
		return templatedURL;
	}
	
	public Tracker(
			final String type,
			String trackerURLtemplate,
			Map<String,String> header,
			boolean noSendOnDoNotTrack
			){
		this.type = type;
		this.noSendOnDoNotTrack = noSendOnDoNotTrack;

		
		// Replaced once here, so buildUrl does not need to replace %TRACKER_TYPE% for each event.
		trackerURLtemplate = trackerURLtemplate.replace("%TRACKER_TYPE%", type);
		
		
		this.templatedURL = trackerURLtemplate;
		this.header = header;
	
	}///end of Tracker 
	
	final boolean noSendOnDoNotTrack;
	
	
	/**
	 * A new client with a 120 second connect timeout and a 60 second read timeout is made for each
	 * call; failures from building the URI or from execute reach the caller as exceptions.
	 */
	public void postEvent(final String eventName, String trackerEventValue, Macros macros,AdState adState)
	throws Exception {
	
		if(noSendOnDoNotTrack && PelmeVexService.getAdTrackingOptOutFlag()){
			return;
		}
		
		BasicHttpParams params = new BasicHttpParams();
		int connectionTimeout = 120000; //about 2 mins
		int socketTimeout = 60000;
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpClient httpClient = new DefaultHttpClient(params);
		HttpRequestBase httpQuery = new HttpGet();
		buildHeader(eventName, macros, adState, httpQuery);
		
		buildUrl(eventName, trackerEventValue, adState, httpQuery);

		
		HttpResponse r = httpClient.execute(httpQuery);
		
		// Only the OnTargeting response body is read. A non-200 status or bad JSON passes null to
		// the service. The client is made for this one request, so its connection is closed after it.
		try {
			if("OnTargeting".equals(eventName)){
				Map<String,String> targetingMap = getResponseAsDictionary(r, eventName);
				PelmeVexService.setAdditionalTargetingKeywords(targetingMap);
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Values without % wrapping are sent unchanged, and null or empty values are skipped. A value
	 * such as %EVENT_NAME% is looked up in macros, then in adState, then against the two built-in
	 * names; for example, when neither map knows it, %EVENT_NAME% becomes eventName. An unresolved
	 * placeholder is logged and its header is left out.
	 */
	private void buildHeader(String eventName, Macros macros,AdState adState,HttpRequestBase httpQuery) {
		if (header==null)
		{
			return;
		}
				
		
		for (Map.Entry<String, String> entry : header.entrySet()) {
		    String headerKey = entry.getKey();
		    String headerValue =entry.getValue();
		    
		    if (headerValue==null)
		    {
		    	continue;
		    }
		    
		    int len = headerValue.length();
		    if (len==0)
		    {
		    	continue;
		    }
		    
		    // A lone "%" has length 1, so it is sent literally rather than treated as a
		    // placeholder.
		    if (len>=2 && headerValue.charAt(0)=='%' && headerValue.charAt(len-1)=='%')
		    {
		    	// macro placeholder
		    	String replacedHeaderValue = macros.get(headerValue);
		    	if(replacedHeaderValue == null && adState != null)
		    	{
		    		replacedHeaderValue = adState.get(headerValue);
		    	}
		    	if(replacedHeaderValue == null)
		    	{
		    		if("%EVENT_NAME%".equals(headerValue))
		    		{
		    			replacedHeaderValue = eventName;
		    		}
		    		if("%TRACKER_TYPE%".equals(headerValue))
		    		{
		    			replacedHeaderValue = type;
		    		}
		    	}
		    	
		    	if (replacedHeaderValue==null)
		    	{
		    		Loggy.log("TRACKERS", "unknown macro "+headerValue+" can't replace");
		    	}
		    	else 
		    	{
		    		headerValue = replacedHeaderValue;
		    		httpQuery.setHeader(headerKey, headerValue);
		    	}
		    	
		    }
		    else
		    {
		    	httpQuery.setHeader(headerKey, headerValue);
		    }
		}
		

	}

	private void buildUrl(String eventName, String trackerEventValue, AdState adState,HttpRequestBase httpQuery) throws URISyntaxException, UnsupportedEncodingException {
		Loggy.tracker("TRACKER event "+eventName);
		String url = templatedURL;
				

		String randomValue = Macros.random();
		// These three values are inserted without URL encoding, unlike the ad state fields below.
		url = url.replace("%EVENT_NAME%", eventName);
		url = url.replace("%VALUE%", trackerEventValue);
		url = url.replace("%RAND%", randomValue);
        AdState currentAdState =null;
		if(adState == null){
	        
	    }
		else
		{
			
		    // Only the zone of the given adState is used; the fields come from that zone's entry
		    // in the %ADSTATE% map of the Macros singleton, if there is one.
		    String zoneName = adState.getZone();
			if(Macros.getInstance().macros.containsKey("%ADSTATE%")) {
				
				HashMap<String,AdState> adStateMap = (HashMap<String, AdState>)Macros.getInstance().macros.get("%ADSTATE%");
				if(adStateMap.containsKey(zoneName)) {
					currentAdState = adStateMap.get(zoneName);
				}
	        }				
		}
		
		if(currentAdState !=null){
			url = url.replace("%ZONE%", URLEncoder.encode(currentAdState.getZone(), "UTF-8"));
			url = url.replace("%LINE_ITEM_ID%", URLEncoder.encode(currentAdState.getLineItemId(), "UTF-8"));
			url = url.replace("%ORDID%", URLEncoder.encode(currentAdState.getOrderId(), "UTF-8"));
			url = url.replace("%ADVERTISER_ID%", URLEncoder.encode(currentAdState.getAdId(), "UTF-8"));
			url = url.replace("%CRID%", URLEncoder.encode(currentAdState.getCreativeId(), "UTF-8"));
			url = url.replace("%VIDEO_DURATION%", "");
			url = url.replace("%DFP_URL%",URLEncoder.encode(currentAdState.getLocalUrl(),"UTF-8"));
		}
		else{
		     
			// Without a matching ad state, %ZONE% comes from the Macros singleton or becomes
			// empty, and every placeholder in APPTRAK_FIELDS is removed.
			url = url.replace("%ZONE%", URLEncoder.encode((String)(Macros.getInstance().macros.containsKey("%ZONE%")? Macros.getInstance().macros.get("%ZONE%"):""), "UTF-8"));
			for(String fieldName: Macros.APPTRAK_FIELDS) {
				url = url.replace(fieldName, "");
			}
		}
		
		// new URI throws URISyntaxException when the filled template is not a valid URI, and
		// postEvent passes it on.
		httpQuery.setURI(new URI(url));
		
	}

	/**
	 * Returns null for 304, for any other non-200 status and on read errors. Otherwise it returns
	 * the body decoded with the platform default charset, read 4096 chars at a time.
	 */
	private  String getResponseAsText(HttpResponse r, String eventName)
	{
			
		try {
			int statusCode = r.getStatusLine().getStatusCode();
			if (statusCode==HttpStatus.SC_NOT_MODIFIED)
			{
				Loggy.log("TRACKERS","status 304 not modified received... doing nothing... ");
				return null;
			}
			if (statusCode!=HttpStatus.SC_OK)
			{
				Loggy.log("TRACKERS", "invalid status code "+statusCode);
				return null;
			}
					
			HttpEntity ent = r.getEntity();
			
			InputStream content = ent.getContent();
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(content));
		    Writer writer = new StringWriter();
		    {
		    	char[] buffer = new char[4096];
			    
		        int n = rd.read(buffer);
		        
			    while (n >= 0) {
			        writer.write(buffer, 0, n);
			        n = rd.read(buffer);
			    }
			    rd.close();
		    }
		    
			String s = writer.toString();
			
			return s;
		} catch (IOException e) {
			Loggy.log("TRACKERS", "io exception occured processing response for "+eventName);
			
			return null;
		} 
	}
	
	/**
	 * Expects a JSON array of objects with string fields key and val; for example,
	 * [{"key":"a","val":"b"}] gives {a=b}. A later duplicate key overwrites an earlier one, and a
	 * missing field or malformed JSON returns null rather than a partial map.
	 */
	private  Map<String,String> getResponseAsDictionary(HttpResponse r, String eventName)
	{
		String s = getResponseAsText( r,  eventName);
		if (s==null)
		{
			return null;
		}
		
		try {
				Hashtable<String,String> returnHashTable = new Hashtable<String,String>();
				JSONArray targetingFromTracker = new JSONArray(s);
				for(int i = 0; i < targetingFromTracker.length(); i++) {
					JSONObject keyVal = targetingFromTracker.getJSONObject(i);
					returnHashTable.put(keyVal.getString("key"), keyVal.getString("val"));
				}
			
				return returnHashTable;
		} catch (Exception e) {
			Loggy.log("TRACKERS", "could not parse targeting json properly for "+eventName);
			
			return null;
		} 
	}
}
