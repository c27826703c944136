/*
 * Carries one developer entry from the manifest (id, name and code, plus three boolean flags) and
 * converts it to and from JSON.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Developer implements JSONReader, StringifiedJSON, Serializable {

	private static final long serialVersionUID = -4716091564508015518L;
	private String id;
	private String name;
	private String code;
	private boolean isNativeVideo;
	private boolean moat;
	private boolean ias;
	
	public Developer() {
		super();
	}

	public String getCode() {
		return code;
	}

	public boolean getIas() {
		return ias;
	}
	
	public String getId() {
		return id;
	}
	
	public boolean getMoat() {
		return moat;
	}

	public String getName() {
		return name;
	}

	public boolean isNativeVideo() {
		return isNativeVideo;
	}
	
	@Override
	public void read(JSONObject from) throws JSONException {
		// id, name and code are required: getString throws JSONException when any is missing,
		// which stops read before the flags are set.
		id = from.getString("id");
		name = from.getString("name");
		code = from.getString("code");
		// missing flags default to true
		if (from.has("isNativeVideo")) {
			// getBoolean also accepts the strings "true" and "false" in any case, and throws for
			// other values.
			isNativeVideo = from.getBoolean("isNativeVideo");
		}
		else {
			isNativeVideo = true;
		}
		if (from.has("moat")) {
			moat = from.getBoolean("moat");
		}
		else {
			moat = true;
		}
		
		if (from.has("ias")) {
			ias = from.getBoolean("ias");
		}
		else {
			ias = true;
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
		to.put("name", name);
		to.put("code", code);
		// All three flags are always written, so a developer read without them is written back
		// with explicit true values rather than with the keys missing.
		to.put("moat", moat);
		to.put("isNativeVideo", isNativeVideo);
		to.put("ias", ias);
	}

	public String toString()
	{
		return null;
	}
	
}
