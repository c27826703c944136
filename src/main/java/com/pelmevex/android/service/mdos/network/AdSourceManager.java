/*
 * Chooses an AdSourceProvider by source type, by creative id within a Manifest, or by default, and
 * fetches ad content or URLs for a source type, render mode and creative id.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Manifest;

public interface AdSourceManager {
	
	AdSourceProvider getAdProviderBySourceType(String sourceType);
	AdSourceProvider getDefaultProvider();
	AdSourceProvider getAdProviderByCreativeId(Long longOrNeg, Manifest manifest);
	String getAd(String sourceType, String renderMode, String creativeId); 
	String getUrlForAdSource(String sourceType, String renderMode, String creativeId);
	public void setAdSourceProperties(AdSource adSource);

}
