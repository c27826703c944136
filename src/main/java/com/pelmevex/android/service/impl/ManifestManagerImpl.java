package com.pelmevex.android.service.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.Errors;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Creative;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.ManifestRequest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.trackers.TrackerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>ManifestManagerImpl</code> performs all manifest-related processing including making the actual request, 
 * persisting the file for when we operate offline, and also provide interfaces back into convenient pieces of 
 * information needed at run time
 * 
 * @see ManifestManager
 */
public class ManifestManagerImpl implements ManifestManager
{
	static boolean DFPTEST;
	
	private static ManifestManagerImpl singleton;
	private static final int QUICK_RETRY_INTERVAL = 20 * 1000;
	
	private static String ETAG = "ETag";
	private static String IF_NONE_MATCH = "If-None-Match";
	private static String MBX_SESSION_ID = "MBX-Session";
	
	private static final int MAX_RETRY_ATTEMPTS = 1000;
	
	private final ManifestRequest request;
	private final Context context;
	private String serverURI;
	private File assetBasePath;
	private AdSourceManager adSourceManager;
	
	/**
	 * 0-based incrementer to keep track of fetch retry attempts
	 */
	private int attempts;
	
	final AtomicBoolean deviceInitialized = new AtomicBoolean(false);
	
	/**
	 * 0-based incrementer to keep track of fetch retry attempts from 404
	 */
	private int attempts404;
	
	private boolean is404 = false;
	
	private final int MAX_ATTEMPTS_404 = 5;
	
	/**
	 * Signifies that the fetch thread has been started; guards start() so that only one thread is spawned
	 */
	final AtomicBoolean started = new AtomicBoolean(false);
	private Handler handler;
	
	/**
	 * This is a Thread reference to the one running the manifest fetch
	 */
	private Thread looperThread;
	
	/**
	 * Hang onto the last valid manifest received.
	 */
	private Manifest currentManifest = new Manifest();
	
	private void changeNewManifestFileToCurrent()
	{
		File dir = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File newManifestFile = new File(dir, "pelmevex.manifest.new");
		File currentManifestFile = new File(dir, "pelmevex.manifest.current");
		if (newManifestFile.renameTo(currentManifestFile) == false)
			Loggy.manifest("problem encountered attempting to rename new manifest to current");
	}
	
	/**
	 * Each run schedules at most one follow-up run of a fresh task, so only one fetch chain exists
	 * per looper. A serverURI of "null", an IllegalStateException, a URISyntaxException or running
	 * out of retries schedules nothing, and fetching stays halted until the manager is restarted.
	 */
	private Runnable createFetchTask()
	{
		return new Runnable()
		{
			public void run() 
			{
				if (!isNetworkConnected())
				{
					attempts++;

					// Backoff is linear in the shared attempts counter: the third consecutive
					// failure waits 3 * 20 s = 60 s.
					Loggy.manifest("internet unavailable. will retry in " + (attempts * (QUICK_RETRY_INTERVAL / 1000f)) + " seconds");

					if(attempts < MAX_RETRY_ATTEMPTS) 
						handler.postDelayed(createFetchTask(), attempts * QUICK_RETRY_INTERVAL);
					else 
					{
						// After MAX_RETRY_ATTEMPTS the chain ends; the error is reported only if
						// initialization was never signalled.
						if(!deviceInitialized.get())
							PelmeVexService.instance.notifyError(Errors.DEVICE_INIT_FAILED, Errors.MANIFEST_NOT_FOUND_MESSAGE);
					}

					return;

				}
				
	   			Manifest manifest = null;

	   			// Stored negated so that adding the end time gives the elapsed time: a start at
	   			// 1000 and an end at 3500 gives 2500 ms, logged as 2.5 seconds.
	   			long networkStart = -System.currentTimeMillis();
	   			
				try
				{
					// The literal text "null" is treated as an unconfigured server: errors and
					// init events are sent, but no further fetch is scheduled.
					if (serverURI.compareTo("null") == 0)	// return errrrors here
					{
						PelmeVexService.instance.notifyError(Errors.DEVICE_INIT_FAILED, Errors.MANIFEST_NOT_FOUND_MESSAGE);
						PelmeVexService.instance.notify("engine-started", new Bundle());

						// getAndSet makes "device-initialized" fire once per start, however many
						// fetches or failure paths reach here.
						if (!deviceInitialized.getAndSet(true))
						{
							PelmeVexService.setHasInit();
							PelmeVexService.instance.notify("device-initialized", new Bundle());
						}
						
						return;
					}
						
					manifest = fetchNewManifest();

					networkStart = networkStart + System.currentTimeMillis();
					
					Loggy.manifest("retrieved new manifest in " + (float)networkStart / 1000f + "  seconds");
					
					if (manifest == null)
					{
						// Null with is404 means a 404 or 5xx response while the stored manifest
						// was missing or stale. The retries wait 20, 40, 60, 80 and 100 s, and
						// after the fifth fetchNewManifest parses the error body instead.
						if(is404 && attempts404 < MAX_ATTEMPTS_404)
						{
							attempts404++;
							Loggy.manifest("Request Failed.Please ensure that you have entered correct base url and app id, if correct ignore. the service will make another request. The request will retry in " + (attempts404 * (QUICK_RETRY_INTERVAL / 1000f)) + " seconds");

							handler.postDelayed(createFetchTask(), attempts404 * QUICK_RETRY_INTERVAL);
							return;
						}
						else
							Loggy.manifest("fetch new manifest returned null... keeping current version...");
					}
					else
					{
						if ( manifest.getAdSource() == null ) 
						{
							Loggy.manifest("invalid manifest received... ad_source null");
							
							PelmeVexService.instance.notifyError(Errors.DEVICE_INIT_FAILED, Errors.MANIFEST_NOT_FOUND_MESSAGE);
							PelmeVexService.instance.notify("engine-started", new Bundle());
							
							if (!deviceInitialized.getAndSet(true))
							{
								PelmeVexService.setHasInit();
								PelmeVexService.instance.notify("device-initialized", new Bundle());
							}
							
							attempts = 0;
							attempts404 = 0;
							
							// An invalid manifest still sets the next fetch from its own TTL
							// rather than from the retry backoff, but is not taken.
							handler.postDelayed(createFetchTask(), manifest.getTTL() * 1000L);
							manifest = null;
							return;
						}
						
						adSourceManager.setAdSourceProperties(manifest.getAdSource());
						
						// Reference comparison: fetchNewManifest returns the currentManifest
						// object itself for 304 and for the unexpired-stored fallback. Only a
						// freshly parsed manifest differs, and the fallback case is also posted as
						// "304".
						if (manifest != currentManifest)
						{
							// Writing to the ".new" file and then renaming it means a write that
							// fails partway never replaces the existing current file.
							saveNewManifestFile(manifest);
							changeNewManifestFileToCurrent();
							Loggy.manifest("successfully committed creative manifest file");

							// save the current one for the next run
	
							currentManifest = manifest;
							
							TrackerManager.getInstance().postEvent("OnInit","", null);
							TrackerManager.getInstance().postEvent("OnManifestLoaded","ext", null);
							TrackerManager.getInstance().postEvent("OnTargeting","", null);
							
							// reconcile assets against the manifest that was just saved to the file system
							reconcileAssetDifferences();
						}
						else
						{
							TrackerManager.getInstance().postEvent("OnInit","", null);
							TrackerManager.getInstance().postEvent("OnManifestLoaded","304", null);
							TrackerManager.getInstance().postEvent("OnTargeting","", null);
						}
					
						if (!deviceInitialized.getAndSet(true))
						{
							PelmeVexService.setHasInit();
							PelmeVexService.instance.notify("device-initialized", new Bundle());
						} 
					}
					
					// The counters are reset only after a response was handled, so the next
					// failure restarts backoff at 20 s.
					attempts = 0;
					attempts404 = 0;
					
					// trigger manifest fetch each interval of TTL
					handler.postDelayed(createFetchTask(), currentManifest.getTTL() * 1000L);
				}
				catch (IllegalStateException ise)
				{
					Loggy.manifest("Malformed url", ise);
					
					PelmeVexService.instance.notifyError(Errors.DEVICE_INIT_FAILED, Errors.MANIFEST_NOT_FOUND_MESSAGE);
					PelmeVexService.instance.notify("engine-started", new Bundle());
							
					if (!deviceInitialized.getAndSet(true))
					{
						PelmeVexService.setHasInit();
						PelmeVexService.instance.notify("device-initialized", new Bundle());
					}
				}
				catch (URISyntaxException use)
				{
					Loggy.manifest("URI Syntax", use);
					
					PelmeVexService.instance.notifyError(Errors.DEVICE_INIT_FAILED, Errors.MANIFEST_NOT_FOUND_MESSAGE);
					PelmeVexService.instance.notify("engine-started", new Bundle());
					
					if (!deviceInitialized.getAndSet(true))
					{
						PelmeVexService.setHasInit();
						PelmeVexService.instance.notify("device-initialized", new Bundle());
					}
				}
				catch (Throwable t)
				{
					// A manifest that failed to be saved is not taken.
					manifest = null;

					// Shares the attempts counter with the offline path, so alternating offline
					// and error runs still grow the delay.
					attempts++;

					Loggy.manifest("problem encountered attempting fetch.  we will retry in " + (attempts * (QUICK_RETRY_INTERVAL / 1000f)) + " seconds", t);

					if(attempts < MAX_RETRY_ATTEMPTS) 
						handler.postDelayed(createFetchTask(), attempts * QUICK_RETRY_INTERVAL);
					else 
					{
						if(!deviceInitialized.get())
						{
							PelmeVexService.setHasInit();
							PelmeVexService.instance.notifyError(Errors.DEVICE_INIT_FAILED, Errors.MANIFEST_NOT_FOUND_MESSAGE);
						}
					}
				} finally
				{
			   		// A null result, a manifest without an ad source, or a thrown fetch or save
			   		// leaves the previous manifest in place.
			   		currentManifest = manifest == null ? currentManifest : manifest;
				}
			}		
		};
	}

	/**
	 * extract the id from a file.  this is contained in the file name based on the convention used to
	 * save the assets.
	 */
	private String extractIdFromName(File file)
	{
		// The whole file name is the id, so asset files must be named exactly by their asset id to
		// survive reconciliation.
		return file.getName();
	}
	
	/**
	 * Returns null until the Context overload has built the instance, and again after reset() or
	 * stop().
	 */
	public static synchronized ManifestManager getInstance()
	{
		return singleton;
	}
	
	public static synchronized ManifestManager getInstance(Context context)
	{
		if (singleton == null)
			singleton = new ManifestManagerImpl(context);
		
		return singleton;
	}
	
	private String getPostData()
	{
		if (currentManifest != null)
		{
			request.setSessionId(PelmeVexService.getSessionId());
		}
		Loggy.manifest("getPostData - data =" + request.toString());
		
		return request.toString();
	}
	
	/**
	 * Determine whether we have a useable current manifest file to load
	 * 
	 * @return true or false
	 */
	private boolean haveCurrentManifestFile()
	{
		File dir = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File currentManifestFile = new File(dir, "pelmevex.manifest.current");
		return currentManifestFile.exists();
	}
	
	private static boolean isDeflated(HttpResponse response)
	{
		Header header = response.getFirstHeader("Content-Encoding");
		return (header != null && header.getValue().equalsIgnoreCase("deflate"));
	}
	
	private static boolean isGzipped(HttpResponse response)
	{
		Header header = response.getFirstHeader("Content-Encoding");
		return (header != null && header.getValue().equalsIgnoreCase("gzip"));
	}

	/**
	 * The response body, inflated when its Content-Encoding is gzip or deflate.
	 */
	public static InputStream decodedContent(HttpResponse response) throws IOException
	{
		InputStream content = response.getEntity().getContent();
		if (isGzipped(response))
			return new GZIPInputStream(content);
		else if (isDeflated(response))
			return new InflaterInputStream(content);
		return content;
	}
	
	/**
	 * Returns null when no file is stored. An unreadable file is deleted before the error is
	 * rethrown, so the next start does not fail on it again.
	 */
	private Manifest loadManifestFile() throws Throwable
	{
		File dir = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File manifestFile = new File(dir, "pelmevex.manifest.current");

		ObjectInputStream input = null;
		
		try
		{
			if (!manifestFile.exists())
				return null;

			input = new ObjectInputStream(new FileInputStream(manifestFile));
			return (Manifest)input.readObject();
		}
		catch (Throwable t)
		{
			// discard the unreadable manifest file
			manifestFile.delete();
			throw t;
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Remove any files from the filesystem that are not part of this manifest
	 */
	private void reconcileAssetDifferences()
	{
		// if we have a current image set, then do some cleanup
		if (assetBasePath != null && assetBasePath.exists())
		{
			Loggy.manifest("reconciling assets in base path: " + assetBasePath);
			
			File[] files = assetBasePath.listFiles();
			if (files != null && files.length > 0)
			{
				for (File file : files)
				{
					String fileId = extractIdFromName(file);
					if (fileId != null)
					{
						// The manifest files are skipped so they survive when the asset path is
						// the same directory.
						if ("pelmevex.manifest.current".equals(fileId) || "pelmevex.manifest.new".equals(fileId))
							continue;
						
						// Checks currentManifest, which must already hold the newly saved manifest
						// before this runs.
						if (currentManifest.isAssetDefined(fileId) == false)
							file.delete();
					}
				}
			}
		}
	}
	
	private void saveNewManifestFile(Manifest manifest) throws FileNotFoundException, IOException
	{
		File dir = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File manifestFile = new File(dir, "pelmevex.manifest.new");

		// save the manifest file to the filesystem
		ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(manifestFile));
		output.writeObject(manifest);
		output.close();
	}
	
	private void setGeoLocation(HttpResponse response)
	{
		Address address = new Address();
		address.parseHeaders(response);
		PelmeVexService.setAddress(address);
	}

	public ManifestManagerImpl(Context context)
	{
		request = new ManifestRequest(context);
		this.context = context;
		attempts = 0;
	}
	
	public void configureTrackerManager(JSONObject manifestJson)
	{
	    try 
	    {
	        // A missing or malformed "trackers" array is caught below, so the previously
	        // configured tracker manager stays active.
	        JSONArray tj = manifestJson.getJSONArray("trackers");
	        TrackerManager m = TrackerManager.newInstance();
	        m.configure(tj);
	        TrackerManager.setConfiguredInstance(m);

	    } catch (Exception e) {
	        Loggy.log("TRACKERS","problem encountered configuring tracker manager",e);
	    }
	}
	
	@TargetApi(9)
	public Manifest fetchNewManifest() throws Throwable
	{
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connecting may take up to 120 s, and each read waits at most 60 s for data.
		HttpConnectionParams.setConnectionTimeout(httpParams, 120 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
	    
	    HttpClient httpclient = new DefaultHttpClient(httpParams);
	    HttpPost httppost = new HttpPost();
		
		httppost.setHeader("Accept", "application/json; charset=UTF-8");
		httppost.setHeader("Accept-Encoding", "gzip, deflate");
		
		httppost.setHeader("Accept-Language", "en-US,en;q=0.8");
		httppost.setHeader("User-Agent", PelmeVexService.getUserAgent());
		
		String etag = currentManifest.getETag();
	    // Sends the stored ETag so the server can answer 304 and skip resending an unchanged
	    // manifest.
	    if (etag != null)
	    	httppost.setHeader(IF_NONE_MATCH, etag);
	    
	    httppost.setURI(new URI(serverURI));
	    httppost.setEntity(new StringEntity(getPostData()));
	    
	    HttpResponse response = httpclient.execute(httppost);
	    
	    // latch on the new ETag if there is one
	    Header lastHeader = response.getLastHeader(ETAG);
	    
	    // set geolocation from the response headers
	    setGeoLocation(response);
	    
	    // 304 not modified
	    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED)
	    {
            Loggy.manifest("manifest not modified - returning current...");
            is404 = false;
            return currentManifest;
	    }
	    
	    // Expired or unavailable manifest
	    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND || response.getStatusLine().getStatusCode() >= 500)
	    {
	    	File dir = context.getDir("pelmevex", Context.MODE_PRIVATE);
			File currentManifestFile = new File(dir, "pelmevex.manifest.current");

			boolean exists = currentManifestFile.exists();
	    	if(exists)
	    	{
	    		// If current manifest is still within the TTL period (use current manifest)
	    		if(System.currentTimeMillis() - currentManifestFile.lastModified() < 1800000L)   // TTL 30 mins
	    		{
	    			is404 = false;
	    			return currentManifest;
	    		}
	    		// If current manifest has expired (return null)
	    		else if(attempts404 < MAX_ATTEMPTS_404)  // max attempts before force use of current config
	    		{
	    			is404 = true;
	    			return null;
	    		}
	    	}
	    	else if(attempts404 < MAX_ATTEMPTS_404)  // max attempts before force use of current config
    		{
	    		is404 = true;
    			return null;
    		}
	    }

	    // Reaching this point clears is404, so the fetch task treats a later null as a plain
	    // failure.
	    is404 = false;
	    
		InputStream inputStream = decodedContent(response);
		
		Loggy.manifest("using server manifest");
		
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	    StringWriter sw = new StringWriter();
	    
	    char[] cbuf = new char[4096];
	    int len = reader.read(cbuf);
	    while (len >= 0)
	    {
	    	sw.write(cbuf, 0, len);
	    	len = reader.read(cbuf);
	    }
	    
	    reader.close();
	    
	    String manifestJsonStr = sw.toString();
		Loggy.manifest("retrieved manifest - " + manifestJsonStr);

		// pull in new manifest
		Manifest newManifest = new Manifest();
		JSONObject manifestJson = new JSONObject(manifestJsonStr);
		newManifest.read(manifestJson);
		
		// note that if no etag is there this will be null
		if (lastHeader != null)
			newManifest.setETag(lastHeader.getValue());
		
		// parse the trackers section out of the manifest to configure the tracker manager
		configureTrackerManager(manifestJson);
		
		return newManifest;
	}

	/**
	 * Gets the assets of the creative in the current manifest configured for the specified id
	 * 
	 * @param creativeId
	 * @return map of assets or null if the id is invalid or the creative could not be found
	 */
	@Override
	public Map<String, Asset> getAssetsForCreativeId(String creativeId)
	{
		try
		{
			// Long.decode also accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8.
			Long id = Long.decode(creativeId);
			Creative creative = currentManifest.getCreative(id);
			if (creative == null)
			{
				Loggy.manifest("could not find creative with id " + id + " in manifest");
				return null;
			}
				
			return creative.getAssets(currentManifest);
		}
		catch (NumberFormatException nfe)
		{
			Loggy.manifest("invalid id format", nfe);
		}
		
		return null;
	}

	public Manifest getCurrentManifest()
	{
		return currentManifest;
	}
	
	@Override
	public Manifest getManifest()
	{
		return currentManifest;
	}
	
	/**
	 * Checks whether an active network connection is available
	 */
	public boolean isNetworkConnected() 
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Reset the state of the ManifestManager
	 */
	@Override
	public void reset()
	{
		File dir = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File file = new File(dir, "pelmevex.manifest.current");
		
		if (file.exists())
		{
			file.delete();
			Loggy.manifest("manifest deleted");
		}

		singleton = null;
	}
	
	@Override
	public void setAdSourceManager(AdSourceManager adSourceManager)
	{
		this.adSourceManager = adSourceManager;
	}
	
	@Override
	public void setAppId(String appId)
	{
		request.setApplicationId(appId);
		Loggy.manifest("app id set to: " + appId);
	}

	@Override
	public void setAssetBasePath(File assetBasePath)
	{
		this.assetBasePath = assetBasePath;
	}

	/**
	 * Set the serverURI
	 */
	@Override
	public void setServerURI(String serverURI)
	{
		this.serverURI = serverURI;
		Loggy.manifest("server uri set to: " + serverURI);
	}
	
	/**
	 * Starts fetching server manifests and updating the current manifest with the latest results.  This method will
	 * spawn a background daemon thread so the caller does not need to make it async on by their own.
	 * <p/>
	 * This method will flag this thread as daemon and a lower priority than the caller's thread.
	 * <p/>
	 * If the thread has already been started, then subsequent calls to start will be a no-op.
	 */
	@Override
	public void start()
	{
		// compareAndSet lets only the first caller create the looper thread; later calls do
		// nothing until stop() clears the flag.
		if (started.compareAndSet(false, true))
		{
			looperThread = new Thread(new Runnable()
			{
				public void run()
				{
					// A Looper must exist on this thread before the Handler is created, because
					// the Handler binds to the calling thread's looper.
					Looper.prepare();

					handler = new Handler();
					
					Manifest oldManifest = null;
					
					// Loading the stored manifest before the first fetch supplies ad source
					// properties and an ETag while offline or before the server replies.
					if (haveCurrentManifestFile())
					{
						try
						{
							oldManifest = loadManifestFile();
							adSourceManager.setAdSourceProperties(oldManifest.getAdSource());
						}
						catch (Throwable t)
						{
							Loggy.manifest("problem encountered loading stored manifest file", t);
						}
					}
					
					if (oldManifest == null)
						Loggy.manifest("no former manifest to load or could not be read");
					else
					{
						currentManifest = oldManifest;
						Loggy.manifest("persisted current manifest file read...");
					}

					// Queued before loop() starts, so the first fetch runs as soon as the loop
					// begins.
					handler.post(createFetchTask());

					// Blocks for the thread's lifetime, running every fetch task on this thread.
					Looper.loop();
				}
			});
			
			looperThread.setDaemon(true);	// daemon so that it does not keep the application alive
			looperThread.setPriority(Thread.MIN_PRIORITY);
			looperThread.start();
		}
	}
	
	@Override
	public void stop()
	{
		// Clearing started lets start() spawn a new thread, and removing every queued callback
		// cancels any pending retry or TTL refresh.
		started.set(false);
		deviceInitialized.set(false);
		
		handler.removeCallbacksAndMessages(null);
		singleton = null;
		attempts = 0;
		attempts404 = 0;
	}
}
