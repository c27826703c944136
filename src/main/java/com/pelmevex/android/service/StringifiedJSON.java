/*
 * Either builds a new JSONObject or writes fields into a given one.
 */
package com.pelmevex.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public interface StringifiedJSON {
	public JSONObject toJSON() throws JSONException;
	public void toJSON(JSONObject jo) throws JSONException;
}
