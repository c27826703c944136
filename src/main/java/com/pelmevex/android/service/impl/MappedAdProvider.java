/*
 * Fetches ad content for a zone by looking the zone id up in the ad source's URI mapping and
 * retrieving from that URL. Each path returns null while the ad source properties are unset.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.MappedAdSource;

public class MappedAdProvider extends AdProviderBase<MappedAdSource>
{
	@Override
	public String getAd(String placementId, String zoneId)
	{
		if (props == null)
		{
			Loggy.adprovider("unable to fetch ad for zone " + zoneId + " ad source properties unset");
			return null;
		}
		
		return retrieve(getUrl(placementId, zoneId), null);
	}
	
	@Override
	public String getLogicalUrl(String placementId, String zoneId)
	{
		// The logical URL is the same mapped URL that getAd retrieves from.
		return getUrl(placementId, zoneId);
	}
	
	@Override
	public String getUrl(String placementId, String zoneId)
	{
		if (props == null)
		{
			Loggy.adprovider("unable to fetch url for zone " + zoneId + " ad source properties unset");
			return null;
		}
		
		return props.getUriMapping().get(zoneId);
	}
}
