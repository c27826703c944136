/*
 * read fills an object's fields from JSON; toJSON either builds a new object or writes into a
 * given one.
 */
package com.pelmevex.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONReader {
	public void read(JSONObject jo) throws JSONException;
	public JSONObject toJSON() throws JSONException;
	public void toJSON(JSONObject jo) throws JSONException;
}
