/*
 * Adds the base URI, ad server URL and uri_properties string to AdSource, and builds targeting
 * strings from keywords held by PelmeVexService. getDFPargs and getUriProperties both encode those
 * keywords through DfpEncodeQuery, in the same order, on every call. getUriProperties also
 * prefixes the manifest properties, appends a semicolon and stores the result as the %DFP_ARGS%
 * macro.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.workflow.DfpEncodeQuery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad source for type "doubleclick". Adds a base URI, an ad server URL and URI properties from the
 * manifest. Targeting keywords are gathered from PelmeVexService at call time.
 */
public class DfpAdSource extends AdSource implements JSONReader, StringifiedJSON, Serializable {

	private static final long serialVersionUID = 212264964251945848L;

	public static final String TYPE = "doubleclick";
	

	private String baseURI;
	
	private String adServerUrl = null;
	
	private String uriProperties;
	
	private HashMap<String, String> uriMapping;
	
	
	
	public DfpAdSource() {
		super(TYPE);
		uriMapping = new HashMap<String, String>();
	}

	
	
	public String getAdServerUrl() {
		return adServerUrl;
	}



	public String getBaseURI() {
		Loggy.adsource("BASE = "+baseURI);
		return baseURI;
	}


	//We're going to append keywords
	public String getDFPargs()
	{
		// Service keywords are added first, then the additional keywords and features. Null maps
		// are skipped, so with neither set, only the service keywords are encoded.
		DfpEncodeQuery targetObject = new DfpEncodeQuery();
		//Service keywords
		targetObject.setItems(PelmeVexService.getKeywords());
		//Additional targeting keywords
		Map<String,String> mbsws = PelmeVexService.getAdditionalTargetingKeywords();
		if(mbsws != null) {targetObject.setItems(mbsws, false);}
		//Additional targeting features
		Map<String,String> mbsfs = PelmeVexService.getAdditionalTargetingFeatures();
		if(mbsfs != null) {targetObject.setItems(mbsfs, false);}

		return targetObject.toString();
	}

	public String getFeatures() {

		Map<String,String> mbsfs = PelmeVexService.getAdditionalTargetingFeatures();
		// Returns only the "feat" entry of the additional features. It never returns null: with no
		// features or no such entry, it gives an empty string.
		String ret = mbsfs == null ? null : mbsfs.get("feat");
		if (ret == null) {ret = "";}
		return ret;
	}
	public Map<String, String> getUriMapping() {
		// Callers get the live map, so entries they put are the ones toJSON writes as uri_mapping.
		if(uriMapping == null) {
			uriMapping = new HashMap<String, String>();
		}
		return uriMapping;
	}
	public String getUriProperties() {
		//We're going to append keywords
		DfpEncodeQuery targetObject = new DfpEncodeQuery();
		//Service keywords
		targetObject.setItems(PelmeVexService.getKeywords());
		//Additional targeting keywords
		Map<String,String> mbsws = PelmeVexService.getAdditionalTargetingKeywords();
		if(mbsws != null) {targetObject.setItems(mbsws, false);}
		//Additional targeting features
		Map<String,String> mbsfs = PelmeVexService.getAdditionalTargetingFeatures();
		Loggy.adsource("DfpAdSource feat= "+mbsfs);
		if(mbsfs != null) {targetObject.setItems(mbsfs, false);}
		// Without uri_properties in the manifest the string starts with the targeting.
		String properties = uriProperties == null ? "" : uriProperties;
		Loggy.adsource("DFP "+ properties + targetObject.toString() + ";");
		// Every call overwrites the %DFP_ARGS% macro, so it holds the latest result. For
		// uri_properties "a=1;" and targeting that encodes to T, the result is "a=1;" + T + ";".
		Macros.getInstance().macros.put("%DFP_ARGS%", properties + targetObject.toString() + ";");
		return properties + targetObject.toString() + ";";
	}
	/**
	 * Returns "notAvailable" when the manifest had no uri_properties. Otherwise it strips every
	 * semicolon from the stored field itself, turning "a=1;b=2;" into "a=1b=2", and later
	 * getUriProperties and toJSON calls see the stripped value.
	 */
	public String getUriPropertiesFromManifest() {
		if(uriProperties == null) {
			return "notAvailable";
		}
		uriProperties = uriProperties.replaceAll(";", "");
		Loggy.adsource("DfpAdSource uriProperties ="+uriProperties);
		return uriProperties;
	}
	
	
	
	@Override
	public void read(JSONObject from) throws JSONException {
		super.read(from);

		// All three keys are optional; an absent key leaves its field unchanged, which is null for
		// a fresh object.
		if(from.has("base_uri"))
		{
			baseURI = from.getString("base_uri");
		}
		if(from.has("uri_properties"))
		{
		uriProperties = from.getString("uri_properties");
		}
		if(from.has("ad_server_url"))
		{
			Loggy.adsource("DfpAdSource jadserver_url ="+from.getString("ad_server_url"));
		adServerUrl=from.getString("ad_server_url");
		}
	}

	@Override
	public void toJSON(JSONObject to) throws JSONException {
		super.toJSON(to);

		if(baseURI != null)
		{
			to.put("base_uri", baseURI);
		}
		if(uriProperties != null)
		{
			to.put("uri_properties", uriProperties);
		}
		
		if(adServerUrl != null)
		{
			Loggy.adsource("dfpserver url not nil");
			to.put("ad_server_url", adServerUrl);
		}
		
		// uri_mapping is written only when entries were added through getUriMapping. read does not
		// restore it, so mapping entries do not survive a JSON round trip.
		if(uriMapping != null && uriMapping.size() > 0)
		{
			JSONObject jo = new JSONObject();
			
			for(Map.Entry<String,String> oo : uriMapping.entrySet())
			{
				jo.put(oo.getKey(), oo.getValue());
			}
			
			to.put("uri_mapping", jo);	
		}
	}
	

	
}
