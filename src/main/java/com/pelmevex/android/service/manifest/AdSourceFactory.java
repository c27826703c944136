/*
 * Singleton that turns one ad_source JSON object into the AdSource subclass chosen by its
 * source_type, then fills it through that subclass's read.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.impl.Loggy;

import org.json.JSONObject;

public class AdSourceFactory {

	private static final AdSourceFactory instance = new AdSourceFactory();

	private AdSourceFactory() {
	    }
	    
	    public static final AdSourceFactory getInstance() {
	        return instance;
	    }

	/**
	 * Returns null instead of throwing in two cases: when parsing fails, or when source_type
	 * matches none of the three known types. Both cases are logged, so callers must check for
	 * null.
	 */
	public AdSource create(JSONObject from) {
		try {
			String adSourceType = from.getString("source_type");
			if (DfpAdSource.TYPE.equals(adSourceType)) {
				DfpAdSource as = new DfpAdSource();
				as.read(from);
				return as;
			} else if ("vast".equals(adSourceType)) {
				VastAdSource as = new VastAdSource();
				as.read(from);
				return as;
			} else if("mapped".equals(adSourceType))
			{
				MappedAdSource as = new MappedAdSource();
				as.read(from);
				return as;
			}
		} catch (Exception e) {
			Loggy.manifest("problem encountered attempting to parse ad_source json " + from, e);
			return null;
		}
		Loggy.manifest("warning unknown ad_source type... returning null " + from);
		return null;
	}
}
