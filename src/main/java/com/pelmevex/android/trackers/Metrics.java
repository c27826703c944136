package com.pelmevex.android.trackers;

/**
 * One queued metric URL, a row of the "metrics" table.
 */
public class Metrics {
	private final long id;
	private final String url;
	private final long timeStampExpiration;

	public Metrics(long id, String url, long timeStamp, long timeStampExpiration) {
		this.id = id;
		this.url = url;
		this.timeStampExpiration = timeStampExpiration;
	}

	public long getId() {
		return id;
	}

	public String getURL() {
		return url;
	}

	public long getTimeStampExpiration() {
		return timeStampExpiration;
	}
}
