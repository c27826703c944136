/*
 * Downloads each item of a DownloadSet to a local file on a background executor and reports every
 * item's outcome through downloadSet.fetchDone, with 0 for success or -1 for failure. The public
 * fetch walks the set and queues one task per item. Each task skips a file already on disk whose
 * length matches the manifest size; otherwise it issues an HTTP GET through a lazily built shared
 * client, unwraps gzip bodies and streams the bytes to the destination. One instance exists
 * through getInstance until stop shuts the executor down and clears it. baseDir supplies a hidden
 * folder inside the external cache.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StorageManagerImpl implements StorageManager{

	
	
	private static final int EXECUTOR_MAX_POOL_SIZE = 8;
	private static final int EXECUTOR_CORE_POOL_SIZE = 0;
	private static final int KEEP_ALIVE_TIME = 1000;
	private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	private static StorageManagerImpl instance;
	private final Context context;
	private final ThreadPoolExecutor executor;
	private static final int READ_BUFFER_SIZE = 16 * 1024;
	/**
	 * Static, so one client serves every instance; it is built on the first download that reaches
	 * the network and survives stop().
	 */
	private static DefaultHttpClient httpClient;
	
	@Override
	public synchronized String baseDir() {
		
		
		// Stays empty when no SD card or external cache dir is available, so getAssetBasePath then
		// yields new File("").
		String baseDir = "";
		
		
		if (Utils.isSdCardPresent()) {
			if (context.getExternalCacheDir() != null) {
			 baseDir = context.getExternalCacheDir().toString();
			 // For example a cache dir ".../cache" gives ".../cache/.hide"; the path is returned
			 // whether or not mkdirs succeeds.
			 baseDir += "/.hide";
			
			 File file = new File(baseDir);
			
			 file.mkdirs();
								
			 Loggy.storage("StorageManager.baseDir(): " + baseDir); 			
	
			}
		}
		return baseDir;
	}

	@Override
	public void fetch(DownloadSet downloadSet) {
		

		for (DownloadItem item : downloadSet)
		{
			fetch(downloadSet, item);
			
			// Tasks run asynchronously, so failed() here only reflects tasks already finished;
			// items queued before a failure is reported still run.
			if (downloadSet.failed())
			{
				break;
			}
		}
	}
	
	private StorageManagerImpl(Context context) {
		this.context = context;		
		// Core size 0 with an unbounded queue means one worker runs the downloads one at a time
		// and stops after KEEP_ALIVE_TIME idle; no submission is rejected, however large the set.
		this.executor = new ThreadPoolExecutor(EXECUTOR_CORE_POOL_SIZE, EXECUTOR_MAX_POOL_SIZE, KEEP_ALIVE_TIME,
				TIME_UNIT, new LinkedBlockingQueue<Runnable>());
	}
	
	/**
	 * Only queues the download and always returns false; the real result arrives later through
	 * fetchDone.
	 */
	private synchronized boolean fetch(final DownloadSet downloadSet, final DownloadItem item)
	{
		executor.execute(new Runnable() {
			@Override
			public void run() {
				
				// All whitespace is removed, e.g. "img/a b.png" becomes "img/ab.png", and this
				// stripped form is what fetchDone receives as the asset.
				final String asset = item.url.replaceAll("\\s", "");
				final String destinationPath = item.file;
				final long size = item.size;
				
				Loggy.storage("fetching " + asset + " to " + destinationPath);
				
				File dstFile = new File(destinationPath);
													
				if(dstFile.exists())
				{
					// A manifest size of 0 accepts any existing file as cached, whatever its
					// length.
					if(dstFile.length() == size || size == 0)
					{
						Loggy.storage("cached asset validation passed or size defined as zero an file exists... skipping fetch " + destinationPath);
						
						downloadSet.fetchDone(asset, destinationPath, 0);						
						
						return;
					}
					
					Loggy.storage("file size mismatch manifest size " + size + " actual size " + dstFile.length() + " " + asset + " will be redownloaded");
				}
				
				// The SD card check comes after the cache check, so cached files are reported done
				// even without a card.
				if (!Utils.isSdCardPresent())
				{
					downloadSet.fetchDone(asset, destinationPath, -1);
					
					return;
				}
				
				if (httpClient == null)
				{
					httpClient = getHttpClient();
				}
								
				HttpGet get = new HttpGet(asset);
				HttpResponse response = null;
				
				try {
					response = httpClient.execute(get);
				} catch (ClientProtocolException e) {
					Loggy.storage("Fetch failed for " + asset, e);
					downloadSet.fetchDone(asset, destinationPath, -1);
					return;
				} catch (IOException e) {
					Loggy.storage("Fetch failed for " + asset, e);
					downloadSet.fetchDone(asset, destinationPath, -1);
					return;
				}
				
				int statusCode = response.getStatusLine().getStatusCode();
				
	            if (statusCode == HttpStatus.SC_OK) { 
	            	
					InputStream is = null;
					FileOutputStream fos = null;
					InputStream fis = null;
	    			try {
	    				is = response.getEntity().getContent();
	    				fis = is;
	    				if (isGzipped(response)) {
	    					fis = new GZIPInputStream(is);
	    				}
	    				
						// Opening the stream truncates a file whose size did not match, so the old
						// content is replaced rather than appended to.
						File dstFile_ = new File(destinationPath);				

						fos = new FileOutputStream(dstFile_);
						
						long downloadedSize = 0L;
												
						byte[] buf = new byte[READ_BUFFER_SIZE];
						int l = 0;
						while ((l = fis.read(buf)) != -1) {
							
							fos.write(buf, 0, l);
		    				
		    				// The byte count is only logged; it is not compared with the manifest
		    				// size.
		    				downloadedSize += l;
						}

						fos.flush();
						fos.close();
						
						fis.close();
						is.close();
						
						Loggy.storage("StorageManager.fetchDone(" + asset + ", " + destinationPath + ", " + downloadedSize + ")");
						
						downloadSet.fetchDone(asset, destinationPath, 0);						
						
						return;
					} catch (Exception e) {
						Loggy.storage("Fetch failed for " + asset, e);
						// The failure is reported before the streams are closed and the partial
						// file is deleted.
						downloadSet.fetchDone(asset, destinationPath, -1);
						try {
							fos.flush();
							fos.close();
							fis.close();
							is.close();
						} catch (Exception e1) {
						}
						// A partial file must not pass the cache check of a later fetch.
						dstFile.delete();
					}					
	            } else {
	            	Loggy.storage(asset + " failed to download. HttpResponse: " + statusCode);
	            	// The unread body holds the pooled connection until it is consumed.
	            	try {
	            		response.getEntity().consumeContent();
	            	} catch (Exception e) {
	            	}
	            	downloadSet.fetchDone(asset, destinationPath, -1);
	            	
	            	return;
	            }			
			}
		});
		
		
		Loggy.storage("StorageManager.fetch(" + item.url + ", " + item.file + ")");
		
		return false;
	}
	
	/**
	 * Builds a client with a 120 s connect and 60 s read timeout, a thread-safe pool of up to 1000
	 * connections (100 per route), http on port 80 and https on 443 with the browser-compatible
	 * hostname verifier, and a fresh cookie store.
	 */
	private DefaultHttpClient getHttpClient() {
		    	
    	X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
    	
        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, 120000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        ConnManagerParams.setMaxTotalConnections(params, 1000);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(100));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
        ssf.setHostnameVerifier(hostnameVerifier);

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", ssf, 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient aHttpClient = new DefaultHttpClient(cm, params);
        
        aHttpClient.setCookieStore(new BasicCookieStore());
        // NO_HOST as DEFAULT_PROXY tells the client to connect directly without a proxy.
        HttpHost noHost=new HttpHost(ConnRouteParams.NO_HOST);
        aHttpClient.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, noHost);
    	
    	return aHttpClient;
    }
	
	/**
	 * Only the first caller's Context is kept; later calls return the same instance and ignore
	 * their argument until stop clears it.
	 */
	public static synchronized StorageManagerImpl getInstance(Context context) {
		if (instance == null) {
			instance = new StorageManagerImpl(context);
		}
		return instance;
	}

	@Override
	public File getAssetBasePath() {
		return new File(baseDir());
	}
	
	private boolean isGzipped( final HttpResponse response )
	{
		 Header contentEncoding = response.getFirstHeader("Content-Encoding");
		 
		 // Case-insensitive, so "GZIP" matches, while other encodings such as "deflate" are
		 // streamed as they are.
		 return (contentEncoding != null) && contentEncoding.getValue().equalsIgnoreCase("gzip");
	}
	
	@Override
	public void stop() {
		Loggy.storage("shutting down...");
		
		if (executor != null)
		{
			// shutdownNow interrupts the running download and discards queued tasks, so discarded
			// items never get a fetchDone call.
			executor.shutdownNow();
		}
		// The next getInstance builds a new instance with a fresh executor.
		instance = null;
	}
}
