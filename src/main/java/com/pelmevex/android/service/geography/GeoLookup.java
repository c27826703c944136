/*
 * Fetches a geolocation JSON document over HTTP and turns it into an Address through Address.read.
 * Find sends a single GET, decodes and buffers the whole body into a string, then parses it. Any
 * network, decoding or JSON failure reaches the caller as an exception.
 */
package com.pelmevex.android.service.geography;

import com.pelmevex.android.service.impl.ManifestManagerImpl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class GeoLookup {

	/**
	 * Looks up the caller's own location by passing an empty string, which sends no query
	 * parameter.
	 */
	public static Address Find() throws Exception {
		return Find("");
	}


	public static Address Find(String requestedUrl) throws Exception {
		String url = "http://geo.adsdk.example/geoencode";

		// A non-empty argument is appended as the IpAddress query value exactly as given.
		if (!"".equals(requestedUrl)) {
			url += ("?IpAddress=" + requestedUrl);
		}

		Address address = new Address();
		HttpParams params = new BasicHttpParams();
		// Waits up to 120 seconds to connect and up to 60 seconds for each read of data.
		HttpConnectionParams.setConnectionTimeout(params, 120000);
		HttpConnectionParams.setSoTimeout(params, 60000);

		HttpClient httpclient = new DefaultHttpClient(params);

		HttpGet httpget = new HttpGet();

		httpget.setHeader("Accept", "application/json; charset=UTF-8");
		httpget.setHeader("Accept-Encoding","gzip, deflate");
		httpget.setHeader("Accept-Language","en-US,en;q=0.8");

		httpget.setURI(new URI(url));
		HttpResponse getResponse = httpclient.execute(httpget);

		// The body comes back in the encoding that the request accepts.
		InputStream inputStream = ManifestManagerImpl.decodedContent(getResponse);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringWriter writer = new StringWriter();
		char[] buffer = new char[4096];
		// Reads 4096-character chunks until read returns -1 at end of stream; the reader uses the
		// platform default charset.
		int  len      = reader.read(buffer);

		while (len >= 0) {
			writer.write(buffer, 0, len);
			len = reader.read(buffer);
		}

		reader.close();

		String s = writer.toString();
		JSONObject resource = new JSONObject(s);
		address.read(resource);

		return address;
	}

}
