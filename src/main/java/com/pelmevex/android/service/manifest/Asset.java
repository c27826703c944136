/*
 * Describes one downloadable file from the manifest: its URL, an id built from that URL by
 * Manifest.createIdFromURL, content type, size, caching flag and two timestamps. read parses
 * these, and toJSON writes them back along with the id, passing dates through Manifest's parse and
 * format helpers. The downloaded flag is never read from or written to JSON; only setDownloaded
 * changes it.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset implements JSONReader , StringifiedJSON, Serializable {

	private static final long serialVersionUID = -3221329198240778668L;
	String id;
	String url;
	String contentType;
	long size;
	boolean alwaysCache;
	Calendar expirationDate;
	Calendar lastModified;

	boolean downloaded;
	
	
	public String getContentType() {
		return contentType;
	}


	public Calendar getExpirationDate() {
		return expirationDate;
	}


	public String getId() {
		return id;
	}


	public Calendar getLastModified() {
		return lastModified;
	}


	public long getSize() {
		return size;
	}


	public String getUrl() {
		return url;
	}


	public boolean isAlwaysCache() {
		return alwaysCache;
	}


	public boolean isDownloaded() {
		return downloaded;
	}


	@Override
	public void read(JSONObject from) throws JSONException {

		// A URL that createIdFromURL rejects is rethrown as JSONException, so callers that handle
		// parse errors also handle bad URLs.
		url = from.getString("url");		
		try {
			id = Manifest.createIdFromURL(url);
		} catch (MalformedURLException e) {
			throw new JSONException("malformed url for asset " + url);
		}
		
		contentType = from.getString("content_type");
		Long sz = from.getLong("size");
		size = sz != null ? sz.longValue() : -1;
		Long cache = from.getLong("always_cache");
		long c = cache != null ? cache.longValue() : 0;
		// always_cache is stored as a number, and only 1 means true, so 0, 2 or -1 all give false.
		// toJSON writes it back as 1 or 0.
		alwaysCache = c == 1;
		expirationDate = Manifest.parseDatetime(from.getString("expiration_date"));
		lastModified = Manifest.parseDatetime(from.getString("last_modified"));
	}


	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		toJSON(o);
		return o;
	}
	
	public void toJSON(JSONObject to) throws JSONException {
		to.put("id", id);
		to.put("url", url);
		to.put("content_type", contentType);
		to.put("size", size);
		to.put("always_cache", alwaysCache ? 1 : 0);
		to.put("expiration_date", Manifest.toDateString(expirationDate));
		to.put("last_modified", Manifest.toDateString(lastModified));
	}

	public String toString()
	{
		return null;
	}
}
