/*
 * Holds the ad manifest returned by the server and rebuilds it from JSON. read fills in the date,
 * TTL, version, the primary ad source, per-zone additional ad sources, an optional mediation
 * source, the developer, templates, creatives and assets. As side effects, read may start the
 * offline metrics queue thread, and it updates the service's COPPA flag, location, device id and
 * the %MBCOPPA% macro. The lookup getters then serve entries by id or zone from concurrent maps,
 * and toJSON writes most of that state back using the same key layout. Both date helpers use the
 * shared dateFormat under its own lock.
 */
package com.pelmevex.android.service.manifest;

import android.annotation.SuppressLint;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.trackers.OfflineMetrics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manifest implements JSONReader, StringifiedJSON, Serializable {

	private static final long serialVersionUID = 3812575675479971658L;

	/**
	 * Shared by parseDatetime and toDateString. SimpleDateFormat keeps mutable parse state, so
	 * both methods lock on this instance before using it. The pattern has minute precision, so
	 * seconds and milliseconds are dropped on a round trip. Dates are in UTC, whatever the
	 * device's zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	// Flag for COPPA
	public static String MBCD_STR = "mbcd";

	/**
	 * Create an encoded id from a url. The id is the path component of the URL
	 * which has any '/' characters replaced with a period '.' (the segment
	 * seperator).
	 *
	 * @param url
	 *            The URL to extract and encode the id from.
	 *
	 * @return An ID generated from the URL
	 * 
	 * @throws MalformedURLException
	 */
	public static String createIdFromURL(String url)
			throws MalformedURLException {
		String id = new URL(url).getPath().replace("/", ".");

		return id;
	}

	/**
	 * Parse the date time string to calendar date time object.
	 */
	public static Calendar parseDatetime(String datetime) {
		// The fallback is built first: the current UTC time plus one day. A null or unparseable
		// string therefore yields a time about 24 hours ahead instead of an exception.
		GregorianCalendar calendar = new GregorianCalendar(
				TimeZone.getTimeZone("UTC"));

        // default is one day from now
		calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);

        if (datetime == null) {
			return calendar;
		}

		try {

			synchronized (dateFormat) {
				// On success, setTime replaces the fallback with the parsed instant. Text that
				// does not match year-month-day hour:minute throws ParseException, and the one-day
				// default is returned unchanged.
				calendar.setTime(dateFormat.parse(datetime));
			}
			return calendar;
		} catch (ParseException e) {
			return calendar;
		}
	}

	/**
	 * Utility method to convert a calendar class to a date string using the
	 * correct format for this application.
	 * 
	 * @param cal
	 *            The calendar class to convert.
	 * @return The date string representation of the calendar class.
	 */
	public static String toDateString(Calendar cal) {
		synchronized (dateFormat) {
			// Writes the same pattern that parseDatetime reads, so the output parses back to the
			// same minute. cal must not be null.
			return dateFormat.format(cal.getTime());
		}
	}

	/**
	 * Set only by read, via parseDatetime, so it is never null after a successful read. toJSON
	 * needs it to be non-null.
	 */
	Calendar date;

	String version;

	/**
	 * Copied as is from the manifest's ttl value.
	 */
	long ttl;
	
	/**
	 * Both values are milliseconds: 1 × 60 × 60 × 1000 = 3,600,000 for one hour, and MIN_TTL is 5
	 * × 60 × 1000 = 300,000 for five minutes.
	 */
	public static long MAX_TTL = 1 * 60 * 60 * 1000; // 1 hr ttl
	public static long MIN_TTL = 5 * 60 * 1000; // 5 mins ttl

	private boolean offlineMetrics;

	AdSource adSource;

	/**
	 * Keyed by zone name. Each list holds that zone's non-null sources, sorted by
	 * AdSourceSourceOrderComparer when read builds it.
	 */
	ConcurrentMap<String, List<AdSource>> additional_ad_sources;
	
	
	/**
	 * Keyed by the Zone value of each Ad_Variables entry and rebuilt empty on every read, so zones
	 * from an earlier manifest do not linger.
	 */
	private ConcurrentMap<String, List<AdVariable>> ad_variables;

	Developer developer;
	
	/**
	 * Templates and creatives are keyed by their Long ids, and assets by their String ids. A later
	 * duplicate id in the JSON overwrites the earlier entry.
	 */
	ConcurrentMap<Long, Template> templates;
	
	ConcurrentMap<Long, Creative> creatives;
	
	ConcurrentMap<String, Asset> assets;
	
	MediationSource mediationSource;
	
	/**
	 * read never sets this; only setETag assigns it, and toJSON does not write it.
	 */
	String etag = null;
	
	String session;
	
	/**
	 * Every map starts empty, so lookups before read return null or an empty result instead of
	 * throwing. adSource, developer and date stay null until read runs.
	 */
	public Manifest() {
		additional_ad_sources = new ConcurrentHashMap<String, List<AdSource>>();
		assets = new ConcurrentHashMap<String, Asset>();
		creatives = new ConcurrentHashMap<Long, Creative>();
		ad_variables = new ConcurrentHashMap<String, List<AdVariable>>();
		templates = new ConcurrentHashMap<Long, Template>();
	}
	
	public AdSource getAdSource() {
		return adSource;
	}

	public ConcurrentMap<String, List<AdVariable>> getAd_variables() {
		return ad_variables;
	}

	/**
	 * Never returns null. An unknown zone yields a new empty list that is not stored, so adding to
	 * it does not change the manifest.
	 */
	public List<AdSource> getAdditionalAdSources(String zone) {
		if(this.additional_ad_sources==null) {
			this.additional_ad_sources = new ConcurrentHashMap<String, List<AdSource>>();
		}
		List<AdSource> sources = this.additional_ad_sources.get(zone);
		return sources != null ? sources : new ArrayList<AdSource>();
	}

	public Asset getAsset(String id) {
		return this.assets.get(id);
	}

	public ConcurrentMap<String, Asset> getAssets() {
		return this.assets;
	}

	public Creative getCreative(Long id) {
		return this.creatives.get(id);
	}

	public ConcurrentMap<Long, Creative> getCreatives() {
		return this.creatives;
	}

	public Calendar getDate() {
		return this.date;
	}

	public Developer getDeveloper() {
		return this.developer;
	}
	
	public String getETag() {
		return this.etag;
	}

	public MediationSource getMediationSource() {
		return this.mediationSource;
	}
	
	public String getSession() {
		return this.session;
	}
	
	public long getTTL() {
		return this.ttl;
	}
	

	public Template getTemplate(Long id) {
		// Recreates the map if it is null, so a lookup returns null for an unknown id instead of
		// throwing.
		if(this.templates == null) {
			this.templates = new ConcurrentHashMap<Long, Template>();
		}
		return this.templates.get(id);
	}

	public String getVersion() {
		return this.version;
	}

	public boolean hasOfflineMetrics() {
		return this.offlineMetrics;
	}

	public boolean isAssetDefined(String id) {
		return this.assets.containsKey(id);
	}
	
	/*
	 * Populates the manifest from the JSON fetched from the server
	 */
	@Override
	public void read(JSONObject obj) throws JSONException {
		// session is optional, but date, ttl and version are required. A missing required key
		// throws JSONException and leaves the fields assigned before that point already updated.
		if (obj.has("session")) {
			this.session = obj.getString("session");
		}
		
		this.date = parseDatetime(obj.getString("date"));
		this.ttl = obj.getLong("ttl");
		
		if (obj.has("offlineMetrics")) {
			this.offlineMetrics = obj.getBoolean("offlineMetrics");
		} else {
			this.offlineMetrics = false;
		}
		
		// The queue thread starts only when the service has a loaded context and this manifest
		// enables offline metrics.
		if (PelmeVexService.getLoadedContext() != null && this.offlineMetrics) {
			OfflineMetrics metrics = OfflineMetrics.getInstance(PelmeVexService.getLoadedContext());
			metrics.runMetricsQueueThread();
		}

		this.version = obj.getString("version");

		// Check for mbcd value... if true then omit location data and adID from calls
		PelmeVexService.setMbcdBool(false); // reset before checking mbcd
		// The flag is reset to false on the line before this. A manifest without mbcd therefore
		// clears a true value left by an earlier manifest.
		if (obj.has(MBCD_STR)) {
			PelmeVexService.setMbcdBool(obj.getBoolean(MBCD_STR));
		}
		// When the flag is true, the stored longitude, latitude and device id are overwritten with
		// fixed values. Later calls that read them get these values instead of the device's own.
		if(PelmeVexService.isMbcdBool()) {
			PelmeVexService.setLongitude(0.0);
			PelmeVexService.setLatitude(0.0);
			PelmeVexService.setDeviceId("00000000-0000-0000-0000-000000000000");
		
		}
		// The macro holds the text true or false, so templated values can carry the current flag.
		Macros.getInstance().macros
		.put("%MBCOPPA%", Boolean.toString(PelmeVexService.isMbcdBool()));
		
		//ad_variables
		this.setAd_variables(new ConcurrentHashMap<String, List<AdVariable>>());
		if (obj.has("Ad_Variables")) {
			
			JSONArray objArray = obj.getJSONArray("Ad_Variables");
			for (int i = 0; i < objArray.length(); i++) {

				JSONObject o = objArray.getJSONObject(i);
				// Each zone's list is stored before it is filled. A zone with an empty
				// Product_Variables array still appears with an empty list, and a repeated Zone
				// replaces the earlier list.
				String zone = o.getString("Zone");				
				JSONArray prodVArray = o.getJSONArray("Product_Variables");
				List<AdVariable> ads = new ArrayList<AdVariable>();
				this.getAd_variables().put(zone,ads);				
				for (int x= 0; x < prodVArray.length();x++){
					
					AdVariable ad = new AdVariable(prodVArray.getJSONObject(x));
					if(ad != null)
						ads.add(ad);
				
				}					

			}
		}


		// ad_source is required; a missing key throws before the mediation source, developer and
		// other sections are touched.
		final JSONObject adSrcObj = obj.getJSONObject("ad_source");		
		this.adSource = AdSourceFactory.getInstance().create(adSrcObj);
		

		// Check for mediation workflow section
		if (obj.has("mediation_source")) {
			// Replaced only when the key is present. A manifest without mediation_source keeps any
			// mediation source from an earlier read on the same instance.
			this.mediationSource = new MediationSource();
			mediationSource.read(obj.getJSONObject("mediation_source"));
		}

		this.additional_ad_sources = new ConcurrentHashMap<String, List<AdSource>>();
		if (obj.has("additional_ad_sources")) {
			final JSONArray adInfos = obj.getJSONArray("additional_ad_sources");
			for (int idx = 0; idx < adInfos.length(); idx++) {
				final JSONObject zone = adInfos.getJSONObject(idx);
				final String zoneName = zone.getString("zone");
				final JSONArray sources = zone.getJSONArray("sources");
				final List<AdSource> sourceList = new ArrayList<AdSource>();
				this.additional_ad_sources.put(zoneName, sourceList);
				for (int adIdx = 0; adIdx < sources.length(); adIdx++) {
					// Sources the factory returns as null are skipped. Each zone's list is sorted
					// after filling, so getAdditionalAdSources returns the sources in comparator
					// order.
					final AdSource src = AdSourceFactory.getInstance().create(
							sources.getJSONObject(adIdx));
					if (src != null) {
						sourceList.add(src);
					}
				}
				Collections.sort(sourceList,
						AdSource.AdSourceSourceOrderComparer);
			}
		}

		final JSONObject devObj = obj.getJSONObject("developer");
		this.developer = new Developer();
		this.developer.read(devObj);

		// templates is optional, but creatives and assets are required arrays. If either is
		// missing, read throws after the earlier sections have already been replaced.
		this.templates = new ConcurrentHashMap<Long, Template>();
		if(obj.has("templates")) {
			final JSONArray templatesObj = obj.getJSONArray("templates");
			for (int i = 0; i < templatesObj.length(); i++) {
				final Template t = new Template();
				t.read(templatesObj.getJSONObject(i));
				this.templates.put(t.getId(), t);
			}
		}
		this.creatives = new ConcurrentHashMap<Long, Creative>();
		final JSONArray creativesObj = obj.getJSONArray("creatives");
		for (int i = 0; i < creativesObj.length(); i++) {
			final Creative c = new Creative();
			c.read(creativesObj.getJSONObject(i));
			this.creatives.put(c.getId(), c);
		}

		this.assets = new ConcurrentHashMap<String, Asset>();
		final JSONArray assetsObj = obj.getJSONArray("assets");
		for (int i = 0; i < assetsObj.length(); i++) {
			final Asset a = new Asset();
			a.read(assetsObj.getJSONObject(i));
			this.assets.put(a.getId(), a);
		}
		
	}

	public void setAd_variables(
			ConcurrentMap<String, List<AdVariable>> ad_variables) {
		this.ad_variables = ad_variables;
	}
	
	

	public void setETag(String etag) {
		this.etag = etag;
	}

	public void setSession(String session) {
		this.session = session;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		toJSON(json);
		return json;
	}

	@Override
	public void toJSON(JSONObject json) throws JSONException {
		// Needs a completed read, because date, adSource and developer must be non-null.
		// Templates, ad variables, the mediation source and the offline metrics flag are not
		// written, so reading this output back gives a manifest without them.
		json.put("session", this.session);
		json.put("date", toDateString(this.date));
		json.put("ttl", this.ttl);
		json.put("version", this.version);
		json.put("ad_source", this.adSource.toJSON());
		
		// The key is omitted when there are no zones, which matches read treating it as optional.
		if (this.additional_ad_sources.size() > 0) {
			List<JSONObject> zones = new ArrayList<JSONObject>();
			for (Map.Entry<String, List<AdSource>> entry : this.additional_ad_sources.entrySet()) {
				JSONObject zone = new JSONObject();
				zone.put("zone", entry.getKey());
				List<JSONObject> sources = new ArrayList<JSONObject>();
				for (AdSource source : entry.getValue()) {
					sources.add(source.toJSON());
				}
				zone.put("sources", new JSONArray(sources));
				zones.add(zone);
			}
			json.put("additional_ad_sources", new JSONArray(zones));
		}
		
		json.put("developer", this.developer.toJSON());
		
		// The order of the creatives and assets arrays follows map iteration, not the order of the
		// original JSON.
		List<JSONObject> creativesobj = new ArrayList<JSONObject>();
		for (Creative c : this.creatives.values()) {
			creativesobj.add(c.toJSON());
		}
		json.put("creatives", new JSONArray(creativesobj));
		
		
		List<JSONObject> assetsObj = new ArrayList<JSONObject>();
		for (Asset a : this.assets.values()) {
			assetsObj.add(a.toJSON());
		}
		json.put("assets", new JSONArray(assetsObj));
	}

	@Override
	public String toString() {
		try {
			return this.toJSON().toString();
		} catch (JSONException e) {
			// Logs the failure and returns a fixed placeholder string, so toString itself never
			// throws JSONException.
			Loggy.manifest(
					"problem encountered rendering manifest to json string", e);
			return "<unable to render json format>";
		}
	}
}
