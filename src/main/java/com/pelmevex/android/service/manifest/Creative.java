/*
 * Represents one creative from the manifest: id, name, product and source type, two timestamps and
 * a set of asset ids built from the asset URLs. read fills it from JSON and toJSON writes it back.
 * The creative stores only ids, and getAssets resolves them against a Manifest when the Asset
 * objects are needed.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative implements JSONReader, StringifiedJSON, Serializable {

	private static final long serialVersionUID = 2816338122112235144L;
	Long id;
	String productType;
	String sourceType;
	String name;
	Calendar lastModified;
	Calendar offlineExpiration;
	HashSet<String> assets;
	
	public Creative() {
		super();
		assets = new HashSet<String>();
	}

	/**
	 * Each id is mapped to whatever manifest.getAsset returns for it, so every stored id appears
	 * as a key, whatever the lookup yields.
	 */
	public Map<String, Asset> getAssets(Manifest manifest) {
		HashMap<String, Asset> result = new HashMap<String, Asset>();
		for (String assetId : assets) {
			result.put(assetId, manifest.getAsset(assetId));
		}
		return result;
	}

	public Long getId() {
		return id;
	}

	public Calendar getLastModified() {
		return lastModified;
	}

	public String getName() {
		return name;
	}


	public Calendar getOfflineExpiration() {
		return offlineExpiration;
	}

	public String getProductType() {
		return productType;
	}
	
	public String getSourceType() {
		return sourceType;
	}

	@Override
	public void read(JSONObject from) throws JSONException {

		id = from.getLong("id");
		productType = from.has("product_type")? from.getString("product_type") : null;
		name = from.getString("name");
		lastModified = from.has("last_modified")? Manifest.parseDatetime(from.getString("last_modified")): null;
		// offline_expiration and assets are required, while product_type and last_modified may be
		// absent and then stay null. toJSON leaves out those two keys when they are null.
		offlineExpiration = Manifest.parseDatetime(from.getString("offline_expiration"));
		JSONArray asstUrls = from.getJSONArray("assets");
		// A creative without source_type gets the same type string as DfpAdSource.TYPE.
		sourceType = "doubleclick";
		if (from.has("source_type")) {
			sourceType = from.getString("source_type");
		}

		assets = new HashSet<String>();
		for (int i = 0; i < asstUrls.length(); i++) {
			String url = asstUrls.getString(i);
			// All whitespace is removed before the id is built, so a URL with inner spaces or a
			// trailing newline gives the same id as without them. A URL that still fails is logged
			// and skipped rather than failing the whole creative.
			url = url.replaceAll("\\s", "");
			try {
				assets.add(Manifest.createIdFromURL(url));
			} catch (MalformedURLException e) {
				Loggy.manifest("malformed asset url in creative " + id  + " url " + url);
			}
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		toJSON(o);
		return o;
	}

	@Override
	public void toJSON(JSONObject to) throws JSONException {
		to.put("id", id);
		if (productType != null) { to.put("product_type", productType); }
		to.put("source_type", sourceType);
		to.put("name", name);
		if(lastModified != null)
		{
			to.put("last_modified", Manifest.toDateString(lastModified));
		}
		to.put("offline_expiration", Manifest.toDateString(offlineExpiration));
		to.put("assets", new JSONArray(assets));
	}

	
	public String toString() {
		try {
			return toJSON().toString();
		} catch (Exception e) {
			return "<invalid json>";
		}
	}
	
}
