package com.pelmevex.android.service.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra ad call parameters for one device type. Serializable, because the manifest is stored with
 * Java serialization.
 */
public class AdCallParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> params = new HashMap<String, String>();

	public void Add(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}
}
