package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.Map;

/**
 * Implements common methods to all subclasses.
 * 
 */
public abstract class AdProviderBase<T> implements AdSourceProvider<T> {

	/**
	 * Stays null until setAdSourceProperties is called, so subclasses must handle an unset value.
	 */
	protected T props = null;

	/**
	 * Default implementation forwarding to the Fetcher.
	 * 
	 * @param url
	 * @param headers
	 */
	public String retrieve(String url, Map<String,String> headers) {
		return Fetcher.get(url, headers);
	}
	
	@Override
	public void setAdSourceProperties(T val) {
		this.props = val;
	}

}
