/*
 * Holds the per-request state for a VAST ad. It keeps the ad-call query, the final VAST XML, the
 * chosen media file and its duration in seconds, and the local video file. It also keeps a map
 * from template asset URLs to local paths, plus the impression, tracking-event and click-tracking
 * URLs gathered from wrapper documents. VastWorkflow fills these while it loads and parses VAST,
 * then reads them back when it downloads assets and fills the HTML. The getters return the live
 * lists and map, not copies.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.EncodedKeyValues;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VastAdState extends AdState {

	public VastAdState(AdLoadRequestEvent event) {
		super(event, "vast");
	}

	// vast ad pending state go here
	private final EncodedKeyValues adCallQuery = new UrlEncodeQuery();

	public final AtomicInteger totalAssets = new AtomicInteger(0);
	
	private String xml = null;
	private String mediaFile = null;
	private String duration = null;
	private File videoFile = null;
	private Map<String,String> staticAssetSubstitution = new HashMap<String,String>();
	
	private MediationSource mediation = null;
	
	/**
	 * These lists fill up as each wrapper document is parsed, in wrapper order, and are then
	 * injected into the final inline document.
	 */
	private List<ImpressionNode> impressionNodes = new ArrayList<ImpressionNode>();
	private List<TrackingEventNode> trackingEventNodes = new ArrayList<TrackingEventNode>();
	private List<ClickTrackingNode> clickTrackingNodes = new ArrayList<ClickTrackingNode>();
	
	
	public String getXML(){
		return xml;
	}

	public void addClickTracking(String url){	
		clickTrackingNodes.add(new ClickTrackingNode(url));
	}
	
	public void addImpression(String newUrl){
		impressionNodes.add(new ImpressionNode(newUrl));
	
	}

	public void addStaticAssetSubstitution(String key, String value) {
		staticAssetSubstitution.put(key, value);
	}

	public void addTrackingEvent(String type, String url){
		trackingEventNodes.add(new TrackingEventNode(type, url));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * setVastKeywords sets this query's base URL and setVastKeywordOverrides adds its items;
	 * process then turns it into the ad-call URI.
	 */
	public EncodedKeyValues getAdCallQuery() {
		return adCallQuery;
	}

	
	public List<ClickTrackingNode> getClickTracking() {
		return clickTrackingNodes;
	}

	
	public String getDuration() {
		return duration;
	}

	public List<ImpressionNode> getImpressions() {
		return impressionNodes;
	}

	public String getMediaFile() {
		return mediaFile;
	}

	public MediationSource getMediation() {
		return mediation;
	}

	@Override
	public String getReplacedHtml() {
		return replacedHtml;
	}

	public Map<String, String> getStaticAssetSubstitution() {
		return staticAssetSubstitution;
	}

	
	public List<TrackingEventNode> getTrackingEvents() {
		return trackingEventNodes;
	}

	public VastAdSource getVastAdSource() {
		// Throws ClassCastException if the request's ad source is not a VastAdSource.
		return (VastAdSource) this.getAdSource();
	}
	

	public File getVideoFile() {
		return videoFile;
	}

	public void mediation(MediationSource source) {
		this.mediation = source;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public void setVideoFile(File file) {
		videoFile = file;
	}


	public void setXML(String xmlTrueVast){
		this.xml = xmlTrueVast;
	}
	
	public class ClickThroughNode {
		
		private String clickUrl;
		
		public ClickThroughNode(String url){
			this.clickUrl = url;
		}
		
		public String getUrl() {
			return clickUrl;
		}
		
		public void setUrl(String url) {
			this.clickUrl = url;
		}
	}
	
	/**
	 * The node classes are inner (non-static) classes, so each one keeps a reference to the
	 * VastAdState that created it.
	 */
	public class ClickTrackingNode {
		private String clickUrl;
		
		public ClickTrackingNode(String url){
			this.clickUrl = url;
		}
		
		public String getUrl() {
			return clickUrl;
		}
		
		public void setUrl(String url) {
			this.clickUrl = url;
		}
		
	}
	
	public class ImpressionNode {
		private String impressionUrl;
		
		public ImpressionNode(String url){
			this.impressionUrl = url;
		}
		
		public String getUrl() {
			return impressionUrl;
		}
		
		public void setUrl(String url) {
			this.impressionUrl = url;
		}
		
	}

	
	/**
	 * eventType holds the event attribute of a Tracking element and eventUrl holds that element's
	 * text.
	 */
	public class TrackingEventNode {
		private String eventType;
		private String eventUrl;
		
		public TrackingEventNode(String type, String url){
			this.eventType = type;
			this.eventUrl = url;
		}

		public String getEventType() {
			return eventType;
		}
		
		public String getEventUrl() {
			return eventUrl;
		}
		
		public void setEventType(String type) {
			this.eventType = type;
		}
		
		public void setEventUrl(String url) {
			this.eventUrl = url;
		}
	}
}
