/*
 * Reads a manifest object holding a Product name and a Vars array into a map from that product to
 * a map of variable pairs. The constructor that takes JSON calls read and prints a JSONException
 * rather than rethrowing it. In that case productVars is left null or partly filled.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdVariable implements JSONReader, StringifiedJSON, Serializable{

	private static final long serialVersionUID = 2188941837336731921L;
	public HashMap<String, HashMap<String, String>> productVars;

	public AdVariable() {
		super();
		
	}

	public AdVariable(JSONObject from) {
		super();
		try {
			read(from);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public HashMap<String, HashMap<String, String>> getProductVars() {
		return productVars;
	}

	@Override
	public void read(JSONObject from) throws JSONException {
		// Without a Product key nothing is read, and productVars keeps its old value (null for a
		// new object). With one, Vars is required and getJSONArray throws when it is absent.
		if(from.has("Product"))
		{
			String temp1= from.getString("Product");
			// Each read that finds a Product replaces the whole outer map, so only the product
			// from the latest read is kept.
			HashMap<String, HashMap<String, String>> temp0 = new HashMap<String, HashMap<String, String>>();
			this.productVars = temp0;

			JSONArray temp3 = from.getJSONArray("Vars");
			HashMap<String, String> temp5 = new HashMap<String, String>();
			this.getProductVars().put(temp1, temp5);
			for(int i = 0; i < temp3.length(); i++)
			{
				JSONObject temp4 = temp3.getJSONObject(i);
				Iterator<String> ii = temp4.keys();
				// each pair of entries maps the first value to the second; a last unpaired entry
				// is skipped
				while(ii.hasNext())
				{
					// The entries' values, not their keys, become the pair: entries a:"color" then
					// b:"red" give color → red.
					String temp6 = temp4.getString(ii.next());
					if (!ii.hasNext()) break;
					String temp7 = temp4.getString(ii.next());
					temp5.put(temp6, temp7);
				}
			}
		}
	}

	public void setProductVars(HashMap<String, HashMap<String, String>> productVars) {
		this.productVars = productVars;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject to = new JSONObject();
		toJSON(to);
		return to;
	}

	@Override
	public void toJSON(JSONObject to) throws JSONException {
		
	}

}
