/*
 * Holds one ad's display, video and tracking settings and builds them from a server JSON object.
 * createWithJsonData reads the top-level fields in one guarded pass, then an optional nested video
 * object in a second pass. Only after both passes succeed does it create the instance and fill it
 * through the setters, so a JSONException in either pass returns null rather than a half-filled
 * ad. Tracking-URL arrays pass through jsonArrayToArrayList, so those lists are empty, not null,
 * when their keys are absent, while the impression and HTML resource lists stay null when missing.
 * Being Serializable, an ad can be stored and restored, apart from its transient resource list.
 */
package com.apptracker.android.module;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAd implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException, so keep it fixed while stored ads must stay readable.
	 */
	private static final long serialVersionUID = 6143504164927898177L;

	/**
	 * Caching modes for the media; createWithJsonData uses CACHE_DISPLAY_OR_CACHE when the video
	 * object has no cache key, and any integer read from JSON is stored as is, even one outside
	 * these three.
	 */
	public static final int CACHE_DISPLAY_ONLY = 0;
	public static final int CACHE_CACHE_ONLY = 1;
	public static final int CACHE_DISPLAY_OR_CACHE = 2;

	private int width;
	private int height;
	/**
	 * Starts at 0 (CACHE_DISPLAY_ONLY) for a bare instance; the factory always overwrites it, with
	 * 2 by default.
	 */
	private int cache;
	private int allowSkip;
	private float maskAlpha;
	/**
	 * The factory overwrites this with the top-level expiry value, or the same constant when that
	 * value cannot be read.
	 */
	private long cacheExpiry = AppConstants.CACHE_EXPIRY;
	/**
	 * The factory sets this to 0; it is only changed later through setTimeStamp.
	 */
	private long timeStamp;

	private long mediaExpiry;
	private int allowMediaNotifier;
	private int mediaNotifierPercent;

	private String mediaId;
	private String mediaUrl;
	/**
	 * Always null right after createWithJsonData; nothing in this class fills it except
	 * setMediaLocalPath.
	 */
	private String mediaLocalPath;
	private String html;
	private String sdkVersion;
	private String overlayHtml;
	private String startingHtml;
	private String backgroundHtml;
	private String endingHtml;
	private String invitationHtml;

	private boolean video;
	private boolean keepAspectRatio;
	private boolean fullScreen;
	private boolean autoPlay;
	/**
	 * True only when the JSON gives exactly 1 for displayOnComplete.
	 */
	private boolean displayOnComplete = false;

	private int positionX;
	private int positionY;
	private int orientation;
	private String marketplaceAppId;

	private boolean openNative = false;
	private String resourceUrl;

	private ArrayList<String> closeTrackingUrls;
	private ArrayList<String> clickTrackingUrls;

	private ArrayList<String> mediaStartUrls;
	private ArrayList<String> mediaEndUrls;
	private ArrayList<String> mediaSkipUrls;

	private ArrayList<String> mediaReplayUrls;
	private ArrayList<String> mediaMuteUrls;
	private ArrayList<String> mediaUnmuteUrls;

	private ArrayList<String> mediaPauseUrls;
	private ArrayList<String> mediaResumeUrls;
	private ArrayList<String> mediaFullscreenUrls;

	private ArrayList<String> mediaExitFullscreenUrls;
	private ArrayList<String> mediaAcceptInvitationUrls;

	private ArrayList<String> mediaProgress25Urls;
	private ArrayList<String> mediaProgress50Urls;
	private ArrayList<String> mediaProgress75Urls;
	
	private int closeSize;
	private int closeDelay;
	
	private boolean appDetectedAutoOpen;
	private int appDetectedTimeWindow;
	private String appDetectedTrackingUrl;
	/**
	 * Marked transient, so it is not written on serialization and reads back as null after a
	 * restore, even if the ad had resource entries before.
	 */
	private transient List<Triple<URL, String, String>> htmlResourceUrls;

	/**
	 * Null when the JSON has no impressionUrls key, which lets callers tell an absent list from an
	 * empty one.
	 */
	private List<String> impressionUrls;

	private static final String KEY_CACHE = "cache";
	private static final String KEY_ALLOW_SKIP = "allowSkip";
	private static final String KEY_AUTO_PLAY = "autoPlay";
	private static final String KEY_KEEP_ASPECT_RATIO = "keepAspectRatio";
	private static final String KEY_VIDEO_START_URLS = "mediaStartUrls";
	private static final String KEY_VIDEO_END_URLS = "mediaEndUrls";
	private static final String KEY_VIDEO_SKIP_URLS = "mediaSkipUrls";
	private static final String KEY_VIDEO_REPLAY_URLS = "mediaReplayUrls";
	private static final String KEY_URL = "mediaUrl";
	private static final String KEY_BACKGROUND_HTML = "backgroundHtml";
	private static final String KEY_STARTING_HTML = "startingHtml";
	private static final String KEY_OVERLAY_HTML = "overlayHtml";
	private static final String KEY_ENDING_HTML = "endingHtml";
	private static final String KEY_INVITATION_HTML = "invitationHtml";
	private static final String KEY_MEDIA_PROGRESS25_URLS = "mediaProgress25Urls";
	private static final String KEY_MEDIA_PROGRESS50_URLS = "mediaProgress50Urls";
	private static final String KEY_MEDIA_PROGRESS75_URLS = "mediaProgress75Urls";
	private static final String KEY_ALLOW_MEDIA_NOTIFIER = "allowMediaNotifier";
	private static final String KEY_MEDIA_NOTIFIER_PERCENT = "mediaNotifierPercent";
	private static final String KEY_MEDIA_EXPIRY = "mediaExpiry";
	private static final String KEY_MEDIA_ID = "mediaId";
	private static final String KEY_MEDIA_MUTE_URLS = "mediaMuteUrls";
	private static final String KEY_MEDIA_UNMUTE_URLS = "mediaUnmuteUrls";
	private static final String KEY_MEDIA_PAUSE_URLS = "mediaPauseUrls";
	private static final String KEY_MEDIA_RESUME_URLS = "mediaResumeUrls";
	private static final String KEY_MEDIA_FULLSCREEN_URLS = "mediaFullscreenUrls";
	private static final String KEY_MEDIA_EXIT_FULLSCREEN_URLS = "mediaExitFullscreenUrls";
	private static final String KEY_MEDIA_ACCEPT_INVITATION_URLS = "mediaAcceptInvitationUrls";

	private static final String KEY_FULL_SCREEN = "fullScreen";
	private static final String KEY_EXPIRY = "expiry";
	private static final String KEY_HTML = "html";
	private static final String KEY_VIDEO = "video";
	private static final String KEY_ORIENTATION = "orientation";
	private static final String KEY_CLOSE_TRACKING_URLS = "closeTrackingUrls";
	private static final String KEY_POSITION_X = "positionX";
	private static final String KEY_POSITION_Y = "positionY";
	private static final String KEY_IMPRESSION_URLS = "impressionUrls";
	private static final String KEY_CLICK_TRACKING_URLS = "clickTrackingUrls";
	private static final String KEY_DISPLAY_ON_COMPLETE = "displayOnComplete";

	private static final String KEY_CLOSE_SIZE = "closeSize";
	private static final String KEY_CLOSE_DELAY = "closeDelay";

	private static final String KEY_APP_DETECTED_OPEN = "appDetectedOpen";
	private static final String KEY_APP_DETECTED_TIME = "appDetectedTime";
	private static final String KEY_APP_DETECTED_TRACKING_URL = "appDetectedTrackingUrl";
	private static final String KEY_HTML_RESOURCE_URLS = "htmlResourceUrls";

	private static final String KEY_MARKETPLACE_APP_ID = "marketplaceAppId";
	private static final String KEY_MASK_ALPHA = "maskAlpha";
	private static final String KEY_RESOURCE_URL = "resourceUrl";
	private static final String KEY_CLICK_OPEN_NATIVE = "clickOpenNative";

	/**
	 * Returns a fully populated ad, or null when the input is null or a required field is missing
	 * or of the wrong JSON type. Required top-level keys are positionX, positionY,
	 * closeTrackingUrls, clickTrackingUrls and fullScreen; everything else falls back to a
	 * default.
	 */
	public static AppAd createWithJsonData(JSONObject jsonData) {
		// A null input is logged and rejected before any field is read.
		if (jsonData == null) {
			AppLog.e(""
					, ATNativeAdOptions.unscramble(""));
			return null;
		}

		// Any failure reading expiry, whether the key is missing or the value is not numeric,
		// keeps the constant default instead of rejecting the ad.
		long expiry = AppConstants.CACHE_EXPIRY;
		try {
			expiry = jsonData.getLong(KEY_EXPIRY);
		} catch (Exception e) {
		}

		String html = "";
		int width = 0;
		int height = 0;
		int orientation = 0;
		int positionX = 0;
		int positionY = 0;
		JSONArray jsonCloseTrackingUrls = null;
		JSONArray jsonClickTrackingUrls = null;
		ArrayList<String> impressionUrls = null;
		// These locals are left unassigned here; Java accepts their use after the try only because
		// its catch block returns.
		int closeSize;
		boolean fullScreen;
		// Default opacity kept when maskAlpha is absent or unparsable.
		float maskAlpha = 0.5f;

		int closeDelay;
		
		boolean displayOnComplete;
		
		String appDetectedTrackingUrl;
		boolean appDetectedAutoOpen;
		int appDetectedTimeWindow;
		List<Triple<URL , String , String>> htmlResourceUrls;
		
		String marketplaceAppId = null;
		boolean clickOpenNative;
		String resourceUrl = null;
		
		try {
			if (jsonData.has(KEY_HTML)) {
				// The value is cast directly, so it must be a JSON string for the cast to succeed.
				html = (String) jsonData.get(KEY_HTML);
			}
			if (jsonData.has("")) {
				height = jsonData.getInt("");
			}
			if (jsonData.has("")) {
				width = jsonData.getInt("");
			}
			// Only the integer 1 means true; a value of 0 or 2 both give false, and an absent key
			// gives false.
			displayOnComplete = jsonData.has(KEY_DISPLAY_ON_COMPLETE)? jsonData.getInt(KEY_DISPLAY_ON_COMPLETE) == 1 : false;
			if (jsonData.has(KEY_ORIENTATION)) {
				orientation = jsonData.getInt(KEY_ORIENTATION);
			}
			// These getInt and getJSONArray calls have no has() guard, so a missing key throws
			// JSONException and the whole method returns null.
			positionX = jsonData.getInt(KEY_POSITION_X);
			positionY = jsonData.getInt(KEY_POSITION_Y);
			jsonCloseTrackingUrls = jsonData
					.getJSONArray(KEY_CLOSE_TRACKING_URLS);
			jsonClickTrackingUrls = jsonData
					.getJSONArray(KEY_CLICK_TRACKING_URLS);
			// fullScreen is required and, like the other flags, only 1 counts as true.
			fullScreen = jsonData.getInt(KEY_FULL_SCREEN) == 1;
			// Only a string value is parsed: "0.8" gives 0.8f, while a JSON number 0.8 fails the
			// String cast and, like unparsable text, leaves the 0.5 default.
			try {
				maskAlpha = Float.parseFloat((String) jsonData
						.get(KEY_MASK_ALPHA));
			} catch (Exception e) {
			}
			
			resourceUrl = jsonData.has(KEY_RESOURCE_URL)? jsonData.getString(KEY_RESOURCE_URL): null;
			clickOpenNative = jsonData.has(KEY_CLICK_OPEN_NATIVE)? jsonData.getInt(KEY_CLICK_OPEN_NATIVE) == 1: false;
			
			// Absent keys give a close delay of 0 and a close size of 30.
			closeDelay = jsonData.has(KEY_CLOSE_DELAY)? jsonData.getInt(KEY_CLOSE_DELAY): 0;
			closeSize = jsonData.has(KEY_CLOSE_SIZE)? jsonData.getInt(KEY_CLOSE_SIZE): 30;
			
			marketplaceAppId = jsonData.has(KEY_MARKETPLACE_APP_ID)? jsonData.getString(KEY_MARKETPLACE_APP_ID): null;

			// Defaults to an empty string rather than null when the key is absent.
			appDetectedTrackingUrl = jsonData.has(KEY_APP_DETECTED_TRACKING_URL)? jsonData.getString(KEY_APP_DETECTED_TRACKING_URL): "";
			appDetectedAutoOpen = jsonData.has(KEY_APP_DETECTED_OPEN)? jsonData.getInt(KEY_APP_DETECTED_OPEN) == 1: false;
			// When the key is absent the window is 30 * 86400 = 2,592,000.
			appDetectedTimeWindow = jsonData.has(KEY_APP_DETECTED_TIME)? jsonData.getInt(KEY_APP_DETECTED_TIME): 30 * 86400;
			
			if (jsonData.has(KEY_HTML_RESOURCE_URLS)) {
				JSONArray jsonHtmlResourceUrls = jsonData.getJSONArray(KEY_HTML_RESOURCE_URLS);
				
				htmlResourceUrls = new ArrayList<Triple<URL, String, String>>();
				
				// Builds a list of (URL, string, string) triples, one per well-formed entry.
				for (int i = 0; i < jsonHtmlResourceUrls.length(); ++i) {
					// This read sits outside the inner try, so an element that is not a JSON
					// object throws to the outer catch and the whole ad is rejected.
					JSONObject urlObject = jsonHtmlResourceUrls.getJSONObject(i);
					
					// Malformed entries are skipped
					try {
						// Each entry's type field picks one of two layouts; an entry matching
						// neither layout is dropped without error.
						if (ATNativeAdCollection.unscramble("").equals(urlObject.getString(ATNativeAdOptions.unscramble("")))) {
							// A malformed URL or a missing field throws here and is swallowed by
							// the inner catch, so only that entry is lost.
							URL url = new URL(urlObject.getString(ATNativeAdCollection.unscramble("")));
							String id = urlObject.getString(ATNativeAdOptions.unscramble(""));
							
							htmlResourceUrls.add(new Triple<URL, String, String>(url, id, urlObject.getString(ATNativeAdCollection.unscramble(""))));
						} else if (ATNativeAdOptions.unscramble("").equals(urlObject.getString(ATNativeAdCollection.unscramble("")))) {
							// Second layout: the triple holds the URL, a file name and a
							// destination file path, in that order.
							URL url = new URL(urlObject.getString(ATNativeAdOptions.unscramble("")));
							String urlFileName = urlObject.getString(ATNativeAdCollection.unscramble(""));
							String urlDestFilePath = urlObject.getString(ATNativeAdOptions.unscramble(""));
							htmlResourceUrls.add(new Triple<URL, String, String>(url, urlFileName, urlDestFilePath));
						}
					} catch (Exception e) {}
				}
			} else {
				// Null rather than empty, so callers must check for null before iterating.
				htmlResourceUrls = null;
			}

			if (jsonData.has(KEY_IMPRESSION_URLS)) {
				// Present arrays are converted with jsonArrayToArrayList; non-string elements it
				// cannot read are dropped.
				impressionUrls = jsonArrayToArrayList(jsonData.getJSONArray(KEY_IMPRESSION_URLS));
			} else {
				impressionUrls = null;
			}
			
		} catch (JSONException e) {
			// Any JSON type or missing-key error from the first pass is logged with the exception
			// and rejects the ad.
			AppLog.e(""
					, ATNativeAdCollection.unscramble("") + e);
			return null;
		}
		// Defaults for every media field; they are used unchanged when the JSON has no video
		// object, so a plain HTML ad still gets cache mode 2, autoplay and kept aspect ratio.
		boolean video = false;
		String videoUrl = null;
		String videoBackgroundHtml = null;
		String videoOverlayHtml = null;
		String videoStartingHtml = null;
		String videoEndingHtml = null;
		String videoInvitationHtml = null;
		boolean keepAspectRatio = true;
		int cache = CACHE_DISPLAY_OR_CACHE;
		int allowSkip = 0;
		boolean autoPlay = true;
		JSONArray jsonVideoStartUrls = null;
		JSONArray jsonVideoEndUrls = null;
		JSONArray jsonVideoSkipUrls = null;
		JSONArray jsonVideoReplayUrls = null;
		JSONArray jsonVideoMuteUrls = null;
		JSONArray jsonVideoUnmuteUrls = null;
		JSONArray jsonVideoPauseUrls = null;
		JSONArray jsonVideoResumeUrls = null;
		JSONArray jsonVideoFullscreenUrls = null;
		JSONArray jsonVideoExitFullscreenUrls = null;
		JSONArray jsonVideoAcceptInvitationUrls = null;
		
		String mediaId = null;
		long mediaExpiry = 0;
		int allowMediaNotifier = 0;
		// Defaults to 100 when the video object omits mediaNotifierPercent.
		int mediaNotifierPercent = 100;
		JSONArray jsonVideoProgress25Urls = null;
		JSONArray jsonVideoProgress50Urls = null;
		JSONArray jsonVideoProgress75Urls = null;

		try {
			// The second pass runs only when a video object exists; a video value that is not a
			// JSON object throws and returns null.
			if (jsonData.has(KEY_VIDEO)) {

				JSONObject jsonVideo = jsonData.getJSONObject(KEY_VIDEO);

				// allowSkip is stored as a raw integer, while autoPlay and keepAspectRatio become
				// true only for 1 and default to true when absent.
				cache = jsonVideo.has(KEY_CACHE) ? jsonVideo.getInt(KEY_CACHE)
						: CACHE_DISPLAY_OR_CACHE;
				allowSkip = jsonVideo.has(KEY_ALLOW_SKIP) ? jsonVideo
						.getInt(KEY_ALLOW_SKIP) : 0;
				autoPlay = jsonVideo.has(KEY_AUTO_PLAY) ? jsonVideo
						.getInt(KEY_AUTO_PLAY) == 1 : true;
				keepAspectRatio = jsonVideo.has(KEY_KEEP_ASPECT_RATIO) ? jsonVideo
						.getInt(KEY_KEEP_ASPECT_RATIO) == 1 : true;

				jsonVideoStartUrls = jsonVideo.has(KEY_VIDEO_START_URLS) ? jsonVideo.getJSONArray(KEY_VIDEO_START_URLS) : null;
				jsonVideoEndUrls = jsonVideo.has(KEY_VIDEO_END_URLS) ? jsonVideo.getJSONArray(KEY_VIDEO_END_URLS) : null;
				jsonVideoSkipUrls = jsonVideo.has(KEY_VIDEO_SKIP_URLS) ? jsonVideo.getJSONArray(KEY_VIDEO_SKIP_URLS) : null;
				jsonVideoReplayUrls = jsonVideo.has(KEY_VIDEO_REPLAY_URLS) ? jsonVideo.getJSONArray(KEY_VIDEO_REPLAY_URLS) : null;
				// mediaUrl is optional here; its presence later decides whether the ad counts as
				// video.
				videoUrl = jsonVideo.has(KEY_URL) ? jsonVideo.getString(KEY_URL) : null;
				videoBackgroundHtml = jsonVideo.has(KEY_BACKGROUND_HTML) ? jsonVideo.getString(KEY_BACKGROUND_HTML) : null;
				videoStartingHtml = jsonVideo.has(KEY_STARTING_HTML) ? jsonVideo.getString(KEY_STARTING_HTML) : null;
				videoOverlayHtml = jsonVideo.has(KEY_OVERLAY_HTML) ? jsonVideo.getString(KEY_OVERLAY_HTML) : null;
				videoEndingHtml = jsonVideo.has(KEY_ENDING_HTML) ? jsonVideo.getString(KEY_ENDING_HTML) : null;
				videoInvitationHtml = jsonVideo.has(KEY_INVITATION_HTML)? jsonVideo.getString(KEY_INVITATION_HTML): null;
				jsonVideoProgress25Urls = jsonVideo.has(KEY_MEDIA_PROGRESS25_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_PROGRESS25_URLS): null;
				jsonVideoProgress50Urls = jsonVideo.has(KEY_MEDIA_PROGRESS50_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_PROGRESS50_URLS): null;
				jsonVideoProgress75Urls = jsonVideo.has(KEY_MEDIA_PROGRESS75_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_PROGRESS75_URLS): null;
				
				// allowMediaNotifier stays an integer with default 0, not a boolean.
				allowMediaNotifier = jsonVideo.has(KEY_ALLOW_MEDIA_NOTIFIER)? jsonVideo.getInt(KEY_ALLOW_MEDIA_NOTIFIER): 0;
				mediaNotifierPercent = jsonVideo.has(KEY_MEDIA_NOTIFIER_PERCENT)? jsonVideo.getInt(KEY_MEDIA_NOTIFIER_PERCENT): 100;
				
				jsonVideoMuteUrls = jsonVideo.has(KEY_MEDIA_MUTE_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_MUTE_URLS): null;
				jsonVideoUnmuteUrls = jsonVideo.has(KEY_MEDIA_UNMUTE_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_UNMUTE_URLS): null;
				jsonVideoPauseUrls = jsonVideo.has(KEY_MEDIA_PAUSE_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_PAUSE_URLS): null;
				jsonVideoResumeUrls = jsonVideo.has(KEY_MEDIA_RESUME_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_RESUME_URLS): null;
				jsonVideoFullscreenUrls = jsonVideo.has(KEY_MEDIA_FULLSCREEN_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_FULLSCREEN_URLS): null;
				jsonVideoExitFullscreenUrls = jsonVideo.has(KEY_MEDIA_EXIT_FULLSCREEN_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_EXIT_FULLSCREEN_URLS): null;
				jsonVideoAcceptInvitationUrls = jsonVideo.has(KEY_MEDIA_ACCEPT_INVITATION_URLS)? jsonVideo.getJSONArray(KEY_MEDIA_ACCEPT_INVITATION_URLS): null;
				
				// An explicit mediaId wins; otherwise the id is the SHA-1 of mediaUrl's bytes in
				// the platform default charset, so the same URL always yields the same id; with
				// neither present the id is null.
				mediaId = jsonVideo.has(KEY_MEDIA_ID) ? jsonVideo.getString(KEY_MEDIA_ID): videoUrl == null ? null : AppEncryption.sha1(videoUrl.getBytes());
				// Read with getInt even though the field is a long, and 0 when absent.
				mediaExpiry = jsonVideo.has(KEY_MEDIA_EXPIRY) ? jsonVideo.getInt(KEY_MEDIA_EXPIRY): 0;

				// Logs the three progress arrays; each prints as null when its key was missing.
				AppLog.d(
						""
						, ATNativeAdOptions.unscramble("") + jsonVideoProgress25Urls
						+ ATNativeAdCollection.unscramble("") + jsonVideoProgress50Urls
						+ ATNativeAdOptions.unscramble("") + jsonVideoProgress75Urls);

				// A video object without mediaUrl still sets the cache and playback fields but
				// leaves video false.
				video = videoUrl != null;
			}
		} catch (JSONException e) {
			AppLog.e(""
					, ATNativeAdCollection.unscramble("") + e);
			return null;
		}

		// Reached only after both passes succeed, so the setters below never see a partially
		// parsed state.
		AppAd ad = new AppAd();
		ad.setWidth(width);
		ad.setHeight(height);
		ad.setFullScreen(fullScreen);
		ad.setPositionX(positionX);
		ad.setPositionY(positionY);
		ad.setMaskAlpha(maskAlpha);

		// jsonArrayToArrayList turns each array, including the null ones, into a non-null list, so
		// every tracking list set below is safe to iterate.
		ad.setCloseTrackingUrls(jsonArrayToArrayList(jsonCloseTrackingUrls));
		ad.setClickTrackingUrls(jsonArrayToArrayList(jsonClickTrackingUrls));
		
		ad.setHtml(html);
		ad.setVideo(video);
		ad.setCache(cache);
		ad.setCacheExpiry(expiry);
		ad.setAllowSkip(allowSkip);
		ad.setAutoPlay(autoPlay);
		ad.setKeepAspectRatio(keepAspectRatio);

		ad.setOrientation(orientation);

		ad.setMediaUrl(videoUrl);
		// Local path and timestamp start empty and zero; the factory does not derive them from the
		// JSON.
		ad.setMediaLocalPath(null);
		ad.setBackgroundHtml(videoBackgroundHtml);
		ad.setStartingHtml(videoStartingHtml);
		ad.setOverlayHtml(videoOverlayHtml);
		ad.setEndingHtml(videoEndingHtml);
		ad.setInvitationHtml(videoInvitationHtml);
		ad.setTimeStamp(0);
		ad.setMediaStartUrls(jsonArrayToArrayList(jsonVideoStartUrls));
		ad.setMediaEndUrls(jsonArrayToArrayList(jsonVideoEndUrls));
		ad.setMediaSkipUrls(jsonArrayToArrayList(jsonVideoSkipUrls));
		ad.setMediaReplayUrls(jsonArrayToArrayList(jsonVideoReplayUrls));
		
		ad.setMediaMuteUrls(jsonArrayToArrayList(jsonVideoMuteUrls));
		ad.setMediaUnmuteUrls(jsonArrayToArrayList(jsonVideoUnmuteUrls));
		ad.setMediaPauseUrls(jsonArrayToArrayList(jsonVideoPauseUrls));
		ad.setMediaResumeUrls(jsonArrayToArrayList(jsonVideoResumeUrls));
		ad.setMediaFullscreenUrls(jsonArrayToArrayList(jsonVideoFullscreenUrls));
		ad.setMediaExitFullscreenUrls(jsonArrayToArrayList(jsonVideoExitFullscreenUrls));
		ad.setMediaAcceptInvitationUrls(jsonArrayToArrayList(jsonVideoAcceptInvitationUrls));
		
		ad.setMediaProgress25Urls(jsonArrayToArrayList(jsonVideoProgress25Urls));
		ad.setMediaProgress50Urls(jsonArrayToArrayList(jsonVideoProgress50Urls));
		ad.setMediaProgress75Urls(jsonArrayToArrayList(jsonVideoProgress75Urls));
		
		ad.setAllowMediaNotifier(allowMediaNotifier);
		ad.setMediaNotifierPercent(mediaNotifierPercent);
		
		ad.setMediaId(mediaId);
		ad.setMediaExpiry(mediaExpiry);

		ad.setDisplayOnComplete(displayOnComplete);
		
		ad.setMarketplaceAppId(marketplaceAppId);
		
		// clickOpenNative in the JSON is stored in the openNative field.
		ad.setOpenNative(clickOpenNative);
		ad.setResourceUrl(resourceUrl);
		ad.setCloseDelay(closeDelay);
		ad.setCloseSize(closeSize);
		
		ad.setAppDetectedAutoOpen(appDetectedAutoOpen);
		ad.setAppDetectedTimeWindow(appDetectedTimeWindow);
		ad.setAppDetectedTrackingUrl(appDetectedTrackingUrl);
		
		// May be null when the JSON had no htmlResourceUrls key.
		ad.setHtmlResourceUrls(htmlResourceUrls);
		ad.setImpressionUrls(impressionUrls);
		// Stamps the running SDK's version at creation time, so a restored instance keeps the
		// version it was built with.
		ad.setSdkVersion(AppConstants.getSdkVersion());

		return ad;
	}

	// XORs characters from the end, alternating between two keys
	public static String unscramble(String value) {
		// Walks i downward, giving position i key b and then position i-1 key a, so the last
		// character always uses b. For a 5-character input, positions 4, 2 and 0 use b and 3 and 1
		// use a. The output has the same length as the input, and a null input throws
		// NullPointerException.
		char[] chars = new char[value.length()];
		int a = 0x43;
		int b = 0x6b;
		for (int i = value.length() - 1; i >= 0; i--) {
			chars[i] = (char) (value.charAt(i) ^ b);
			// The pre-decrement moves to the partner character; when an odd-length input runs out
			// at index 0, the loop ends through the break.
			if (--i >= 0) {
				chars[i] = (char) (value.charAt(i) ^ a);
			} else {
				break;
			}
		}
		return new String(chars);
	}

	/**
	 * Always returns a new list and never null, so callers can iterate the result without a check.
	 */
	public static ArrayList<String> jsonArrayToArrayList(JSONArray jsonArray) {
		ArrayList<String> result = new ArrayList<String>();
		// A null or empty array gives an empty list.
		if (jsonArray == null || jsonArray.length() == 0) {
			return result;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			// Elements that getString rejects are skipped, so the result can be shorter than the
			// input: three elements with one rejected give a list of two.
			try {
				result.add(jsonArray.getString(i));
			} catch (Exception e) {
			}
		}
		return result;
	}

	public int getAllowMediaNotifier() {
		return allowMediaNotifier;
	}

	public int getAllowSkip() {
		return allowSkip;
	}

	public int getAppDetectedTimeWindow() {
		return appDetectedTimeWindow;
	}

	public String getAppDetectedTrackingUrl() {
		return appDetectedTrackingUrl;
	}

	public String getBackgroundHtml() {
		return backgroundHtml;
	}

	/**
	 * Returns the raw integer; it is expected to be one of the CACHE_ constants, but the value
	 * from JSON is not checked against them.
	 */
	public int getCache() {
		return cache;
	}

	public long getCacheExpiry() {
		return cacheExpiry;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller show up in this
	 * ad.
	 */
	public ArrayList<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}

	public int getCloseDelay() {
		return closeDelay;
	}

	public int getCloseSize() {
		return closeSize;
	}

	public ArrayList<String> getCloseTrackingUrls() {
		return closeTrackingUrls;
	}

	public String getEndingHtml() {
		return endingHtml;
	}

	public int getHeight() {
		return height;
	}

	public String getHtml() {
		return html;
	}

	/**
	 * Null when the JSON had no resource list, and also null after deserialization because the
	 * field is transient.
	 */
	public List<Triple<URL, String, String>> getHtmlResourceUrls() {
		return htmlResourceUrls;
	}

	/**
	 * Null means the key was absent; an empty list means it was present but empty.
	 */
	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	public String getInvitationHtml() {
		return invitationHtml;
	}

	public String getMarketplaceAppId() {
		return marketplaceAppId;
	}

	public float getMaskAlpha() {
		return maskAlpha;
	}

	public ArrayList<String> getMediaAcceptInvitationUrls() {
		return mediaAcceptInvitationUrls;
	}

	public ArrayList<String> getMediaEndUrls() {
		return mediaEndUrls;
	}

	public ArrayList<String> getMediaExitFullscreenUrls() {
		return mediaExitFullscreenUrls;
	}

	public long getMediaExpiry() {
		return mediaExpiry;
	}

	public ArrayList<String> getMediaFullscreenUrls() {
		return mediaFullscreenUrls;
	}

	/**
	 * Either the server-given id or the SHA-1 of mediaUrl computed in createWithJsonData; null for
	 * non-video ads.
	 */
	public String getMediaId() {
		return mediaId;
	}

	/**
	 * Null until some caller sets a local path with setMediaLocalPath.
	 */
	public String getMediaLocalPath() {
		return mediaLocalPath;
	}

	public ArrayList<String> getMediaMuteUrls() {
		return mediaMuteUrls;
	}

	/**
	 * Defaults to 100 when the JSON omits the value.
	 */
	public int getMediaNotifierPercent() {
		return mediaNotifierPercent;
	}

	public ArrayList<String> getMediaPauseUrls() {
		return mediaPauseUrls;
	}

	public ArrayList<String> getMediaProgress25Urls() {
		return mediaProgress25Urls;
	}

	public ArrayList<String> getMediaProgress50Urls() {
		return mediaProgress50Urls;
	}

	public ArrayList<String> getMediaProgress75Urls() {
		return mediaProgress75Urls;
	}

	public ArrayList<String> getMediaReplayUrls() {
		return mediaReplayUrls;
	}

	public ArrayList<String> getMediaResumeUrls() {
		return mediaResumeUrls;
	}

	public ArrayList<String> getMediaSkipUrls() {
		return mediaSkipUrls;
	}

	public ArrayList<String> getMediaStartUrls() {
		return mediaStartUrls;
	}

	public ArrayList<String> getMediaUnmuteUrls() {
		return mediaUnmuteUrls;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getOverlayHtml() {
		return overlayHtml;
	}

	public int getPositionX() {
		return positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	/**
	 * The version recorded when the ad was built, not necessarily the version currently running.
	 */
	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getStartingHtml() {
		return startingHtml;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getWidth() {
		return width;
	}

	public boolean isAppDetectedAutoOpen() {
		return appDetectedAutoOpen;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}


	public boolean isDisplayOnComplete() {
		return displayOnComplete;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public boolean isOpenNative() {
		return openNative;
	}

	/**
	 * Reflects whether mediaUrl was present at parse time; later setters do not recompute it.
	 */
	public boolean isVideo() {
		return video;
	}

	public void setAllowMediaNotifier(int allowMediaNotifier) {
		this.allowMediaNotifier = allowMediaNotifier;
	}

	public void setAllowSkip(int allowSkip) {
		this.allowSkip = allowSkip;
	}

	public void setAppDetectedAutoOpen(boolean appDetectedAutoOpen) {
		this.appDetectedAutoOpen = appDetectedAutoOpen;
	}

	public void setAppDetectedTimeWindow(int appDetectedTimeWindow) {
		this.appDetectedTimeWindow = appDetectedTimeWindow;
	}

	public void setAppDetectedTrackingUrl(String appDetectedTrackingUrl) {
		this.appDetectedTrackingUrl = appDetectedTrackingUrl;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setBackgroundHtml(String backgroundHtml) {
		this.backgroundHtml = backgroundHtml;
	}

	/**
	 * Stores any integer without checking it against the CACHE_ constants.
	 */
	public void setCache(int cache) {
		this.cache = cache;
	}

	public void setCacheExpiry(long cacheExpiry) {
		this.cacheExpiry = cacheExpiry;
	}

	/**
	 * Like the other list setters, keeps the given reference, so later changes to that list by the
	 * caller affect this ad.
	 */
	public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls) {
		this.clickTrackingUrls = clickTrackingUrls;
	}

	public void setCloseDelay(int closeDelay) {
		this.closeDelay = closeDelay;
	}

	public void setCloseSize(int closeSize) {
		this.closeSize = closeSize;
	}

	public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls) {
		this.closeTrackingUrls = closeTrackingUrls;
	}

	public void setDisplayOnComplete(boolean displayOnComplete) {
		this.displayOnComplete = displayOnComplete;
	}

	public void setEndingHtml(String endingHtml) {
		this.endingHtml = endingHtml;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Accepts null, which the factory passes when the JSON has no resource list.
	 */
	public void setHtmlResourceUrls(List<Triple<URL, String, String>> htmlResourceUrls) {
		this.htmlResourceUrls = htmlResourceUrls;
	}

	public void setImpressionUrls(List<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}

	public void setInvitationHtml(String invitationHtml) {
		this.invitationHtml = invitationHtml;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public void setMarketplaceAppId(String marketplaceAppId) {
		this.marketplaceAppId = marketplaceAppId;
	}

	public void setMaskAlpha(float maskAlpha) {
		this.maskAlpha = maskAlpha;
	}

	public void setMediaAcceptInvitationUrls(ArrayList<String> mediaAcceptInvitationUrls) {
		this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
	}

	public void setMediaEndUrls(ArrayList<String> mediaEndUrls) {
		this.mediaEndUrls = mediaEndUrls;
	}

	public void setMediaExitFullscreenUrls(ArrayList<String> mediaExitFullscreenUrls) {
		this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
	}

	public void setMediaExpiry(long mediaExpiry) {
		this.mediaExpiry = mediaExpiry;
	}

	public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls) {
		this.mediaFullscreenUrls = mediaFullscreenUrls;
	}

	/**
	 * Setting an id here does not touch mediaUrl, and setMediaUrl does not recompute the id.
	 */
	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public void setMediaLocalPath(String mediaLocalPath) {
		this.mediaLocalPath = mediaLocalPath;
	}

	public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls) {
		this.mediaMuteUrls = mediaMuteUrls;
	}

	public void setMediaNotifierPercent(int mediaNotifierPercent) {
		this.mediaNotifierPercent = mediaNotifierPercent;
	}

	public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls) {
		this.mediaPauseUrls = mediaPauseUrls;
	}

	public void setMediaProgress25Urls(ArrayList<String> mediaProgress25Urls) {
		this.mediaProgress25Urls = mediaProgress25Urls;
	}

	public void setMediaProgress50Urls(ArrayList<String> mediaProgress50Urls) {
		this.mediaProgress50Urls = mediaProgress50Urls;
	}

	public void setMediaProgress75Urls(ArrayList<String> mediaProgress75Urls) {
		this.mediaProgress75Urls = mediaProgress75Urls;
	}

	public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls) {
		this.mediaReplayUrls = mediaReplayUrls;
	}

	public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls) {
		this.mediaResumeUrls = mediaResumeUrls;
	}

	public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls) {
		this.mediaSkipUrls = mediaSkipUrls;
	}

	public void setMediaStartUrls(ArrayList<String> mediaStartUrls) {
		this.mediaStartUrls = mediaStartUrls;
	}

	public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls) {
		this.mediaUnmuteUrls = mediaUnmuteUrls;
	}

	/**
	 * Changing the URL does not update mediaId or the video flag; callers must keep those
	 * consistent themselves.
	 */
	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public void setOpenNative(boolean openNative) {
		this.openNative = openNative;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setOverlayHtml(String overlayHtml) {
		this.overlayHtml = overlayHtml;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setStartingHtml(String startingHtml) {
		this.startingHtml = startingHtml;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Independent of mediaUrl, so this flag can be set true even when no media URL is stored.
	 */
	public void setVideo(boolean video) {
		this.video = video;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Builds a one-line dump of the size, position, tracking and media fields for logging.
	 */
	@Override
	public String toString() {

		// Calls toString on the progress, mute, fullscreen, invitation, pause and resume lists
		// directly, so those fields must be non-null; createWithJsonData guarantees this because
		// jsonArrayToArrayList never returns null, but a bare instance built with the constructor
		// does not.
		String resultString = ATNativeAdOptions.unscramble("") + width +ATNativeAdCollection.unscramble("") + height +ATNativeAdOptions.unscramble("") + positionX
				+ATNativeAdCollection.unscramble("") + positionY +ATNativeAdOptions.unscramble("") + fullScreen +ATNativeAdCollection.unscramble("") + maskAlpha
				+ATNativeAdOptions.unscramble("") + cacheExpiry +ATNativeAdCollection.unscramble("") + closeTrackingUrls +ATNativeAdOptions.unscramble("") + clickTrackingUrls
				+ATNativeAdCollection.unscramble("") + cacheExpiry +ATNativeAdOptions.unscramble("") + timeStamp +ATNativeAdCollection.unscramble("") + html
				+ATNativeAdOptions.unscramble("") + mediaProgress25Urls.toString() +ATNativeAdCollection.unscramble("") + mediaProgress50Urls.toString()
				+ATNativeAdOptions.unscramble("") + mediaProgress75Urls.toString() +ATNativeAdCollection.unscramble("") + mediaMuteUrls.toString() 
				+ATNativeAdOptions.unscramble("") + mediaUnmuteUrls.toString() +ATNativeAdCollection.unscramble("") + mediaFullscreenUrls.toString() 
				+ATNativeAdOptions.unscramble("") + mediaExitFullscreenUrls.toString() +ATNativeAdCollection.unscramble("") + mediaAcceptInvitationUrls.toString() 
				+ATNativeAdOptions.unscramble("") + mediaPauseUrls.toString() +ATNativeAdCollection.unscramble("") + mediaResumeUrls.toString();
		return resultString;
	}

}
