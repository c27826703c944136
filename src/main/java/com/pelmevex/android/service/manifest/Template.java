/*
 * Holds one template entry from the manifest: an id, an optional type, a URI and a list of asset
 * id strings. read requires id, template_uri and assets, and toJSON writes the same four keys
 * back.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Template implements JSONReader, StringifiedJSON, Serializable {

	private static final long serialVersionUID = 1465522719592371767L;

	Long id;

	String templateUri;

	String templateType;

	/**
	 * Asset ids as strings, in array order. read replaces the list, so a list obtained earlier
	 * from getAssets is not updated.
	 */
	List<String> assets;

	public Template() {
		this.assets = new ArrayList<String>();
	}

	/**
	 * @return the assets
	 */
	public List<String> getAssets() {
		return this.assets;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return this.id;
	}

	/**
	 * @return the templateType
	 */
	public String getTemplateType() {
		return this.templateType;
	}

	/**
	 * @return the templateUri
	 */
	public String getTemplateUri() {
		return this.templateUri;
	}

	@Override
	public void read(JSONObject obj) throws JSONException {
		this.id = obj.getLong("id");
		// template_type is optional and becomes null when absent. id, template_uri and assets
		// throw JSONException if they are missing, leaving any fields set before that point.
		this.templateType = obj.has("template_type") ? obj
				.getString("template_type") : null;
		this.templateUri = obj.getString("template_uri");

		JSONArray assets = obj.getJSONArray("assets");
		this.assets = new ArrayList<String>();
		for (int i = 0; i < assets.length(); i++) {
			String asset = assets.getString(i);
			this.assets.add(asset);
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		toJSON(json);
		return json;
	}

	@Override
	public void toJSON(JSONObject obj) throws JSONException {
		obj.put("id", this.id);
		// JSONObject.put with a null value removes the key, so a template without a type is
		// written without template_type.
		obj.put("template_type", this.templateType);
		obj.put("template_uri", this.templateUri);
		obj.put("assets", new JSONArray(this.assets));
	}

	@Override
	public String toString() {
		try {
			return this.toJSON().toString();
		} catch (Exception e) {
			// Returns a fixed marker string instead of propagating any exception.
			return "<invalid json>";
		}
	}
}
