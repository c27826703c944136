/*
 * Describes the mediation ad call taken from the manifest. read stores the raw JSON text, the call
 * URI, method, request arguments and headers, and turns on the workflow flag when a URI is
 * present. Callers build the call either as a JSON object through getJson, which fills in live
 * macro values on each call, or as a query string through getURL. replaceMapMacros instead
 * rewrites the stored arguments in place. read does not call super.read, so AdSource fields are
 * not filled from this JSON.
 */
package com.pelmevex.android.service.manifest;

import android.net.Uri;

import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.trackers.Macros;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationSource extends AdSource implements Serializable {

	private static final long serialVersionUID = 7526471155622776147L;

	/**
	 * The type of a mediation source.
	 */
	public static String TYPE = "mediation";

	private String adCallUri = null;

	private Map<String,String> adCallRequestArgs;

	private Map<String,String> adCallHeaders;

	private String call_method;

	private boolean mediationWorkflow;
		
	/**
	 * The entire mediation_source object as text, captured at the start of read and returned by
	 * getJSONObject.
	 */
	private String jsonObj;

	public Map<String, String> getAdCallHeaders() {
		return adCallHeaders;
	}

	public Map<String, String> getAdCallRequestArgs() {
		return adCallRequestArgs;
	}

	public String getAdCallUri() {
		return adCallUri;
	}

	public String getCall_method() {
		return call_method;
	}
	
	public String getJSONObject() {
		return jsonObj;
	}
	
	// builds the request arguments with live macro values filled in
	public JSONObject getJson() throws JSONException{
		// Each argument is resolved by key. A key named timestamp always gets
		// Utils.getTimeStamp(). Otherwise, a value that is a macro name gets that macro's current
		// value; for example, a value of %MBCOPPA% yields true or false. Otherwise, a key named
		// location gets %LAT% and %LONG% joined by a comma, and any other value is copied as is.
		final JSONObject obj = new JSONObject();
		
		// get live macros
		if (this.adCallRequestArgs != null && this.adCallRequestArgs.size() > 0) {
			Map liveMacros = Macros.getInstance().macros;
			for (Map.Entry<String, String> e : this.adCallRequestArgs.entrySet()) {
				// replace macros if arguments are live
				
				// Timestamp
				if(e.getKey().equals("timestamp")){
					obj.put(e.getKey(), Utils.getTimeStamp());
				}
				// otherwise use uri value
				else if(liveMacros.containsKey(e.getValue())) {
					obj.put(e.getKey(), liveMacros.get(e.getValue()));
				}
				else {
					
					if(e.getKey().equals("location")) {
						// If either macro is absent, string concatenation puts the text null in
						// that half.
						obj.put(e.getKey(), liveMacros.get("%LAT%")+","+liveMacros.get("%LONG%"));
					}
					else {
						obj.put(e.getKey(), e.getValue());
					}
				}
			}
			// adUri is added only when arguments exist; with none, an empty object is returned.
			obj.put("adUri", this.getAdCallUri());	
		}
		return obj;
	}

	public boolean getMediationWorkflow() {
		return mediationWorkflow;
	}
	


	public String getURL(){
		
	
		StringBuilder sb = new StringBuilder();
		sb.append(this.adCallUri);
		int i = 0;
		// Appends key=value pairs, joined by &, directly after adCallUri, in HashMap order and
		// with keys and values URL-encoded. With three arguments the result is uri + a=1&b=2&c=3.
		// adCallRequestArgs must be non-null, which requires ad_call_request_args in the JSON.
		for (Map.Entry<String, String> e : this.adCallRequestArgs.entrySet()) {
			
			// The counter identifies the last entry, so no trailing & is written.
			if(i!= this.adCallRequestArgs.size()-1)
				sb.append(Uri.encode(e.getKey()) + "=" + Uri.encode(e.getValue()) + "&");
			else //don't append "&" if it's the last value
				sb.append(Uri.encode(e.getKey()) + "=" + Uri.encode(e.getValue()));
			i++;
		
		}
		return sb.toString();
	}
	
	

	@Override
	public void read(JSONObject json) throws JSONException {
		this.jsonObj = json.toString();
		
		if (json.has("ad_call_uri")) {
			this.adCallUri = json.getString("ad_call_uri");
		}
		
		if (json.has("call_method")) {
			this.call_method = json.getString("call_method");
		}
		
		if(json.has("ad_call_request_args")) {
			// The argument and header maps are created only when their keys are present, so on a
			// fresh instance they stay null if the manifest omits them.
			this.adCallRequestArgs = new HashMap<String, String>();
			JSONObject adRequestJson = json.getJSONObject("ad_call_request_args");
			JSONArray names = adRequestJson.names();
			if(names != null) {
				for(int i=0; i < names.length(); i++) {
					String name = names.getString(i);
					String param = adRequestJson.getString(name);
					this.adCallRequestArgs.put(name, param);
				}
			}
		}

		if (json.has("ad_call_headers")) {
			this.adCallHeaders = new HashMap<String, String>();
			JSONObject adHeaderJson = json.getJSONObject("ad_call_headers");
			JSONArray names = adHeaderJson.names();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					String name = names.getString(i);
					String param = adHeaderJson.getString(name);
					this.adCallHeaders.put(name, param);
				}
			}
		}
		
		// Only ever set to true here. A later read without ad_call_uri keeps both the earlier URI
		// and the flag.
		if (this.adCallUri != null) {
			this.mediationWorkflow = true;
		}
		
	}
	
	/**
	 * Method to replace manifest supplied HashMap values with live macros
	 * Helper method to use before send() call on mediation source
	 */
	public void replaceMapMacros() {
		// Overwrites matching values in place. Later getJson or getURL calls then see the value
		// captured now rather than the live one, because the macro name is gone. Replacing the
		// value of an existing key is not a structural change, so the entrySet iteration continues
		// normally.
		if (this.adCallRequestArgs!= null && this.adCallRequestArgs.size() > 0) {
			Map liveMacros = Macros.getInstance().macros;
			for (Map.Entry<String, String> e : this.adCallRequestArgs.entrySet()) {
				// replace macros if arguments are live
				
				// if uri value is a live macro then replace the value with the macro's value
				if(liveMacros.containsKey(e.getValue()))  {
					this.adCallRequestArgs.put(e.getKey(), (String) liveMacros.get(e.getValue()));
				}
			}
		}
	}

	public void setMediationWorkflow(boolean _mediationWorkflow) {
		this.mediationWorkflow = _mediationWorkflow;
	}


}
