/*
 * Builds ad request URLs for one ad source and fetches ads through them. getAd and getLogicalUrl
 * both go through getUrl, and each returns null while props is unset. Without an ad server URL,
 * the request is built from the base URI, network, zone, properties and a random ord. With one,
 * its placeholders are filled from the shared Macros map and the source properties.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.DfpAdSource;
import com.pelmevex.android.trackers.Macros;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DoubleClickAdProvider extends AdProviderBase<DfpAdSource>{
	/**
	 * Scales a double in [0, 1) up to Long.MAX_VALUE, so the result is never negative and changes
	 * from call to call.
	 */
	private long getRandomizer()
	{		
			return (long) (Long.MAX_VALUE * Math.random());
	}
	
	@Override
	public String getAd(final String network, final String zone) 
	{	
		if (props == null)
		{
			Loggy.adprovider("unable to fetch ad for zone " + zone + " ad source properties unset");
			return null;
		}
		else
		{
			return retrieve(getUrl(network, zone),null);		
		}	
	}
	
	@Override
	public String getLogicalUrl(final String network, final String zone) 
	{
		return getUrl(network, zone);
	}
	
	@Override
	public String getUrl(final String network, final String zone) {
		String testUrl = null;
		if(props==null)
		{
			Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
		}
		else
		{						
			if(props.getAdServerUrl()==null)
			{
				// no ad server override: build the url from the base uri
				String baseURI = props.getBaseURI();
				
				// With base B, network N, zone Z and properties P this yields
				// "BN/Z;Pord=<random>", with nothing between P and ord.
				testUrl = String.format(
						Locale.US,
						"%s%s/%s;%sord=%d",
						baseURI,
						network,
						zone,
						props.getUriProperties(),
						getRandomizer());
				Loggy.adprovider("DoubleClickAdProvider testdfp = " + testUrl);
			}
			else
			{				
				String adServerUrl = props.getAdServerUrl();
				try {
					Set<Map.Entry<String, Object>> mapItr = Macros.getInstance().macros.entrySet();
					for(Map.Entry<String,Object> entry : mapItr)
					{
						if(!entry.getKey().equals("%ADSTATE%")) {
							// URLEncoder writes a space as '+' and a literal '+' as %2B, so this
							// swap only turns spaces into %20.
							String encodedValue = URLEncoder.encode((String)entry.getValue(),"UTF-8").replaceAll("\\+", "%20");
							adServerUrl = adServerUrl.replaceAll(entry.getKey(), encodedValue);
						}
					}
					String encodedFeat = URLEncoder.encode(props.getFeatures(),"UTF-8").replaceAll("\\+", "%20");
					adServerUrl = adServerUrl.replaceAll("%FEAT%", encodedFeat);
					adServerUrl = adServerUrl.replaceAll("%SZ%", props.getUriPropertiesFromManifest());					
					// Everything after the first "&t=" and before any second one is encoded again.
					// A URL without "&t=" throws here, and the catch keeps the substitutions
					// already made.
					String[] replaceDeviceUrl = adServerUrl.split("&t=");
					String t = URLEncoder.encode(replaceDeviceUrl[1],"UTF-8").replaceAll("\\+", "%20");
					adServerUrl = replaceDeviceUrl[0] + "&t=" + t;

				} catch (Exception e) {
					e.printStackTrace();
				}
				String dfp_args = props.getUriPropertiesFromManifest() + ";" + props.getDFPargs() + ";";
				// This is stored after the macro loop has run, so this call's URL used whatever
				// %DFP_ARGS% value was already in the map.
				Macros.getInstance().macros.put("%DFP_ARGS%" , dfp_args);
				return adServerUrl;
			}			
		}		
		return testUrl;
	}
}
