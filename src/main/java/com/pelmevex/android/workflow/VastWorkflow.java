/*
 * Runs a VAST ad request from the query through to the finished HTML. process builds the ad-call
 * query from the ad source's base URI and request arguments. loadVAST then fetches the VAST
 * document and follows wrapper redirects, collecting their trackers, until it reaches an inline
 * document. parseVAST takes that document's duration and first mp4 media file and serializes it.
 * fetchTemplate, setIdInformation and fetchAssets follow, and the download completion continuation
 * runs enrichHtml, which fills the template and reports success. Any exception in these steps goes
 * to the mediation callback if one is set, otherwise to workflowFailed.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.Errors;
import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.VastAdProvider;
import com.pelmevex.android.service.manifest.AdCallParams;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.Template;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.workflow.VastAdState.ClickTrackingNode;
import com.pelmevex.android.workflow.VastAdState.ImpressionNode;
import com.pelmevex.android.workflow.VastAdState.TrackingEventNode;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VastWorkflow extends WorkflowBase {
	public static final String TYPE = "vast";
	/**
	 * Holds the last state that parseVAST completed; it is static, so every instance shares it.
	 */
	public static VastAdState staticAd;

	private MediationFailed failed;
	/**
	 * After any wrapper is followed this stays true for this instance, so later mediation loads
	 * fetch over the network instead of reusing the source payload.
	 */
	public boolean redirectPost = false;

	public VastWorkflow() {
		super(TYPE);
	}

	/**
	 * Resolves each header's macro value in order: the Macros lookup, then the state's own value,
	 * then the value itself as a literal unless it both starts and ends with '%'. For example,
	 * "%ZONE%" with no match is logged and skipped, while "abc" or "%abc" is sent unchanged.
	 * "%RAND%" becomes Macros.random() only after both lookups fail. Empty values are skipped.
	 */
	private void buildHeaders(Map<String, String> headers,
			Map<String, String> macroParams, AdState state) {
		Iterator<Entry<String, String>> headerIt = macroParams.entrySet()
				.iterator();
		while (headerIt.hasNext()) {
			Map.Entry<String, String> pair = headerIt
					.next();
			String macroParam = pair.getValue();
			String result = Macros.getInstance().get(macroParam);

			if (result != null) {
				headers.put(pair.getKey(), result);
				continue;
			}

			result = state.get(macroParam);
			if (result != null) {
				headers.put(pair.getKey(), result);
				continue;
			}
			String proposed = macroParam;
			if ("%RAND%".equals(macroParam)) {
				proposed = Macros.random();
			}

			int len = proposed.length();
			if (len != 0) {
				if (proposed.charAt(0) != '%') {
					headers.put(pair.getKey(), proposed);
					continue;
				}
				if (proposed.charAt(len - 1) != '%') {
					headers.put(pair.getKey(), proposed);
					continue;
				}
			}
			Loggy.log(TYPE, "ignoring macro parameter value " + proposed
					+ " for key " + pair.getKey() + " could not find match");
		}
	}

	/**
	 * Load (download) the media assets for this workflow
	 * 
	 * @param state
	 *            The state for this request
	 * @param rt
	 *            The pelmevex runtime that this request executed within
	 * @throws Exception
	 *             Can throw exceptions
	 */
	private void fetchAssets(final VastAdState state, final PelmeVexRuntime rt)
			throws Exception {
		// get the local storage manager
		StorageManager storageManager = rt.getStorageManager();

		// this is where we are going to pull everything from
		String baseDir = storageManager.baseDir();
		if (baseDir == "") {
			// Without storage nothing can be cached, so this reports a hard failure with the
			// storage error code rather than an ordinary failure.
			workflowHardFailure(state, rt, Errors.SD_CARD_NOT_AVAILABLE,
							Errors.SD_CARD_NOT_AVAILABLE_MESSAGE);
			// storage is not available
			return;
		}

		// load complete handler
		Continuation loadDone = new Continuation() {
			// Passed to DownloadSet together with loadFailed; enrichHtml and the success report
			// happen only from this continuation, never directly inside fetchAssets.
			public void proceed() {
				Loggy.log("workflow",
						"proceeding with enrichhtml vastworkflow!");
				enrichHtml(state, rt);
			}
		};

		Continuation loadFailed = new Continuation() {
			public void proceed() {
				Loggy.log("workflow",
						"workflowFailed, skip  enrichhtml!");
				workflowFailed(state, rt);
			}
		};

		// create the download step
		DownloadSet downloads = new DownloadSet(loadDone, loadFailed);

		// split returns an empty array only when the URL consists entirely of '/' characters, such
		// as "/" or "//", and that case fails the workflow.
		String[] name = state.getMediaFile().split("/");

		if (name.length < 1) {
			Loggy.log(TYPE, "could not split media file url into parts");
			workflowFailed(state, rt);
			return;
		}

		String tmpName = Manifest.createIdFromURL(state.getMediaFile());

		// Long ids are shortened: a 170-character id becomes its first 100 characters plus ".mp4",
		// 104 characters in all. Ids of 160 characters or fewer are kept whole.
		if (tmpName.length() > 160) {
			tmpName = tmpName.substring(0, 100) + ".mp4";
		}
		// create the video file location
		File videoFile = new File(baseDir, tmpName);

		// generate the url for caching
		state.setVideoFile(videoFile);
		Loggy.log("workflow",
				"videofile name is: " + videoFile.getAbsolutePath());
		// add to the download set
		downloads.add(new DownloadItem(state.getMediaFile(), videoFile
				.getAbsolutePath(), 0));
		// get the template from the manifest manager
		Long templateId = state.getVastAdSource().getTemplateId();
		// The template id comes from the VAST ad source. If no template matches, the workflow
		// fails before storageManager.fetch starts any download.
		Template template = rt.getManifestManager().getManifest()
				.getTemplate(templateId);
		// confirm that we found the template modeL
		if (template == null) {
			Loggy.log(TYPE, "could not find template for id " + templateId);
			workflowFailed(state, rt);
			return;
		}
		// add all of the assets to be downloaded
		List<String> assets = template.getAssets();
		if (assets != null) {
			for (String asset : assets) {
				String assetName = Manifest.createIdFromURL(asset);
				File assetFile = new File(baseDir, assetName);
				state.addStaticAssetSubstitution(asset, "file://"
						+ assetFile.getAbsolutePath());
				downloads.add(new DownloadItem(asset, assetFile
						.getAbsolutePath(), 0));
			}
		}
		// perform the download step
		storageManager.fetch(downloads);
	}

	private void fetchTemplate(VastAdState state, PelmeVexRuntime runtime)
			throws Exception {

		// The provider takes this source's properties, and the HTML it returns becomes the state's
		// HTML, which enrichHtml later fills in.
		VastAdProvider vastProvider = new VastAdProvider();
		vastProvider.setAdSourceProperties(state.getVastAdSource());

		String uri = vastProvider.getAd(null, null);
		state.setHtml(uri);

	}

	/**
	 * Returns the data of the first character-data child that is not only whitespace, without
	 * trimming it, or "" if there is none. Text inside nested child elements is not searched.
	 */
	public static String getCharDataFromElement(Element e) {
		NodeList child = e.getChildNodes();

		for (int i = 0; i < child.getLength(); i++) {
			if (child.item(i) instanceof CharacterData) {
				CharacterData cd = (CharacterData) child.item(i);
				String data = cd.getData();
				if ((data != null) && (data.trim().length() > 0)) {
					return cd.getData();
				}
			}
		}
		return "";
	}

	/**
	 * This method sets order id etc. for Vast ads
	 */
	private void setIdInformation(VastAdState state, PelmeVexRuntime runtime) {
		// All four ids are set to "0" for VAST ads, and the state is then registered with Macros
		// for its zone.
		state.adId = "0";
		state.setOrderId("0");
		state.setLineItemId("0");
		state.setCreativeId("0");

		Macros.getInstance().addStateforZone(state);
	}

	/**
	 * Fills the template placeholders in the HTML with the zone, the site code, the local video
	 * path, the VAST XML, each asset URL mapped to its local file, and the script block. It then
	 * stores the result and reports success. It depends on fetchTemplate, parseVAST and
	 * fetchAssets having set the HTML, the XML and the video file.
	 */
	public void enrichHtml(VastAdState state, PelmeVexRuntime rt) {
		Loggy.log(TYPE, "performing enrich html step of the vast ad call process");

		String html = state.getHtml();
		// replaceAll reads its pattern as a regex, which is why the carets are escaped, and it
		// also treats '$' and '\' in the replacement as group references or escapes. The later
		// replace calls are literal.
		html = html.replaceAll("\\^#zone#\\^", state.getZone());
		html = html.replaceAll("\\^#site#\\^", rt.getManifestManager()
				.getManifest().getDeveloper().getCode());

		String vidLoc = state.getVideoFile().getAbsolutePath();
		Loggy.log(TYPE, "VideoFile Location: file://" + vidLoc);
		html = html.replace("^#video#^", "file://" + vidLoc);
		html = html.replace("^#xml_doc#^", state.getXML());

		Map<String, String> subMap = state.getStaticAssetSubstitution();

		if (subMap != null) {
			Iterator<Map.Entry<String, String>> subMapIt = subMap.entrySet()
					.iterator();
			while (subMapIt.hasNext()) {
				Map.Entry<String, String> pair = (Map.Entry<String, String>) subMapIt
						.next();
				html = html.replace(pair.getKey(), pair.getValue());
			}
		}

		// The output of ScriptManager.emit(false) replaces the injection marker comment.
		html = html.replace("<!--INJECT_JAVASCRIPT-->",
				ScriptManager.getInstance().emit(false));

		state.setReplacedHtml(html);

		workflowSucceeded(state, rt);

	}

	/**
	 * Uses the zone string as the ad-call URI and loads it as the first VAST document. The state
	 * must be a VastAdState or the cast throws.
	 */
	public VastAdState getVASTinfo(String zone, AdState state,
			PelmeVexRuntime rt) throws Exception {

		VastAdState vastAdState = (VastAdState) state;

		URI uri = new URI(zone);

		loadVAST(uri, vastAdState, rt, 1);

		return vastAdState;
	}

	/**
	 * Fetches and parses one VAST document. A wrapper, meaning a document with a VASTAdTagURL or
	 * VASTAdTagURI, adds its impression, tracking and click-tracking URLs to the state and loads
	 * its target recursively. An inline document receives all collected trackers and is passed to
	 * parseVAST. recursiveNumber is 1 for the first document.
	 */
	public void loadVAST(URI uri, VastAdState state, PelmeVexRuntime rt,
			int recursiveNumber) throws Exception {
		Loggy.log(TYPE, "ad call url: " + uri);

		Document doc;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep the parser from resolving external entities where it supports it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) { }
		// If the parser does not support one of the features above, setFeature throws
		// ParserConfigurationException. That exception is ignored so a builder is still created.
		DocumentBuilder builder = factory.newDocumentBuilder();

		InputStream xml;
		Map<String, String> macros = new HashMap<String, String>();

		// Resolves the ad source's header macros into values for this request; this happens again
		// on every recursive call.
		if (state.getVastAdSource().getAdCallHeaders() != null) {
			buildHeaders(macros, state.getVastAdSource()
					.getAdCallHeaders(), state);
		}
		
		// a mediation source may carry the first VAST document as its payload
		if (state.getVastAdSource().getSourceType().equals("mediation")){
			// While redirectPost is false and the source carries a payload, that payload is parsed
			// instead of fetching uri.
			if (redirectPost || state.getVastAdSource().getPayload() == null){
				xml = rt.doStreamGet(uri, macros);
			}
			else {
			xml = state.getVastAdSource().getPayload();
			}
		}
		else {
			xml = rt.doStreamGet(uri, macros);
		}

		// normalize merges adjacent text nodes, so getCharDataFromElement sees one text child
		// instead of fragments.
		doc = builder.parse(new InputSource(xml));
		doc.getDocumentElement().normalize();
		
		// recursiveNumber counts documents starting at 1, so the eighth nested document is still
		// fetched and parsed before this throws. At most seven documents are processed.
		if(recursiveNumber > 7){
			throw new Exception("VAST wrappers nested deeper than 7 documents");
			
		}
		// a wrapper points to another VAST document; collect its trackers and follow it
		NodeList parentNode = doc.getElementsByTagName("VASTAdTagURL");
		// VASTAdTagURI is checked only when there is no VASTAdTagURL, and only the first match is
		// followed.
		if(parentNode.getLength() ==0) parentNode = doc.getElementsByTagName("VASTAdTagURI");

		if (parentNode.getLength() > 0) {
			String adCallUrl = parentNode.item(0).getTextContent().trim();
			
			if (adCallUrl == null) workflowFailed(state, rt);
			
			// getElementsByTagName searches the whole document, so trackers anywhere in the
			// wrapper are collected. Elements holding only whitespace give "" and are skipped.
			NodeList impressions = doc.getElementsByTagName("Impression");
			
			for (int i = 0; i < impressions.getLength(); i++) {
				String addedImpressionVal = getCharDataFromElement((Element) impressions
						.item(i));
				if (addedImpressionVal != "")
					state.addImpression(addedImpressionVal);
			}

			NodeList trackingEvents = doc
					.getElementsByTagName("Tracking");
			
			for (int i = 0; i < trackingEvents.getLength(); i++) {
				Element el = (Element) trackingEvents.item(i);
				String addedEventTypeVal = getCharDataFromElement(el);
				// The event attribute, such as start or complete, becomes the type, and the
				// element text becomes the URL.
				String addedEventKeyVal = el.getAttribute("event");
				if (addedEventTypeVal != "")
					state.addTrackingEvent(addedEventKeyVal, addedEventTypeVal);
			}

			NodeList clickTracking = doc
					.getElementsByTagName("ClickTracking");
			
			for (int i = 0; i < clickTracking.getLength(); i++) {
				String addedClickVal = getCharDataFromElement((Element) clickTracking
						.item(i));
				if (addedClickVal != "")
					state.addClickTracking(addedClickVal);
			}
			
			// Set before recursing so the next document is fetched from adCallUrl rather than
			// taken from a mediation payload.
			redirectPost = true;
			loadVAST(new URI(adCallUrl), state, rt, (recursiveNumber + 1));

		} else {
			// look for Impressions
			for (ImpressionNode i : state.getImpressions()) {
				Element newImpression = doc
						.createElement("Impression");

				CDATASection cdata = doc.createCDATASection(i.getUrl());
				newImpression.appendChild(cdata);

				NodeList currentImpressions = doc
						.getElementsByTagName("Impression");
				// Each collected impression is inserted before the current first Impression, so
				// they end up in reverse order ahead of the document's own. If the document has no
				// Impression element, they are dropped.
				if (currentImpressions.getLength() > 0) {
					Node firstImpression = currentImpressions.item(0);
					Node parent = firstImpression.getParentNode();
					parent.insertBefore(newImpression, firstImpression);
				}
			}

			// look for TrackingEvents
			for (TrackingEventNode tr : state.getTrackingEvents()) {

				Element newTracking = doc.createElement("Tracking");

				newTracking.setAttribute("event", tr.getEventType());
				CDATASection cdata = doc.createCDATASection(tr.getEventUrl());
				newTracking.appendChild(cdata);

				NodeList currentTracking = doc
						.getElementsByTagName("Tracking");
				// New Tracking elements go before the first Tracking element in document order,
				// whichever creative holds it. None are added if the document has no Tracking
				// element.
				if (currentTracking.getLength() > 0) {
					Node firstTracking = currentTracking.item(0);
					Node parent = firstTracking.getParentNode();
					parent.insertBefore(newTracking, firstTracking);
				}
			}

			// look for ClickTracking
			for (ClickTrackingNode c : state.getClickTracking()) {
				// create new CDATA section with url
				Element newClickTracking = doc.createElement("ClickTracking");

				CDATASection cdata = doc.createCDATASection(c.getUrl());
				newClickTracking.appendChild(cdata);

				NodeList currentClickTrackings = doc
						.getElementsByTagName("VideoClicks");

				// Click trackers are appended to the end of the first VideoClicks element and are
				// dropped if there is none.
				if (currentClickTrackings.getLength() > 0) {
					Node videoClicks = currentClickTrackings.item(0);
					videoClicks.appendChild(newClickTracking);
				}
			}

			// Runs only after all wrapper trackers have been injected, so the serialized XML
			// includes them.
			parseVAST(doc, state);
		}
		
	}

	/**
	 * Reads the first Duration as HH:mm:ss in UTC to get whole seconds; for example, "00:01:30"
	 * parses to 90,000 ms and is stored as "90". It picks the first MediaFile whose type attribute
	 * contains "mp4". It throws if there is no Duration or no mp4 file. On success it stores the
	 * serialized document as the state's XML and records the state in staticAd.
	 */
	public void parseVAST(Document doc, VastAdState state) throws Exception {

		NodeList vidExtract = doc.getElementsByTagName("MediaFile");
		NodeList durationExtract = doc.getElementsByTagName("Duration");
		if (durationExtract.item(0) == null)
			throw new RuntimeException("no video duration!");
		String extractedDuration = durationExtract.item(0)
				.getTextContent();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date parsedDate = dateFormat.parse(extractedDuration);
		String secondsDuration = Integer
				.toString((int) (parsedDate.getTime() / 1000));
		state.setDuration(secondsDuration);
		Loggy.workflow("Duration = " + secondsDuration);
		List<String> dirtyVids = new ArrayList<String>();

		for (int i = 0; i < vidExtract.getLength(); i++) {
			Element e = (Element) vidExtract.item(i);
			if ((e.getAttribute("type")).contains("mp4")) {
				// \p{Print} covers only printable ASCII in Java regex, so this step also removes
				// any non-ASCII characters from the URL.
				String enrichedString = e
						.getTextContent()
						.toString()
						.replaceAll("\\p{Cntrl}", "")
						.replaceAll("[^\\p{Print}]", "")
						.trim();

				dirtyVids.add(new String(enrichedString));
			}
		}

		if (dirtyVids.size() == 0)
			throw new RuntimeException("no video found!");
		if (dirtyVids.get(0) == null)
			throw new RuntimeException("no video found!");

		state.setMediaFile(dirtyVids.get(0));

		// serialize the document into a string
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		// Output has no indentation and no XML declaration, so it can be substituted for
		// ^#xml_doc#^ inside the HTML template.
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty("omit-xml-declaration", "yes");

		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(doc);

		transformer.transform(source, result);

		// Removes every CR and LF, including any inside text or CDATA content.
		state.setXML(sw.getBuffer().toString().replaceAll("\n|\r", ""));
		staticAd = state;
		return;
	}
	
	/**
	 * The steps must run in this order. The query needs its base URL before the overrides are
	 * added. parseVAST, called from loadVAST, sets the media file that fetchAssets names.
	 * fetchAssets' continuation needs the HTML from fetchTemplate. The state is returned even
	 * after a failure has been reported.
	 */
	@Override
	public AdState process(AdState state, PelmeVexRuntime runtime) {
		
		VastAdState vastAdState = (VastAdState) state;
		
		try {

			EncodedKeyValues adCall = vastAdState.getAdCallQuery();
			 
			// set keyword overrides and keywords to query
			setVastKeywords(vastAdState, runtime);
			setVastKeywordOverrides(vastAdState, adCall);

			// get the ad
			loadVAST(adCall.toURI(), vastAdState, runtime, 1);
			
			// get the template
			fetchTemplate(vastAdState, runtime);
			
			setIdInformation(vastAdState, runtime);
			fetchAssets(vastAdState, runtime);
			
		} catch (Exception ex) {
			Loggy.service("loadDone() failed", ex);
			// When a mediation callback is set, it is called instead of workflowFailed; the two
			// are never both called here.
			if (failed != null) {
				failed.MediationHasFailed();
			} else {
				workflowFailed(vastAdState, runtime);
			}
		}
		
		return vastAdState;
	}

	public void setMediationFailed(MediationFailed failed) {
		this.failed = failed;
	}

	/**
	 * Adds request arguments to the query using the same order as buildHeaders: Macros, then the
	 * state, then a literal not wrapped in '%', with "%RAND%" replaced by Macros.random(). Each
	 * value in the extra parameter groups then goes through Macros.findAndReplace and is added
	 * unless the result is null. A null ad source leaves the query unchanged.
	 */
	public void setVastKeywordOverrides(VastAdState state,
			EncodedKeyValues query) {
		VastAdSource vastSource = state.getVastAdSource();

		if (vastSource == null) {
			Loggy.log(TYPE, "warn... cannot map additional vast request args source is null");
			return;
		}

		Iterator<Entry<String, String>> reqArgsIt = vastSource
				.getAdCallRequestArgs().entrySet().iterator();
		while (reqArgsIt.hasNext()) {
			Map.Entry<String, String> pair = reqArgsIt
					.next();

			String templateValue = Macros.getInstance().get(
					pair.getValue());
			Loggy.workflow("VastWorkflow pair ="+ pair.getKey() + "=" + pair.getValue());
			if (templateValue != null) {
				query.setItem(pair.getKey(), templateValue);
				continue;
			}

			templateValue = state.get(pair.getValue());
			if (templateValue != null) {
				query.setItem(pair.getKey(), templateValue);
				continue;
			}

			String proposed = pair.getValue();
			if ("%RAND%".equals(proposed)) {
				proposed = Macros.random();
			}

			int len = proposed.length();
			if (len != 0) {
				if (proposed.charAt(0) != '%') {
					query.setItem(pair.getKey(), proposed);
					continue;
				}
				if (proposed.charAt(len - 1) != '%') {
					query.setItem(pair.getKey(), proposed);
					continue;
				}
			}
			Loggy.log(TYPE, "ignoring macro parameter value " + proposed
					+ " for key " + pair.getKey() + " could not find match");
		}

		Iterator<Entry<String, AdCallParams>> paramsIt = vastSource
				.getExtraAdCallParams().entrySet().iterator();

		while (paramsIt.hasNext()) {
			Map.Entry<String, AdCallParams> pair = (Map.Entry<String, AdCallParams>) paramsIt
					.next();
			AdCallParams params = pair.getValue();
			Iterator<Entry<String, String>> paramsKeysIt = params.getParams()
					.entrySet().iterator();

			while (paramsKeysIt.hasNext()) {
				Map.Entry<String, String> inner = (Map.Entry<String, String>) paramsKeysIt
						.next();

				String name = inner.getKey();
				String value = Macros.getInstance().findAndReplace(inner.getValue());

				if (value != null) {
					query.setItem(name, value);
				}
			}

		}
		Loggy.workflow("VastWorkflow VastWorkflow_setVastKeywordOverrides finishing setKeyVastOverrides");
	}

	/**
	 * Uses the ad source's ad-call URI as the query's base URL; the cast throws if the source is
	 * not a VastAdSource.
	 */
	public void setVastKeywords(VastAdState state, PelmeVexRuntime runtime) {
		state.getAdCallQuery().setUrl(
				((VastAdSource) state.getAdSource()).getAdCallUri());
	}

}
