/*
 * Builds native ads from a server JSON response and fires their tracking URLs. loadAds sends the
 * request, and its callback hands the body to parseAds. parseAds first checks an install block
 * that can end the load with an empty list, then logs a UI message, records a session store and
 * reports installs, and finally builds one ATNativeAd per array entry, keeping only ads with a
 * title. Null or empty results are reported as no fill, a null response as a network error and a
 * parse exception as a data error, all through onAdsFailed. Once loaded, an ad fires its
 * impression, click and video-event URLs as AppRequest track tasks.
 */
package com.apptracker.android.nativead;

import android.content.Context;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.listener.AppListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ATNativeAd is a native ad holding its texts, media and tracking urls.
 * ATNativeAd instances are loaded with loadAds().
 */
public class ATNativeAd {

	// Tracking options
	public static int ATNativeAdTrackStart = 0x00;
	/**
	 * These event codes run from ATNativeAdTrackStart at 0x00 to ATNativeAdTrackSkip at 0x0D,
	 * fourteen values in all, and doTrackEvent maps each code to one of the media URL lists.
	 */
	public static int ATNativeAdTrackProgress25 = 0x01;
	public static int ATNativeAdTrackProgress50 = 0x02;
	public static int ATNativeAdTrackProgress75 = 0x03;
	public static int ATNativeAdTrackEnd = 0x04;
	public static int ATNativeAdTrackMute = 0x05;
	public static int ATNativeAdTrackUnmute = 0x06;
	public static int ATNativeAdTrackPause = 0x07;
	public static int ATNativeAdTrackResume = 0x08;
	public static int ATNativeAdTrackReplay = 0x09;
	public static int ATNativeAdTrackFullscreen = 0x0A;
	public static int ATNativeAdTrackExitFullscreen = 0x0B;
	public static int ATNativeAdTrackAcceptInvitation = 0x0C;
	public static int ATNativeAdTrackSkip = 0x0D;

	// keys for the parsed data from the server
	static final String clickTrackingUrlsKey = "clickTrackingUrls";
	static final String impressionUrlsKey = "impressionUrls";
	static final String clickUrlKey = "clickUrl";
	static final String marketplaceAppIdKey = "marketplaceAppId";

	static final String textCallToActionKey = "textCallToAction";
	static final String textDescriptionKey = "textDescription";
	static final String textTitleKey = "textTitle";

	static final String mediaTypeKey = "mediaType";
	static final String mediaUrlKey = "mediaUrl";
	static final String iconUrlKey = "iconUrl";
	static final String videoKey = "video";
	static final String imageUrlLandscapeKey = "imageUrlLandscape";
	static final String imageUrlPortraitKey = "imageUrlPortrait";
	static final String durationKey = "duration";

	static final String mediaStartUrlsKey = "mediaStartUrls";
	static final String mediaProgress25UrlsKey = "mediaProgress25Urls";
	static final String mediaProgress50UrlsKey = "mediaProgress50Urls";
	static final String mediaProgress75UrlsKey = "mediaProgress75Urls";
	static final String mediaEndUrlsKey = "mediaEndUrls";
	static final String mediaMuteUrlsKey = "mediaMuteUrls";
	static final String mediaUnmuteUrlsKey = "mediaUnmuteUrls";
	static final String mediaPauseUrlsKey = "mediaPauseUrls";
	static final String mediaResumeUrlsKey = "mediaResumeUrls";
	static final String mediaReplayUrlsKey = "mediaReplayUrls";
	static final String mediaFullscreenUrlsKey = "mediaFullscreenUrls";
	static final String mediaExitFullscreenUrlsKey = "mediaExitFullscreenUrls";
	static final String mediaAcceptInvitationUrlsKey = "mediaAcceptInvitationUrls";
	static final String mediaSkipUrlsKey = "mediaSkipUrls";

	/**
	 * Set by the first doImpression call that finds impression URLs, so those URLs fire at most
	 * once per instance.
	 */
	boolean impressionDone = false;

	/**
	 * title.<br/>
	 */
	String title;
	/**
	 * description.<br/>
	 */
	String description;
	/**
	 * call to action.<br/>
	 */
	String callToAction;

	/**
	 * media type.<br/>
	 */
	String mediaType;
	/**
	 * video duration.<br/>
	 */
	int duration;
	/**
	 * image url landscape.<br/>
	 */
	String imageUrlLandscape;
	/**
	 * image url portrait.<br/>
	 */
	String imageUrlPortrait;
	/**
	 * media start Urls.<br/>
	 */
	List<String> mediaStartUrls;
	/**
	 * media progress 25 Urls.<br/>
	 */
	List<String> mediaProgress25Urls;
	/**
	 * media progress 50 Urls.<br/>
	 */
	List<String> mediaProgress50Urls;
	/**
	 * media progress 75 Urls.<br/>
	 */
	List<String> mediaProgress75Urls;
	/**
	 * media end Urls.<br/>
	 */
	List<String> mediaEndUrls;
	/**
	 * media mute Urls.<br/>
	 */
	List<String> mediaMuteUrls;
	/**
	 * media unmute Urls.<br/>
	 */
	List<String> mediaUnmuteUrls;
	/**
	 * media pause Urls.<br/>
	 */
	List<String> mediaPauseUrls;
	/**
	 * media resume Urls.<br/>
	 */
	List<String> mediaResumeUrls;
	/**
	 * media replay Urls.<br/>
	 */
	List<String> mediaReplayUrls;
	/**
	 * media fullscreen Urls.<br/>
	 */
	List<String> mediaFullscreenUrls;
	/**
	 * media exit fullscreen Urls.<br/>
	 */
	List<String> mediaExitFullscreenUrls;
	/**
	 * media accept invitation Urls.<br/>
	 */
	List<String> mediaAcceptInvitationUrls;
	/**
	 * media skip Urls.<br/>
	 */
	List<String> mediaSkipUrls;

	/**
	 * mediaUrl that is returned by the server.<br/>
	 */
	String mediaUrl;
	/**
	 * iconUrl is the icon url.<br/>
	 */
	String iconUrl;
	/**
	 * marketplace app id.<br/>
	 */
	String marketplaceAppId;
	/**
	 * clickUrl is the URL opened when the ad is clicked.<br/>
	 */
	String clickUrl;

	/**
	 * impression url.<br/>
	 */
	List<String> impressionUrls;
	/**
	 * click tracking urls.<br/>
	 */
	List<String> clickTrackingUrls;

	/**
	 * Parse an ATNativeAd from a Json Object.<br/>
	 * 
	 * @param json
	 *           The json object including the ad data.<br/>
	 */
	public ATNativeAd(JSONObject json) {
		// Each field is set only when its key is present, so an absent key leaves the field null,
		// or 0 for duration.
		try {

			if (json.has(textTitleKey)) this.title = json.getString(textTitleKey);
			if (json.has(textDescriptionKey)) this.description = json.getString(textDescriptionKey);
			if (json.has(textCallToActionKey)) this.callToAction = json.getString(textCallToActionKey);

			if (json.has(mediaTypeKey)) {
				this.mediaType = json.getString(mediaTypeKey);
				// The comparison is case-sensitive. Any other media type, or a missing video
				// object, leaves duration at 0 and the image URLs and media event lists null.
				if ("Video".equals(mediaType)) {
					if (json.has(videoKey)) {
						JSONObject videoObj = json.getJSONObject(videoKey);
						if (videoObj.has(durationKey)) this.duration = videoObj.getInt(durationKey);
						if (videoObj.has(imageUrlLandscapeKey)) this.imageUrlLandscape = videoObj.getString(imageUrlLandscapeKey);
						if (videoObj.has(imageUrlPortraitKey)) this.imageUrlPortrait = videoObj.getString(imageUrlPortraitKey);
						if (videoObj.has(mediaStartUrlsKey)) this.mediaStartUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaStartUrlsKey));
						if (videoObj.has(mediaProgress25UrlsKey)) this.mediaProgress25Urls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaProgress25UrlsKey));
						if (videoObj.has(mediaProgress50UrlsKey)) this.mediaProgress50Urls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaProgress50UrlsKey));
						if (videoObj.has(mediaProgress75UrlsKey)) this.mediaProgress75Urls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaProgress75UrlsKey));
						if (videoObj.has(mediaEndUrlsKey)) this.mediaEndUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaEndUrlsKey));
						if (videoObj.has(mediaMuteUrlsKey)) this.mediaMuteUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaMuteUrlsKey));
						if (videoObj.has(mediaUnmuteUrlsKey)) this.mediaUnmuteUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaUnmuteUrlsKey));
						if (videoObj.has(mediaPauseUrlsKey)) this.mediaPauseUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaPauseUrlsKey));
						if (videoObj.has(mediaResumeUrlsKey)) this.mediaResumeUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaResumeUrlsKey));
						if (videoObj.has(mediaReplayUrlsKey)) this.mediaReplayUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaReplayUrlsKey));
						if (videoObj.has(mediaFullscreenUrlsKey)) this.mediaFullscreenUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaFullscreenUrlsKey));
						if (videoObj.has(mediaExitFullscreenUrlsKey)) this.mediaExitFullscreenUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaExitFullscreenUrlsKey));
						if (videoObj.has(mediaAcceptInvitationUrlsKey)) this.mediaAcceptInvitationUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaAcceptInvitationUrlsKey));
						if (videoObj.has(mediaSkipUrlsKey)) this.mediaSkipUrls = AppAd.jsonArrayToArrayList(videoObj.getJSONArray(mediaSkipUrlsKey));
					}
				}
			}

			if (json.has(mediaUrlKey)) this.mediaUrl = json.getString(mediaUrlKey);
			if (json.has(iconUrlKey)) this.iconUrl = json.getString(iconUrlKey);

			if (json.has(marketplaceAppIdKey)) this.marketplaceAppId = json.getString(marketplaceAppIdKey);
			if (json.has(clickUrlKey)) this.clickUrl = json.getString(clickUrlKey);

			// Impression and click tracker lists stay null when their keys are missing; trackUrls
			// and doImpression treat null as nothing to fire.
			if (json.has(impressionUrlsKey)) this.impressionUrls = AppAd.jsonArrayToArrayList(json.getJSONArray(impressionUrlsKey));
			if (json.has(clickTrackingUrlsKey)) this.clickTrackingUrls = AppAd.jsonArrayToArrayList(json.getJSONArray(clickTrackingUrlsKey));
		} catch (JSONException e) {
			AppLog.e("", AppEncryption.decodeString("") + e);
			// A parse error clears the title, and parseAds drops any ad whose title is null.
			// Fields read before the error keep their values.
			this.title = null;
		}
	}

	/**
	 * Returns an empty list when the advertised app is already present, null when the ad array
	 * cannot be read, and otherwise the ads that kept a title. loadAds reports both null and empty
	 * as no fill.
	 */
	private static List<ATNativeAd> parseAds(Context context, JSONObject json) {
		AppLog.i("", AppEncryption.decodeString(""));
		if (json.has(BuildConfig.decodeString(""))) {
			// Only the first entry of the install array is checked. If its deeplink can be opened
			// or its package is installed, the install is tracked and no ads are returned. Any
			// exception here is ignored and parsing goes on.
			try {
				JSONObject installData = json.getJSONArray(AppEncryption.decodeString("")).getJSONObject(0);
				String deeplink = installData.getString(BuildConfig.decodeString(""));
				AppLog.i("", AppEncryption.decodeString("") + deeplink);
				String appDetectedTrackingUrl = installData.getString(BuildConfig.decodeString(""));
				String marketplaceAppId = installData.getString(marketplaceAppIdKey);
				if (AppModuleLoader.canOpenDeeplink(context, deeplink) || AppDeviceParamaters.isPackageInstalled(context, marketplaceAppId)) {
					AppModuleLoader.trackAppInstall(appDetectedTrackingUrl);
					return new ArrayList<ATNativeAd>();
				}
			} catch (Exception e) {
			}
		}
		// These calls run for every response that gets past the install check, even when the ad
		// array later turns out to be missing.
		logUiMessage(context, json);
		handleSessionAndInstalls(context, json);

		try {
			List<ATNativeAd> ads = new ArrayList<ATNativeAd>();
			JSONArray jsonArray = json.getJSONArray(AppEncryption.decodeString(""));
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				ATNativeAd ad = new ATNativeAd(jsonObject);
				AppLog.d("", BuildConfig.decodeString("") + ad.toString());
				// An entry without a title, or one whose parsing failed, is skipped. For example,
				// three entries with one lacking a title give a list of two.
				if (ad != null && ad.title != null) ads.add(ad);
			}
			return ads;

		} catch (JSONException e) {
			// A missing or malformed ad array returns null, which loadAds reports as no fill.
			AppLog.e("", AppEncryption.decodeString(""));
			return null;
		}

	}

	/**
	 * Shows the server message through AppLog.ui; a missing object or field is swallowed without a
	 * log.
	 */
	private static void logUiMessage(Context context, JSONObject json) {
		if (json.has(BuildConfig.decodeString(""))) {
			try {
				JSONObject uiMessage = json.getJSONObject(AppEncryption.decodeString(""));
				String infoUserMessage = uiMessage.getString(BuildConfig.decodeString(""));
				if (infoUserMessage != null) {
					AppLog.ui(infoUserMessage);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null collection fires nothing. Each URL, duplicates included, gets its own track task.
	 */
	private void trackUrls(Collection<String> urls) {
		if (urls != null) {
			for (String url : urls) {
				AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
			}
		}
	}

	/**
	 * The two blocks are independent, so a failure in the session store block does not stop the
	 * install checks.
	 */
	private static void handleSessionAndInstalls(Context context, JSONObject json) {
		if (json.has(BuildConfig.decodeString(""))) {
			try {
				JSONObject sessionStoreLink = json.getJSONObject(AppEncryption.decodeString(""));
				String trackSessionStoreUrl = sessionStoreLink.getString(BuildConfig.decodeString(""));
				if (trackSessionStoreUrl != null) {
					// The session URL is handed to AppTracker.setSessionStore; any error while
					// reading it is logged and ignored.
					AppTracker.setSessionStore(trackSessionStoreUrl);
				}
			} catch (Exception e) {
				AppLog.e("", AppEncryption.decodeString("") + e);
			}
		}

		if (json.has(BuildConfig.decodeString(""))) {
			try {
				JSONArray trackInstallsArray = json.getJSONArray(AppEncryption.decodeString(""));
				// Entries are checked in order. An exception in one entry ends the loop, so
				// installs already reported stay reported and later entries are skipped.
				for (int i = 0; i < trackInstallsArray.length(); i++) {
					JSONObject trackObj = trackInstallsArray.getJSONObject(i);
					String deeplink = trackObj.getString(BuildConfig.decodeString(""));
					String trackInstallUrl = trackObj.getString(AppEncryption.decodeString(""));
					String marketplaceAppId = trackObj.getString(marketplaceAppIdKey);
					// Unlike the check in parseAds, a match here only reports the install and does
					// not stop the ads from loading.
					if (AppDeviceParamaters.isPackageInstalled(context, marketplaceAppId) || AppModuleLoader.canOpenDeeplink(context, deeplink)) {
						AppModuleLoader.trackAppInstall(trackInstallUrl);
					}
				}
			} catch (Exception e) {
				AppLog.e("", BuildConfig.decodeString("") + e);
			}
		}
	}

	/**
	 * Load native ads.<br/>
	 * 
	 * @param context
	 *           The Android Context.<br/>
	 * @param nativeListener
	 *           The Native Callback Listener.<br/>
	 * @param adOptions
	 *           Options for the native ad.<br/>
	 */
	public static void loadAds(final Context context, final ATNativeListener nativeListener, ATNativeAdOptions adOptions) {
		AppLog.ui(BuildConfig.decodeString(""));
		// Results reach nativeListener only through onServerSync below, via onAdsLoaded or
		// onAdsFailed.
		AppRequest.requestNative(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), adOptions, new AppListener() {

			@Override
			public void onServerSync(ArrayList<String> response) {
				// A null response is reported as a network error; otherwise only the first element
				// is read as the body.
				if (response != null) {
					String body = response.get(0);
					// An empty body is reported as no fill rather than as a data error.
					if (body.length() > 0) {
						try {
							JSONObject json = new JSONObject(body);

							List<ATNativeAd> ads = ATNativeAd.parseAds(context, json);
							// Both null (the ad array could not be read) and an empty list (the
							// app is already present, or no ad kept a title) are reported as no
							// fill.
							if (ads == null) onAdsFailed(nativeListener, AppConstants.MODULE_ERROR_NO_FILL);
							else if (ads.size() == 0) {
								onAdsFailed(nativeListener, AppConstants.MODULE_ERROR_NO_FILL);
							} else {
								ATNativeAdCollection collection = new ATNativeAdCollection();
								collection.setAds(ads);
								onAdsLoaded(nativeListener, collection);
							}
						} catch (Exception ex) {
							// Any exception, including invalid JSON in the body, is reported as a
							// data error.
							AppLog.e("", AppJSInterface.decodeString("") + ex.getMessage());
							AppLog.printStackTrace("", ex);
							onAdsFailed(nativeListener, AppConstants.MODULE_ERROR_DATA);
						}
					} else {
						AppLog.e("", AppAd.unscramble(""));
						onAdsFailed(nativeListener, AppConstants.MODULE_ERROR_NO_FILL);
					}
				} else {
					AppLog.e("", AppJSInterface.decodeString(""));
					AppLog.ue(AppAd.unscramble(""));
					onAdsFailed(nativeListener, AppConstants.MODULE_ERROR_NETWORK);
				}
			}
		});
	}

	/**
	 * These helpers log first and then call the listener only when it is non-null, so a missing
	 * listener is tolerated.
	 */
	public static void onAdClicked(ATNativeListener nativeListener, ATNativeAd ad) {
		AppLog.ui(BuildConfig.decodeString(""));
		if (nativeListener != null) {
			nativeListener.onAdClicked(ad);
		}
	}

	public static void onAdsFailed(ATNativeListener nativeListener, String err) {
		AppLog.ui(AppEncryption.decodeString("") + err);
		if (nativeListener != null) {
			nativeListener.onAdsFailed(err);
		}
	}

	public static void onAdsLoaded(ATNativeListener nativeListener, ATNativeAdCollection collection) {
		AppLog.ui(AppEncryption.decodeString(""));
		if (nativeListener != null) {
			nativeListener.onAdsLoaded(collection);
		}
	}

	/**
	 * Click trackers fire first, then clickUrl opens in the given context. The listener notified
	 * is the one AppTracker holds, not the one passed to loadAds. Every call repeats all three
	 * steps.
	 */
	public void doClick(Context context) {
		trackUrls(clickTrackingUrls);

		AppModuleLoader.openExternalURL(context, clickUrl);

		onAdClicked(AppTracker.getNativeListener(), this);
	}

	public void doImpression() {
		// The flag is set before the requests, so later calls do nothing. With a null list nothing
		// fires and the flag stays false.
		if (impressionUrls != null && !impressionDone) {
			impressionDone = true;
			for (String url : impressionUrls) {
				AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
			}
		}
	}

	/**
	 * Picks the list for the event code; for example, ATNativeAdTrackProgress50 (0x02) fires
	 * mediaProgress50Urls. An unmatched code, or a list that parsing left null, fires nothing.
	 */
	public void doTrackEvent(int event) {
		if (event == ATNativeAdTrackStart) {
			trackUrls(mediaStartUrls);
		} else if (event == ATNativeAdTrackProgress25) {
			trackUrls(this.mediaProgress25Urls);
		} else if (event == ATNativeAdTrackProgress50) {
			trackUrls(mediaProgress50Urls);
		} else if (event == ATNativeAdTrackProgress75) {
			trackUrls(mediaProgress75Urls);
		} else if (event == ATNativeAdTrackEnd) {
			trackUrls(mediaEndUrls);
		} else if (event == ATNativeAdTrackMute) {
			trackUrls(mediaMuteUrls);
		} else if (event == ATNativeAdTrackUnmute) {
			trackUrls(mediaUnmuteUrls);
		} else if (event == ATNativeAdTrackPause) {
			trackUrls(mediaPauseUrls);
		} else if (event == ATNativeAdTrackResume) {
			trackUrls(mediaResumeUrls);
		} else if (event == ATNativeAdTrackReplay) {
			trackUrls(mediaReplayUrls);
		} else if (event == ATNativeAdTrackFullscreen) {
			trackUrls(mediaFullscreenUrls);
		} else if (event == ATNativeAdTrackExitFullscreen) {
			trackUrls(mediaExitFullscreenUrls);
		} else if (event == ATNativeAdTrackAcceptInvitation) {
			trackUrls(mediaAcceptInvitationUrls);
		} else if (event == ATNativeAdTrackSkip) {
			trackUrls(this.mediaSkipUrls);
		}
	}

	public String getCallToAction() {
		return callToAction;
	}

	/**
	 * Get the array of all the click tracking urls.<br/>
	 * 
	 * @return all the click tracking urls.<br/>
	 */
	public List<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Stays 0 unless the ad is a Video whose video object carries a duration.
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * Return the url of the icon of the ad.<br/>
	 * 
	 * @return the url of the icon of the ad.<br/>
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Return the url of the landscape image of the ad.<br/>
	 * 
	 * @return the url of the landscape image of the ad.<br/>
	 */
	public String getImageUrlLandscape() {
		return imageUrlLandscape;
	}

	/**
	 * Stays null unless the media type is Video and the video object carries a portrait image URL.
	 */
	public String getImageUrlPortrait() {
		return imageUrlPortrait;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	/**
	 * Return the title of the ad.<br/>
	 * 
	 * @return the title of the ad.<br/>
	 */
	public String getTitle() {
		return title;
	}

}
