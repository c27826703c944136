/*
 * Turns a DFP ad response into a locally playable ad. process reads the creative, order, line
 * item, advertiser and brand ids either from the DFP JSON nodes or by regex from the html, and may
 * resolve a VAST video first. It then merges manifest ad variables into the zone's variables and
 * gathers manifest assets, JSON assets, URL-valued zone variables and the VAST media file into one
 * DownloadSet, recording remote-to-local substitutions for them. On download success the onSuccess
 * continuation runs enrichHtml, which rewrites the html or JSON with local paths and calls
 * workflowSucceeded; failures end in workflowFailed or workflowHardFailure. The vastAdState field
 * is written by fetchVAST and read by fetchAssets, so within a process call fetchVAST must run
 * first.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.Errors;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.android.service.manifest.AdVariable;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workflow for "pelmevex" ads. It reads ids from the DFP JSON nodes or by regex from the html,
 * optionally resolves a VAST video and queues downloads. Once the downloads finish, it rewrites
 * remote URLs to local files.
 */
public class PelmeVexWorkflow extends WorkflowBase {

    public final static String TYPE = "pelmevex";

    /**
     * Group 1 captures the value between the quotes; the mp4 and duration patterns allow any
     * whitespace around '='.
     */
    private static final String VIDEO_MP4 = "Config\\.video\\.mp4\\s*=\\s*\"(.*)\";"; //Plain Video
    /**
     * Unlike the mp4 and duration patterns, this one requires exactly one whitespace character on
     * each side of '='.
     */
    private static final String VAST_ID_PATTERN = "Config\\.video\\.vast\\s=\\s\"(.*)\";"; //VAST Video
    private static final String VIDEO_DURATION = "Config\\.video\\.duration\\s*=\\s*\"(.*)\";"; //Video Duration
    public static final String AD_ID_MATCHER_PATTERN = "<html\\s*id=\"(.*)\"\\s*>";

    /**
     * The lazy group stops at the first closing quote, so "adid" : "123", "x": "y" captures only
     * 123; the two patterns below behave the same way.
     */
    private static final String LINE_ID_MATCHER_PATTERN = "adid\"\\s*:\\s*\"(.*?)\"";
    private static final String ORDER_ID_MATCHER_PATTERN = "euui\"\\s*:\\s*\"(.*?)\"";
    private static final String ADVERTISER_ID_PATTERN = "advertiserID\"\\s*:\\s*\"(.*?)\"";

    /**
     * Matches a single-quoted JavaScript property, for example brandName: 'abc' captures abc.
     */
    private static final String BRAND_ID_PATTERN = "brandName\\s*:\\s*'(.*?)'";
    private static final String PRODUCT_TYPE = "product_type";

    /**
     * Maps the JSON structure.type to the product name used for social variables; any other type
     * yields a null product.
     */
    private static final Map<String,String> AD_PRODUCT_MAP = new HashMap<String, String>() {
        {
            put("rally", "flex");
            put("rescue", "views");
            put("reward", "rewards");
        }
    };

    /**
     * Set by fetchVAST when a VAST source is present and read by fetchAssets to queue the media
     * file download.
     */
    private VastAdState vastAdState = null;

    public PelmeVexWorkflow() {
        super(TYPE);
    }

	/**
	 * Always returns the same state object it received; success or failure is reported through the
	 * workflow callbacks, and success is only reached later through enrichHtml once the downloads
	 * finish.
	 */
	@Override
    public AdState process(AdState adState, final PelmeVexRuntime rt) {
        // The cast expects a PelmeVexAdState; any other type throws ClassCastException, which the
        // outer catch turns into workflowFailed.
        final PelmeVexAdState state = (PelmeVexAdState) adState;
        try {
            String html = state.getHtml();
            String url = state.getURL();
            //Check the JSON DFP from the Json response if present
            JSONObject dfpJSON = state.getDfpJSON();
            JSONObject payloadObject = null, assetsObject = null, copyObject = null;
            // payload and assets are read only when both nodes exist; otherwise both stay null and
            // those ids fall back to the html patterns.
            if(dfpJSON != null && dfpJSON.has("payload") && dfpJSON.has("assets")) {
                payloadObject = dfpJSON.getJSONObject("payload");
                assetsObject = dfpJSON.getJSONObject("assets");
            }
            if(dfpJSON != null && dfpJSON.has("copy")) {
                copyObject = dfpJSON.getJSONObject("copy");
            }
            // extract these params from the JSON nodes, or from the html when no JSON is present.
            String creativeId = PelmeVexRuntime.getStringFromDFPResponse(html, payloadObject, AD_ID_MATCHER_PATTERN, "adsvrCreativeID");
            String adId = PelmeVexRuntime.getStringFromDFPResponse(html, payloadObject, ADVERTISER_ID_PATTERN, "adsvrAdvertiserID");
            String orderId = PelmeVexRuntime.getStringFromDFPResponse(html, payloadObject, ORDER_ID_MATCHER_PATTERN, "adsvrOrderID");
            String lineItemId = PelmeVexRuntime.getStringFromDFPResponse(html, payloadObject, LINE_ID_MATCHER_PATTERN, "adsvrLineItemID");
            String brandName = PelmeVexRuntime.getStringFromDFPResponse(html, copyObject, BRAND_ID_PATTERN, "brandName");
            String vastSrc = PelmeVexRuntime.getStringFromDFPResponse(html, assetsObject, VAST_ID_PATTERN, "vastSrc");

            // The creative id is required because it becomes the local ad id and keys the manifest
            // asset lookup further down.
            if( creativeId == null) {
                Loggy.service("could not extract creative id from url: "+url);
                Loggy.service("html: "+html);
                workflowFailed(state, rt);
                return state;
            }

            // With a VAST source, fetchVAST returns true only if it finds both a media file and a
            // duration and writes them into the html or JSON, so anything less fails the ad.
            if(vastSrc != null && !vastSrc.isEmpty() ) {
                if(!fetchVAST(vastSrc, state, html, rt)) {
                    workflowFailed(state, rt);
                    return state;
                }
            }

            // so we have LocalAdId - the unique id for this fetched creative
            // Set values in AdState for Proper Processing in TrackerManager
            state.setLocalAdId(creativeId);
            state.setCreativeId(creativeId);
            state.setOrderId(orderId);
            state.setLineItemId(lineItemId);
            state.setAdId(adId);
            state.setBrandName(brandName);

            //Add New Adstate to Map Keyed with Zone
            Macros.getInstance().addStateforZone(state);

            String product = null;
            // The html product string is used as found, while the JSON path below maps it through
            // AD_PRODUCT_MAP.
            if(dfpJSON == null) {
                /* Check for product_type from the html only if dfp json is not returned */
                int productIndex = html.indexOf(PRODUCT_TYPE);
                // A match at index 0 is treated the same as no match.
                if(productIndex > 0){
                    String val = html.substring(productIndex);
                    int i = val.indexOf(":");
                    String type = val.substring(i);
                    i = type.indexOf(",");
                    // Assumes the form ": "value"," after the key; for example "product_type":
                    // "rally", gives type ": "rally"", where the comma sits at index 9, and
                    // substring(3, 8) yields rally.
                    type = type.substring(3, i-1);
                    product = type;
                }
                if( product == null || product.length() < 1) {
                    Loggy.service("could not extract product from html: "+html);
                    workflowFailed(state, rt);
                    return state;
                }
            } else {
                // An unrecognized structure type leaves the product null; the flow does not fail
                // here, and updateSocialVars then copies no variables.
                if(dfpJSON.has("structure") && dfpJSON.getJSONObject("structure") != null) {
                    product = AD_PRODUCT_MAP.get(dfpJSON.getJSONObject("structure").getString("type"));
                } else {
                    Loggy.service("could not extract type from JSON");
                    workflowFailed(state, rt);
                    return state;
                }
            }
            //Update the Social Variables
            updateSocialVars(product, state.getZone());
            //Download Assets for this product under different conditions
            Map<String, Asset> assets = rt.getManifestManager().getAssetsForCreativeId(creativeId);
            // The workflow fails only when there are no manifest assets and also no JSON; with
            // JSON, the downloads can come from the JSON assets alone.
            if((assets == null) && (dfpJSON == null)) {
                workflowFailed(state, rt);
                return state;
            } else {
                // Catches errors from fetchAssets, such as a missing creative_tag or assets node,
                // and reports them as a plain failure.
                try {
                    fetchAssets(state, rt, assets);
                } catch (Exception e) {
                    workflowFailed(state, rt);
                    return state;
                }
            }
            
            // A missing card is reported as a hard failure with the SD card error code rather than
            // a plain failure.
            if (!Utils.isSdCardPresent()) {
                Loggy.workflow("No SD Present");
                this.workflowHardFailure(state, rt, Errors.SD_CARD_NOT_AVAILABLE, Errors.SD_CARD_NOT_AVAILABLE_MESSAGE);
                return state;
            }
        } catch (Exception e) {
            Loggy.service("loadDone() failed", e);
            this.workflowFailed(state, rt);
        }
        return state;
	}

	/**
	 * Replaces each zone variable value that has a substitution entry with its local path.
	 * Overwriting an existing key's value is not a structural change to the HashMap, so writing
	 * while iterating keySet does not throw ConcurrentModificationException.
	 */
	private void checkVarsURLforLocalStorage(PelmeVexAdState state) {
		for ( String key : (state.getMbrixVars()).keySet() ) {
			String value = (state.getMbrixVars()).get(key);
			if(state.getSubstitutions().containsKey(value)){
				String localURL = (state.getSubstitutions()).get(value);
				(state.getMbrixVars()).put(key, localURL);
			}
		}
	}

	/**
	 * Only values that Utils.isValidURL accepts are queued, with size 0 and a file in baseDir
	 * named by Manifest.createIdFromURL; each also gets a substitution so that
	 * checkVarsURLforLocalStorage can point the variable at the local copy.
	 */
	private void fetchAssestsFromPubVarsHTML(DownloadSet aDownloadSet,PelmeVexAdState state, String baseDir) throws Exception {
		if(state.getMbrixVars()!=null){
			for ( String key : (state.getMbrixVars()).keySet() ) {		//		add to download set only if its a URL
				if(Utils.isValidURL( (state.getMbrixVars()).get(key)) ){
					String pubAssetRemotePath = (state.getMbrixVars()).get(key);
					String assetId = Manifest.createIdFromURL(pubAssetRemotePath);
					File aFile = new File(baseDir,assetId);
					DownloadItem item = new DownloadItem(pubAssetRemotePath,aFile.getAbsolutePath(), 0);
					state.addSubstitution(pubAssetRemotePath, aFile.getAbsolutePath());
					aDownloadSet.add(item);
				}
			}
		}
	}

	/**
	 * Builds one DownloadSet from four sources in order: manifest assets, JSON creatives and
	 * assets, URL-valued zone variables and the VAST media file. The set carries the
	 * continuations, so the outcome is decided when the StorageManager finishes: enrichHtml on
	 * success, workflowFailed on failure.
	 */
	private void fetchAssets(final PelmeVexAdState state, final PelmeVexRuntime rt, final Map<String, Asset> assets) throws Exception {
		final StorageManager storageManager = rt.getStorageManager();
		String baseDir = storageManager.baseDir();
		if (baseDir == "") {
			workflowHardFailure(state, rt, Errors.SD_CARD_NOT_AVAILABLE, Errors.SD_CARD_NOT_AVAILABLE_MESSAGE);
			return;
		}
		Continuation onSuccess = new Continuation() {
			@Override
			public void proceed() {
				enrichHtml(state, rt);
			}
		};
		Continuation onFailure = new Continuation() {
			@Override
			public void proceed() {
				workflowFailed(state, rt);
			}
		};
		DownloadSet downloadSet = new DownloadSet(onSuccess, onFailure);

		if (assets != null) {
			for (String assetId : assets.keySet()) {
				Asset asset = assets.get(assetId);
				// A missing asset entry is logged and skipped instead of failing the whole set.
				if (asset == null) {
					Loggy.storage("unable to find asset with id "+assetId);
					continue;
				}
				String remotePath = asset.getUrl();
				// Manifest assets are stored under their manifest id and keep their declared size;
				// the other sources pass size 0.
				File localFile = new File(baseDir, assetId).getAbsoluteFile();
				DownloadItem item = new DownloadItem(remotePath, localFile.getAbsolutePath(), asset.getSize());
				state.addSubstitution(remotePath, localFile.getAbsolutePath());
				downloadSet.add(item);
			}
		}

		if(state.getDfpJSON()!= null){
			fetchJSONCreativesToDownload(downloadSet,state,baseDir);
		}

		fetchAssestsFromPubVarsHTML(downloadSet, state, baseDir);

		if (vastAdState != null) 
		{
			//Now let's create the video asset and add to download
			String assetURL = vastAdState.getMediaFile();
			String assetID = Manifest.createIdFromURL(vastAdState.getMediaFile());
			// Long ids are cut down; for example a 200-character id becomes its first 100
			// characters plus ".mp4", which is 104 characters.
			if( assetID.length() > 160) {
				assetID = assetID.substring(0, 100) + ".mp4";
			}

			File localFile = new File(baseDir, assetID);
			// The VAST state keeps the local file so that it knows where its video will land.
			vastAdState.setVideoFile(localFile);
			DownloadItem item = new DownloadItem(assetURL, localFile.getAbsolutePath(), 0 );
			state.addSubstitution(assetURL, localFile.getAbsolutePath());
			downloadSet.add(item);
		}
		storageManager.fetch(downloadSet);
	}

	/**
	 * The creative_tag file is queued without a substitution. Its local name comes from
	 * createIdFromURL, and getHTMLCreativeTemplate later finds the same file after
	 * setCreativeURLTemplate has pointed localUrl at creative_tag. A missing creative_tag makes
	 * getString throw, which fails the workflow in process.
	 */
	private void fetchJSONCreativesToDownload(DownloadSet aDownloadSet,PelmeVexAdState state, String baseDir) throws Exception {

		String adCreativeURL = state.getDfpJSON().getString("creative_tag");
		String requiredFileName = Manifest.createIdFromURL(adCreativeURL);
		File localFile = new File(baseDir,requiredFileName);
		DownloadItem downloadItem = new DownloadItem(adCreativeURL,localFile.getAbsolutePath(), 0);
		aDownloadSet.add(downloadItem);

		// This exception reaches the inner catch in process and becomes workflowFailed.
		if(!state.getDfpJSON().has("assets")) {
			throw new RuntimeException("No Assets Node");
		}

		JSONObject assets = state.getDfpJSON().getJSONObject("assets");
		Iterator<?> keys = assets.keys();
		while( keys.hasNext() ){
			String key = (String)keys.next();
			// vastSrc is skipped because fetchVAST resolves it and its media file is queued
			// separately; sdkIosSrc is skipped as well.
			if( key.equals("vastSrc") || key.equals("sdkIosSrc") ) {
				continue;
			}
			String value= assets.getString(key);
			// Empty strings and values that Utils.isValidURL rejects are not downloaded.
			if(value.isEmpty() || ! Utils.isValidURL(value))
				continue;

			String assetId = Manifest.createIdFromURL(value);
			localFile = new File(baseDir, assetId);
			downloadItem = new DownloadItem(value, localFile.getAbsolutePath(), 0 );
			state.addSubstitution(value, localFile.getAbsolutePath());
			aDownloadSet.add(downloadItem);
		}

	}

	/**
	 * Resolves the VAST URL into vastAdState and writes the media file and duration into the ad.
	 * Without JSON it rewrites the Config.video lines in the html. With JSON it writes
	 * assets.videoSrc and structure.videoDuration, which requires both nodes to exist. It returns
	 * true only when the media file and the duration are both present and both are written.
	 */
	private boolean fetchVAST(String vastURL, AdState state,String html, PelmeVexRuntime rt) throws Exception {
		VastAdSource vastAdSource = new VastAdSource();
		vastAdSource.setAdCallUri(vastURL);

		// A separate VAST ad state is created from the same request event; it carries the html and
		// a VastAdSource holding the URL.
		AdState vastAdState = AdStateFactory.getInstance().createVastAdState(state.getRequestEvent());
		vastAdState.setHtml(html);
		vastAdState.setAdSource(vastAdSource);
		VastWorkflow vw = new VastWorkflow();
		this.vastAdState = vw.getVASTinfo(vastURL,vastAdState,rt);

		if(this.vastAdState.getMediaFile() != null){

			JSONObject dfpJSON = state.getDfpJSON();
			if(dfpJSON == null) {
				//Video from Non JSON Based Flow
				String vastVideo = VIDEO_MP4;
				// quoteReplacement keeps any '$' or '\' in the media URL literal in the
				// replacement text.
				html = html.replaceAll(vastVideo, Matcher.quoteReplacement("Config.video.mp4 = \"" + this.vastAdState.getMediaFile() + "\";"));
				Loggy.workflow("vast video = Config.video.mp4 = \"" + this.vastAdState.getMediaFile() + "\";");
			} else {
				JSONObject assetsObject = null;
				if(dfpJSON.has("assets")) {
					assetsObject = dfpJSON.getJSONObject("assets");
				}
				if(assetsObject != null ) {
					assetsObject.put("videoSrc", this.vastAdState.getMediaFile());
					dfpJSON.put("assets", assetsObject);
					state.setDfpJSON(dfpJSON);
				} else {
					return false;
				}
			}

			if(this.vastAdState.getDuration() !=null){
				String duration = this.vastAdState.getDuration();
				String vastDuration = VIDEO_DURATION;
				JSONObject dfpJSON1 = state.getDfpJSON();
				if(dfpJSON1 == null) {
					// The mp4 rewrite above only reaches the state through this setHtml, which
					// runs only when a duration exists.
					html = html.replaceAll(vastDuration, "Config.video.duration = \"" + duration + "\";");
					state.setHtml(html);
					Loggy.workflow("vast duration = Config.video.duration = \"" + duration + "\";");
				} else {
					JSONObject structureObject = null;

					if(dfpJSON1.has("structure") && dfpJSON1.getJSONObject("structure") != null ) {
						structureObject = dfpJSON1.getJSONObject("structure");
						structureObject.put("videoDuration",duration);
						dfpJSON1.put("structure", structureObject);
						state.setDfpJSON(dfpJSON1);
					} else {
						return false;
					}
				}
				return true;
			}
			else return false;
		}
		return false;
	}

	/**
	 * Runs as the download success continuation. Without JSON, it swaps each substitution key in
	 * the html for its value and injects the script at <!--INJECT_JAVASCRIPT-->, failing if that
	 * marker is absent. With JSON, it loads the downloaded creative template, places the local
	 * sdkAndroidSrc path at <!--BRIDGE_SRC-->, and rebuilds the JSON with local URLs plus sdkVars,
	 * zoneVars and sessionInfo.
	 */
	public void enrichHtml(final  PelmeVexAdState state, PelmeVexRuntime runtime) {

		//FOR NON JSON BASED FLOW
		if(state.getDfpJSON() == null ) {
			String html = state.getHtml();
			for (String localURL : state.getSubstitutions().keySet()) {
				String newURL = state.getSubstitutions().get(localURL);
				html = html.replace(localURL, newURL);
			}
			// inject scripts into ad html
			String script = ScriptManager.getInstance().emit(false);
			Loggy.service("SCRIPT" + script);
			if( html.contains("<!--INJECT_JAVASCRIPT-->")){
				html = html.replace("<!--INJECT_JAVASCRIPT-->", script);
			}else{
				workflowFailed(state,runtime);
				return;
			}
			
			state.setReplacedHtml(html);
			//replace zone vars with  local cache Urls 
			checkVarsURLforLocalStorage(state);
			workflowSucceeded(state, runtime);
		} else {
			try {
			// FOR JSON BASED FLOW
				String remoteCRutl;
				// This must run before getHTMLCreativeTemplate, because that method names the file
				// from the local URL set here.
				setCreativeURLTemplate(state);
				String template = getHTMLCreativeTemplate(state,runtime);
				if(template == null) {
					workflowFailed(state, runtime);
					return;
				}

				String vast_src = state.getDfpJSON().getJSONObject("assets").getString("sdkAndroidSrc");
				// The Android bridge source must have been queued, and so given a substitution, in
				// fetchJSONCreativesToDownload; otherwise the ad fails.
				if(state.getSubstitutions().containsKey(vast_src)) {
					remoteCRutl = state.getSubstitutions().get(vast_src);
				} else {
					workflowFailed(state,runtime);
					return;
				}
				// The regex matches a single backslash, so every backslash is removed from the
				// path.
				remoteCRutl = remoteCRutl.replaceAll("\\\\", "");
				String srcPassed = "<!--BRIDGE_SRC-->";
				template = template.replace(srcPassed,remoteCRutl);
				state.setHtml(template);

				String json =  state.getDfpJSON().toString();
				// JSONObject.toString escapes '/' as "\/", so those escapes are undone before the
				// URL substitutions can match; other escapes stay.
				json = json.replace("\\/", "/");
				// This is now the template with the bridge source filled in, so the replaced html
				// is that template with local URLs.
				String origHtml = state.getHtml();

				for (String localURL : state.getSubstitutions().keySet()) {		//Local Videos in JSON Node
					String newURL = state.getSubstitutions().get(localURL);
					json = json.replace(localURL, newURL);
					origHtml = origHtml.replace(localURL,newURL);
				}
				// Runs before zoneVars is built so that the JSON carries the local paths rather
				// than the remote URLs.
				checkVarsURLforLocalStorage(state);

				JSONObject jsonObj = new JSONObject(json);
				JSONObject sdkValues = new JSONObject(Macros.getInstance().macros);
				jsonObj.put("sdkVars",sdkValues);
				JSONObject zoneVars = new JSONObject((state.getMbrixVars()));
				jsonObj.put("zoneVars", zoneVars);
				JSONObject sessionInfo = new JSONObject(AdViewActivity.getMapSession());
				jsonObj.put("sessionInfo", sessionInfo);
				
				state.setDfpJSON(jsonObj);
				state.setReplacedHtml(origHtml);
				workflowSucceeded(state, runtime);
			} catch (Exception e) {
				Loggy.service("Exception ",e);
				workflowFailed(state, runtime);
			}

		}
	}

	/**
	 * Reads the creative file line by line and appends '\n' after each line, so line endings
	 * become '\n' and a trailing newline is always present. It returns null when the file does not
	 * exist, which makes enrichHtml fail.
	 */
	private String getHTMLCreativeTemplate(final PelmeVexAdState state, PelmeVexRuntime aRuntime) throws Exception{
		String requiredFileName = Manifest.createIdFromURL(state.getLocalUrl());
		File localFile = new File(aRuntime.getStorageManager().baseDir(),requiredFileName);
		if(localFile.exists()){
			StringBuilder text = new StringBuilder();
		    BufferedReader br = new BufferedReader(new FileReader(localFile));
		    String line;
		    while ((line = br.readLine()) != null) {
		        text.append(line);
		        text.append('\n');
		    }
		    br.close();
		    return text.toString();
		}
		return null;
	}

	/**
	 * Keeps the previous local URL in the JSON as dfpURL, then points localUrl at the creative_tag
	 * URL.
	 */
	private void setCreativeURLTemplate(final PelmeVexAdState state) throws JSONException {
		state.getDfpJSON().put("dfpURL", state.getLocalUrl());
		String adCreativeURL = state.getDfpJSON().getString("creative_tag");
		state.setLocalUrl(adCreativeURL);
	}

	/**
	 * Copies variables into the zone's ad controller state. For each manifest zone entry whose key
	 * equals adZone ignoring case, it takes every AdVariable product entry whose key equals the
	 * product ignoring case and puts its key/value pairs into mbrixVars. A later entry overwrites
	 * an earlier one with the same key. A null product matches nothing, because
	 * equalsIgnoreCase(null) is false.
	 */
	private void updateSocialVars(String social, String adZone) {
		AdState adState = PelmeVex.getAdController(adZone);
		HashMap<String, String> mbrixVars = adState.getMbrixVars();

		ManifestManager aManager = ManifestManagerImpl.getInstance();
		if(aManager != null) {
			Manifest manifest = aManager.getManifest();
			if (manifest != null) {
				// get the ad variable from manifest whose social network matches
				// product from DFP response
				ConcurrentMap<String, List<AdVariable>> ad_Vars = manifest.getAd_variables();
				if(ad_Vars != null) {
					Iterator<Map.Entry<String, List<AdVariable>>> iterator =ad_Vars.entrySet().iterator();
					ad_Vars.entrySet().size();
					while(iterator.hasNext()) {
						Map.Entry<String,List<AdVariable>> vars = iterator.next();
						String zone= vars.getKey();
						List<AdVariable> socialVarList = vars.getValue();

						for (AdVariable socialVars : socialVarList) {
							if(socialVars.productVars != null) {
								HashMap<String, HashMap<String, String>> productVarsHash = socialVars.productVars;
								for (Map.Entry<String, HashMap<String, String>> productVarsEntry : productVarsHash.entrySet()) {
									if (productVarsEntry.getKey().equalsIgnoreCase(social)) {
										for(Map.Entry<String, String> variablesEntry: productVarsEntry.getValue().entrySet())
										{
											String key = variablesEntry.getKey();
											String value = variablesEntry.getValue();

											if(adZone.equalsIgnoreCase(zone)) {
												mbrixVars.put(key, value);
											}
										}
									}
								}
							}
						}
					}
					adState.setMbrixVars(mbrixVars);
				}
			}
		}
	}
}
