/*
 * Holds two HTTP helpers used by the ad service. get downloads a resource as text with the service
 * user agent plus optional headers, returning null on a malformed URL or an I/O failure.
 * mediationPost sends a JSON object through the Apache client. It reads the JSON reply, decoded by
 * ManifestManagerImpl.decodedContent, into a MediationResponse holding a status and an optional
 * payload stream.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.MediationResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class Fetcher {
	static boolean DFPTEST = false;

	/**
	 * Returns the whole body as text, or null if the URL is malformed or an IOException occurs.
	 * Other runtime exceptions propagate to the caller.
	 */
	public static String get(String uri, Map<String,String> headers) {
		URL urlObj = null;
		String ad = "";
		
		try {
			urlObj = new URL(uri);
		} catch (MalformedURLException mux) {
			Loggy.adprovider("unable to retrieve creative... malformed url " + uri, mux);
		}
		
		if(urlObj==null) return null;
			
		InputStream stream = null;
		InputStreamReader reader = null;

		try {
			URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
			connection.setRequestProperty("User-Agent",PelmeVexService.getUserAgent());
			// Headers are set after User-Agent, so a "User-Agent" entry in the map replaces the
			// default one.
			if(headers!=null) {
				for(Map.Entry<String,String> entry : headers.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			stream = connection.getInputStream();
			reader = new InputStreamReader(new BufferedInputStream(stream));
			ad = readContent(reader);
			reader.close();
		} catch (IOException ix) {
			Loggy.adprovider("problem encountered retrieving creative html for " + uri);
			ad = null;
		} 
		finally 
		{
			// Closes the reader when reading failed. After a successful read it has already been
			// closed, and closing it again has no effect.
			if(reader!=null) try 
			{		
				reader.close(); 
			} 
			catch (IOException e) 
			{ 
				//noop
			}
		}
		
		return ad;
	}
	/**
	 * Throws on a bad URI, a network failure or a body that is not JSON. The body is parsed before
	 * the HTTP status is checked, so a non-JSON error page throws rather than returning a
	 * response.
	 */
	public static MediationResponse mediationPost(String url, JSONObject object, Context context) throws Exception {
		// In milliseconds: up to 60 s to connect and 30 s between reads.
		final int CONNECTION_TIMEOUT = 60000;
		final int SOCKET_TIMEOUT = 30000; 
		MediationResponse mres = new MediationResponse();
		StringBuffer sb = new StringBuffer();

		BasicHttpParams httpParameters = new BasicHttpParams();  
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);  
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT); 

		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost post = new HttpPost();

		post.setHeader("Content-Type", "application/json; charset=UTF-8");
		post.setHeader("Accept-Encoding", "gzip, deflate");
		post.setHeader("Accept-Language", "en-US,en;q=0.8");
		post.setHeader("User-Agent",PelmeVexService.getUserAgent());

		post.setURI(new URI(url));

		StringEntity jsonString = new StringEntity(object.toString(), "UTF-8");
		post.setEntity(jsonString);

		HttpResponse resp = httpclient.execute(post);

		// The body comes back in the encoding that the request accepts.
		BufferedReader in = new BufferedReader(
				new InputStreamReader(ManifestManagerImpl.decodedContent(resp), "UTF-8"));
		String line = "";

		// readLine drops line breaks, so a body that spans several lines is joined into one
		// string.
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}

		JSONObject jsonObject = new JSONObject(sb.toString());
		/**
		 * Getting a status is optional
		 * if not sent then moving on!  
		 */
		if (jsonObject.has("Status")) {
			mres.setStatus(jsonObject.getString("Status"));
		}
		else {
			// An absent Status becomes "", so getStatus is never null after this point.
			mres.setStatus("");
		}
		// On any status other than 200 the response keeps its Status but carries no payload.
		if ( resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			mres.setPayload(null);
			return mres;
		}
		if (jsonObject.has("Payload")) {
			String payload = jsonObject.getString("Payload");
			// org.json returns "null" for a JSON null value, so a JSON null and the literal text
			// "null" are both treated as no payload.
			if (payload.equals("null") || payload.isEmpty() ) {
				mres.setPayload(null);
				return mres;
			}
			InputStream is = new ByteArrayInputStream(payload.getBytes("UTF-8"));
			mres.setPayload(is);
		} else {
			mres.setPayload(null);
		}
		return mres;
	}

	/**
	 * Reads 1024-character blocks until read returns -1 and appends only the characters actually
	 * read.
	 */
	private static String readContent(InputStreamReader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] content = new char[1024];
		int lengthRead = 0;
		do {
			lengthRead = reader.read(content);
			if(lengthRead > 0)
				sb.append(content,0,lengthRead);
		} while( lengthRead != -1);
		return sb.toString();
	}
	
}
