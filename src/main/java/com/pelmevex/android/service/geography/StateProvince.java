/*
 * Holds a state or province's ISO code, name and geo-name id, empty until filled, plus a names
 * map.
 */
package com.pelmevex.android.service.geography;

import java.util.HashMap;
import java.util.Map;

public class StateProvince {

	public String isoCode             = "";
	public String name                = "";
	public String geoNameId           = "";

	public Map<String,String>  names  = new HashMap<String,String>();

}
