/*
 * Returns ad content and URLs for a creative id, configured through properties of type T.
 */
package com.pelmevex.android.service.mdos.network;

public interface AdSourceProvider <T> {
	String getAd(String contentType, String creativeId);
	String getUrl(String contentType, String creativeId);
	String getLogicalUrl(String renderMode, String creativeId);
	public void setAdSourceProperties(T adSourceProperties);
}
