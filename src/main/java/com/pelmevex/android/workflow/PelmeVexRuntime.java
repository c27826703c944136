/*
 * Gives workflow code one shared HTTP client, helpers that pull strings out of ad responses, and
 * shortcuts to the device's managers and the running service. doStringGet reads through
 * doStreamGet, which builds the client on first use and reuses it for every later request. Only a
 * 200 response yields a stream, and a gzip body is unwrapped before it is returned. The static
 * helpers read a value from a JSON object when one is given, otherwise from the first regex
 * capture in HTML. engineStop and notifyError go to PelmeVexService.instance, which must be set
 * before either is called.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PelmeVexRuntime {

	DeviceManager deviceManager;
	HttpClient httpClient;

	public PelmeVexRuntime(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	/**
	 * Synchronized so that concurrent first calls build only one client; the field is written only
	 * here, under the lock.
	 */
	private synchronized HttpClient getHttpClient() {
		if (httpClient != null) return httpClient;

		HttpParams params = new BasicHttpParams();

		// Both values are milliseconds: up to two minutes to connect, then up to one minute of
		// silence between reads.
		HttpConnectionParams.setConnectionTimeout(params, 120000);
		HttpConnectionParams.setSoTimeout(params, 60000);

		// The pool holds at most 1000 connections and at most 100 per host route. The thread-safe
		// manager below lets several threads share the one client.
		ConnManagerParams.setMaxTotalConnections(params, 1000);
		ConnPerRouteBean pcm = new ConnPerRouteBean(100);
		ConnManagerParams.setMaxConnectionsPerRoute(params, pcm);

		SchemeRegistry registry = new SchemeRegistry();
		// use normal registry scheme:
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		DefaultHttpClient client = new DefaultHttpClient(manager, params);

		CookieSpecFactory csf = new CookieSpecFactory () {
		    public CookieSpec newInstance(HttpParams params) {
		        return new BrowserCompatSpec() {
		            @Override
		            public void validate(Cookie cookie, CookieOrigin origin)
		                throws MalformedCookieException {
		                // accept every cookie without validation
		            }
		        };
		    }
		};

		client.getCookieSpecs().register("sleasy", csf);
		client.setCookieStore(new BasicCookieStore());
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, "sleasy");
		this.httpClient = client;
		return client;
	}

	public static String getRegEx(String sourceHtml, String regex, int groupId) {
		// Null HTML gives null before any compiling, and the pattern is compiled again on every
		// call. Only the first match counts. With regex src="([^"]+)" on <img src="a.png"> and
		// group 1, the result is "a.png".
		if (sourceHtml == null) return null;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(sourceHtml);
		return matcher.find() ? matcher.group(groupId) : null;
	}

	public static String getStringFromDFPResponse(String html, JSONObject dfpJson, String pattern, String jsonPath) {
		// When a JSON object is present, only the key lookup runs, even if the key is absent, and
		// the regex is never tried. A JSONException comes back as null.
		if(dfpJson == null) {
			return getRegEx(html, pattern, 1);
		} else {
			try {
				return getStringFromJSONNode(dfpJson, jsonPath);
			} catch (JSONException e) {
				return null;
			}
		}
	}

	public static String getStringFromJSONNode(JSONObject node, String path) throws JSONException {
		if (node == null) return null;
		// The path is one top-level key, not a nested path, and a missing key gives null instead
		// of throwing.
		return node.has(path) ? node.getString(path) : null;
	}

	private boolean isGzipped(HttpResponse response ) {
		Header contentEncHeader = response.getFirstHeader("Content-Encoding");
		// The match ignores case, so "GZIP" counts, but a list such as "gzip, deflate" does not.
		return contentEncHeader!= null && contentEncHeader.getValue().equalsIgnoreCase("gzip");
	}

	public InputStream doStreamGet(URI uri, Map<String, String> headers) throws Exception {
		HttpClient client = getHttpClient();
		HttpRequestBase httpRequest = new HttpGet(uri);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httpRequest.setHeader(entry.getKey(), entry.getValue());
			}
		}

		HttpResponse httpResponse = client.execute(httpRequest);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Only 200 is accepted. Any other status gives its connection back and throws, with the URI
		// and code in the message.
		if (statusCode != HttpStatus.SC_OK) {
			httpResponse.getEntity().consumeContent();
			throw new Exception( uri + " failed to download. HttpResponse: "+statusCode);
		}

		// The caller owns this stream and must read or close it so that the pooled connection is
		// returned.
		InputStream inputStream = httpResponse.getEntity().getContent();
		if (isGzipped(httpResponse)) inputStream = new GZIPInputStream(inputStream);
		return inputStream;
	}


	public String doStringGet( URI uri, String charsetName, Map<String, String> headers ) throws Exception {
		InputStream inputStream = doStreamGet(uri, headers);
		// An unsupported charsetName makes InputStreamReader throw before any character is read.
		BufferedReader b = new BufferedReader(new InputStreamReader(inputStream, charsetName));
		StringWriter sw = new StringWriter();
		char[] buf = new char[4096];
		int p = b.read(buf);
		// Copies up to 4096 chars per read until read returns -1. A 10000-char body takes three
		// reads, of 4096, 4096 and 1808.
		while (p >= 0) {
			sw.write(buf, 0, p);
			p = b.read(buf);
		}

		// Closing the reader also closes the HTTP stream beneath it, which frees the connection.
		b.close();
		return sw.toString();
	}


	public void engineStop() {
		PelmeVexService.instance.engineStop();
	}

	/**
	 * Each manager is fetched from the device manager on every call and is not cached here.
	 */
	public AdSourceManager getAdSourceManager() {
		return deviceManager.getAdSourceManager();
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public ManifestManager getManifestManager() {
		return deviceManager.getManifestManager();
	}

	public StorageManager getStorageManager() {
		return deviceManager.getStorageManager();
	}

	public void notifyError(int code, String message) {
		PelmeVexService.instance.notifyError(code, message);
	}

}
