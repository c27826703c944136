/*
 * Routes ad requests to one of three providers chosen by a source-type string: doubleclick, vast
 * or mapped. A single instance holds the provider table, and each lookup method logs and returns
 * null when the type is unknown. setAdSourceProperties both configures a provider and makes it the
 * one getDefaultProvider returns.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Creative;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AdSourceManagerImpl implements AdSourceManager {

    static AdSourceManager singleton;

    /**
     * Filled once in the constructor; as a ConcurrentHashMap it throws NullPointerException on a
     * null key, so a null source type fails instead of returning null.
     */
    final ConcurrentMap<String,AdSourceProvider> providers = new ConcurrentHashMap<String,AdSourceProvider>();
	
	/**
	 * Null until setAdSourceProperties finds a provider, then the provider whose properties were
	 * set most recently.
	 */
	AdSourceProvider defaultProvider;
	
	private AdSourceManagerImpl(Context context) {

		providers.put("doubleclick", new DoubleClickAdProvider());
		providers.put("vast",        new VastAdProvider());
		providers.put("mapped",      new MappedAdProvider());

	}


	/**
	 * Synchronized so concurrent first calls create just one instance; the context from the first
	 * call is the one passed to the constructor.
	 */
	public synchronized static AdSourceManager getInstance(Context context) {
		if (singleton == null)
			singleton = new AdSourceManagerImpl(context);
		return singleton;
	}


	public String getAd(String sourceType, String args1, String args2) {
		AdSourceProvider provider = providers.get(sourceType);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + sourceType);
			return null;
		}
		return provider.getAd(args1, args2);
	}

	
	/**
	 * Resolves in two steps, from creative id to source type and from source type to provider, and
	 * returns null with a different log message depending on which step finds nothing.
	 */
	public AdSourceProvider getAdProviderByCreativeId(Long id, Manifest manifest) {
		Creative creative = manifest.getCreative(id);
		if (creative == null) {
			Loggy.adsource("unable to find creative for id " + id + " - ad source not found");
			return null;
		}
		String sourceType = creative.getSourceType();
		AdSourceProvider provider = providers.get(sourceType);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + sourceType + " - ad provider not found");
			return null;
		}
		return provider;
	}
	
	
	public AdSourceProvider getAdProviderBySourceType(String sourceType) {
		return providers.get(sourceType);
	}

	
	public AdSourceProvider getDefaultProvider() {
		return defaultProvider;
	}
	
	
	public String getUrlForAdSource(String sourceType, String args1, String args2) {
		AdSourceProvider provider = providers.get(sourceType);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + sourceType);
			return null;
		}
		return provider.getUrl(args1, args2);
	}
	
	
	public void setAdSourceProperties(AdSource adsource) {
		
		AdSourceProvider provider = providers.get(adsource.getSourceType());
		
		if (provider == null) {
			Loggy.adsource("unable to register ad_source properties for source_type " + adsource.getSourceType());
			return;
		}
		
		defaultProvider = provider;
		
		provider.setAdSourceProperties(adsource);
		
		Loggy.adprovider("set adsource properties - " + adsource);
	}


}
