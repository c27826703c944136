/*
 * Supplies VAST ads whose request URL is the template URI of the template named by the source
 * properties, found in the current manifest; getAd retrieves that URL through the base class.
 * deviceId and zoneId are not put into the URL. Any of these methods returns null when properties
 * are unset or the template is missing.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.Template;
import com.pelmevex.android.service.manifest.VastAdSource;

public class VastAdProvider extends AdProviderBase<VastAdSource> {

	@Override
	public String getAd(String deviceId, String zoneId) {
		
		
		if (props == null) {
			Loggy.adprovider("unable to fetch ad for zone " + zoneId + " ad source properties unset");
			return null;
		}
		
		String url = getUrl(deviceId, zoneId);
		
		if (url == null) {
			return null;
		}
		
		String response = retrieve(url, null);						
		
		return response;
	}

	@Override
	public String getLogicalUrl(String deviceId, String zone) {
		
		return getUrl(deviceId,zone);
	}

	@Override
	public String getUrl(String deviceId, String zoneId) {
		if (props == null) {
			Loggy.adprovider("unable to fetch url for zone " + zoneId + " ad source properties unset.  returning milone url");		
			return null;
		}
		
		Template theTemplate = ManifestManagerImpl.getInstance().getManifest().getTemplate(props.getTemplateId());
		
		if(theTemplate == null){
			return null;
		}
		return theTemplate.getTemplateUri();
	}
	
	

}
