package com.apptracker.android.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.util.ArrayList;

public class AppModuleController extends AppModuleControllerBase {

	private static boolean adDestroyed = false;
	private static boolean adLoaded = false;
	private static boolean onAdLoaded = false;
	static final int MODULE_REQUEST_CODE = 10001;
	private boolean activityStarted;
	private static int adHeight;
	private static int adWidth;
	private static ArrayList<String> clickTrackingUrls;
	private static ArrayList<String> closeTrackingUrls;
	private static boolean fullScreen = true;
	private static String html = "";
	private RelativeLayout layout;
	private AppModuleLoaderListener loaderListener;
	private View maskView = null;
	private static float maskAlpha = 1 / 2f;
	private static int orientation;
	private static int positionX;
	private static int positionY;
	private static int screenHeight;
	private static int screenWidth;
	private static AppWebView webView;
	private static ViewGroup webViewParent;

	/**
	 * Constructor.
	 */
	public AppModuleController(Context context, AppModuleLoaderListener listener) {
		// Save the loader listener.
		loaderListener = listener;
	}

	/**
	 * Stops loading the ad, resets its state and tears down its views.
	 */
	private void releaseAd() {

		// Stop the loading of the ad.
		try {

			// Reset the pending URL to empty so it doesn't load once the page
			// has finished.
			webView.setLoadingURL(null);

			// Stop any other loading of the web view.
			webView.stopLoading();
		} catch (Exception e) {
		}

		AppLog.i("", BuildConfig.decodeString(""));
		adDestroyed = true;
		adLoaded = false;
		onAdLoaded = false;

		// Tear down the view.
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (webView != null)
						teardownLayout(webView);
				}
			});
		} catch (Exception ex) {
			AppLog.e("", AppFileEncryption.xorDecode("") + ex.getMessage());
		}
	}

	private void removeMaskView() {

		// Remove the mask view when a full screen ad is closed.
		AppLog.d("", BuildConfig.decodeString(""));

		// Remove the mask view.
		try {
			layout.removeView(maskView);
			maskView = null;
		} catch (Exception e) {
			AppLog.e("", AppFileEncryption.xorDecode("") + e.getMessage());
		}
	}

	/**
	 * Lays out the mask, the web view and the close button on the activity.
	 */
	private void buildLayout() {

		// Debugging.
		AppLog.d("", BuildConfig.decodeString(""));

		// If the layout hasn't been created yet, create it.
		if (layout == null) {
			AppLog.d("", AppFileEncryption.xorDecode(""));
			layout = new RelativeLayout(activity);
		}

		// Debugging.
		AppLog.d("", BuildConfig.decodeString("") + screenWidth
				+ AppFileEncryption.xorDecode("") + screenHeight);

		// Build the gray mask background.
		try {
			if (fullScreen) {

				// Debugging.
				AppLog.d("",
						BuildConfig.decodeString(""));

				// Create the mask view.
				maskView = new View(activity);
				maskView.setMinimumHeight(LayoutParams.FILL_PARENT);
				maskView.setMinimumWidth(LayoutParams.FILL_PARENT);
				maskView.setBackgroundColor(Color.BLACK);
				final int mask = (int) (255 * maskAlpha);
				maskView.getBackground().setAlpha(mask);
				maskView.setVisibility(View.INVISIBLE);

				// Disable all clicks.
				maskView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				// Layout the mask.
				ViewGroup.MarginLayoutParams mainLayoutParams = new ViewGroup.MarginLayoutParams(
						screenWidth, screenHeight);
				mainLayoutParams.setMargins(0, 0, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						mainLayoutParams);
				layout.addView(maskView, layoutParams);

				// Debugging.
				AppLog.d("", AppFileEncryption.xorDecode(""));
			}
		} catch (Exception ex) {
			AppLog.e("",
					ex.getMessage());

		}

		// Add the web view if there is one.
		if (webView != null) {

			// Debugging.
			AppLog.d("", BuildConfig.decodeString(""));

			// Get the parent.
			webViewParent = (ViewGroup) webView.getParent();

			// Detach the web view from its parent, if any.
			if (webViewParent == null) {
				AppLog.d("", AppFileEncryption.xorDecode(""));
			} else {
				webViewParent.removeView(webView);
			}

			// Lay it out.
			ViewGroup.MarginLayoutParams mainLayoutParams = new ViewGroup.MarginLayoutParams(
					adWidth, adHeight);
			mainLayoutParams.setMargins(positionX, positionY, 0, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					mainLayoutParams);
			layout.addView(webView, layoutParams);

			// Debugging.
			AppLog.d("", BuildConfig.decodeString(""));

			// Set the web view background.
			webView.setBackgroundColor(Color.TRANSPARENT);

			// Focus on the web view so we can interact on the first click.
			webView.requestFocus();
		}

		addCloseButton();

		// Adjust the layout to the current orientation.
		updateLayout(activity.getResources().getConfiguration().orientation);

		// Lay it out on the activity.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		try {
			activity.addContentView(layout, params);
		} catch (Exception e) {

			AppLog.d("", AppFileEncryption.xorDecode(""));
			try
			{
				((ViewGroup) layout.getParent()).removeView(layout);

			}catch(Exception ex)
			{
				AppLog.printStackTrace("", ex);
				AppLog.e("", BuildConfig.decodeString("") + ex.getMessage());
			}
			activity.addContentView(layout, params);
		}
		// Debugging.
		AppLog.d("", AppFileEncryption.xorDecode(""));
	}

	private void teardownLayout(View view) {

		// Hide the web view and remove it from the layout.
		view.setVisibility(View.GONE);
		layout.removeView(webView);

		// Release this web view for garbage collection.
		webView.destroy();
		webView = null;

		// Tear down the mask view if it was used.
		removeMaskView();

		// Detach the layout from the parent.
		try {
			((ViewGroup) layout.getParent()).removeView(layout);
		} catch (Exception e) {
			AppLog.e("", BuildConfig.decodeString("") + e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	private void loadHtmlContent(String res) {

		// Build the base URL from the module's cache folder.
		String baseStr = AppFileEncryption.xorDecode("")
				+ AppModuleCache.getCacheRoot() + BuildConfig.decodeString("")
				+ moduleId + AppFileEncryption.xorDecode("");
		if (res == null) {
			AppLog.d("", BuildConfig.decodeString(""));
			return;
		} else {
			loaderListener.onModuleDisplayed(true);

			AppLog.d("", AppFileEncryption.xorDecode("") + res);
			webView.setLoadingURL(null);
			webView.loadDataWithBaseURL(baseStr, res,
					BuildConfig.decodeString(""),
					AppFileEncryption.xorDecode(""), null);
			buildLayout();
		}
	}

	private void addCloseButton() {
		int width = ad.getCloseSize();

		int height = ad.getCloseSize();

		final ViewGroup.MarginLayoutParams mainLayoutParams = new ViewGroup.MarginLayoutParams(
				width, height);
		mainLayoutParams.setMargins(0, height * 10 / 100, width * 10 / 100, 0);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				mainLayoutParams);

		// Align the close button with the top right corner of the web view.
		webView.setId(88888888);
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, webView.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());

		final ImageButton closeButton = new ImageButton(activity);
		closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClick(webView);
			}
		});

		Bitmap bitmap = BitmapFactory.decodeFile(AppModuleCache
				.getResourceFolder()
				+ BuildConfig.decodeString("")
				+ AppModuleCache.CLOSE_IMAGE);

		closeButton.setImageBitmap(bitmap);
		if (ad.getCloseDelay() == 0) {
			cacheEnabled = true;

			layout.addView(closeButton, layoutParams);
		} else {

			// Show a spinning loader until the close delay has passed.
			Drawable d = Drawable.createFromPath(AppModuleCache
					.getResourceFolder()
					+ AppFileEncryption.xorDecode("")
					+ AppModuleCache.LOAD_IMAGE);

			final ImageView v = new ImageView(activity);
			v.setScaleType(ImageView.ScaleType.FIT_CENTER);
			v.setPadding(0, 0, 0, 0);

			v.setBackgroundDrawable(d);

			RotateAnimation rotation = new RotateAnimation(
					0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotation.setDuration(2000);
			rotation.setInterpolator(new LinearInterpolator());
			rotation.setRepeatCount(Animation.INFINITE);
			rotation.setRepeatMode(Animation.RESTART);
			v.startAnimation(rotation);

			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			layout.addView(v, layoutParams);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					v.clearAnimation();
					layout.removeView(v);
					layout.addView(closeButton, layoutParams);
					cacheEnabled = true;
				}
			}, ad.getCloseDelay() * 1000);
		}

	}

	@Override
	public void controlMedia(WebView webView, String command) {
	}

	@Override
	public boolean deleteModuleLocalCache() {
		try {
			AppLog.v("",
					BuildConfig.decodeString("")
							+ moduleId);

			File cacheFile = AppModuleCache.getFileName(moduleId, ad, "");
			AppLog.v("", AppFileEncryption.xorDecode("")
					+ cacheFile.getAbsolutePath());
			return AppModuleCache.deleteAdFile(cacheFile);
		} catch (Exception e) {
			AppLog.printStackTrace("", e);
			return false;
		}
	}

	/**
	 * Called to destroy the ad when it is no longer needed.
	 */
	@Override
	public void destroyAd(WebView webView) {

		// Destroy the ad.
		AppLog.i("", BuildConfig.decodeString(""));
		adDestroyed = true;
		releaseAd();

		deleteModuleLocalCache();

		loaderListener.onModuleDisplayed(false);

		if (activityStarted && activity != null) {
			activity.callFinish();
		}

		// If this module is still marked as loaded, then it has not fired an
		// onClose yet.
		if (loaded) {
			onClosed(moduleListener, moduleId);
		}

	}

	@Override
	public void destroyModule() {
		if (!silentClose) {
			silentClose = true;

			onCloseClick(webView);
		}
	}

	public boolean displayModuleInCurrentActivity(Activity activity) {

		// Debugging.
		AppLog.d("",
				BuildConfig.decodeString(""));
		if (activity != null)
			this.activity = (AppModuleActivity) activity;

		handler = new Handler();
		webView = new AppWebView(this.activity, this);
		webView.setOpenNative(ad.isOpenNative());
		AppLog.d("", AppFileEncryption.xorDecode(""));

		// Get the current display metrics.
		DisplayMetrics metrics = this.activity.getApplicationContext()
				.getResources().getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		adHeight = ad.getHeight();
		adWidth = ad.getWidth();
		orientation = ad.getOrientation();
		positionX = ad.getPositionX();
		positionY = ad.getPositionY();
		closeTrackingUrls = ad.getCloseTrackingUrls();
		clickTrackingUrls = ad.getClickTrackingUrls();
		fullScreen = ad.isFullScreen();
		maskAlpha = ad.getMaskAlpha();

		html = ad.getHtml();

		loadHtmlContent(html);

		return true;
	}

	boolean cacheAd(String moduleId, AppAd ad) {

		File cacheFile = AppModuleCache.getFileName(moduleId, ad, "");
		return AppModuleCache.saveEncryptedAd(cacheFile, ad);
	}

	public boolean getAdDestroyed() {
		return adDestroyed;

	}

	public boolean getAdLoaded() {
		return adLoaded;
	}

	public boolean getOnAdLoaded() {
		return onAdLoaded;
	}

	@Override
	public void hideElements(WebView webView) {
		try {
			AppModuleController.webView.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		} catch (Exception e) {
			// Can not run.
		}

	}

	@Override
	public boolean isDisplayOnComplete() {
		return ad.isDisplayOnComplete();
	}

	@Override
	public boolean isModuleLoaded() {
		return loaded;
	}

	/** Starts the module activity for the given ad. */
	@Override
	public void loadingModule(Context context,
			final String moduleId, AppAd ad) {

		// Reset the state.
		failed = false;
		loaded = false;
		closed = false;

		if (silentClose)
			AppLog.d("",
					BuildConfig.decodeString(""));

		// Save the ad.
		this.ad = ad;

		// The activity has not been started yet.
		activityStarted = false;

		// Set the module ID.
		AppModuleController.moduleId = moduleId;

		// Start the module activity.
		try {
			AppModuleActivity.startActivity(context, this, ad);
			activityStarted = true;
		} catch (ActivityNotFoundException e) {
			AppLog.ue(AppFileEncryption.xorDecode(""));
		}
	}

	@Override
	public void onAppModuleLoaded(WebView webView) {

		loaded = true;

		adLoaded = true;

		loaderListener.onModuleCompleted("", moduleToCacheRequest, false);

		if (ad.getImpressionUrls() != null && ad.getImpressionUrls().size() > 0) {

			for (String impressionUrl : ad.getImpressionUrls()) {
				trackUrl(impressionUrl);
			}
		}
		// Notify the module listener.
		onLoaded(moduleListener, moduleId);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCloseClick(WebView webView) {

		AppLog.d("", BuildConfig.decodeString(""));

		ArrayList<String> closeTrackingUrls = ad.getCloseTrackingUrls();

		AppLog.d("",
				AppFileEncryption.xorDecode("") + closeTrackingUrls);

		if (closeTrackingUrls != null && closeTrackingUrls.size() > 0) {
			for (int i = 0; i < closeTrackingUrls.size(); i++) {
				try {
					AppLog.d(
							"",
							BuildConfig.decodeString("")
									+ closeTrackingUrls.get(i));
					trackUrl(closeTrackingUrls.get(i));
				} catch (Exception e) {
				}
			}
		}
		destroyAd(AppModuleController.webView);
	}

	public void onDestroy() {
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onLinkClick(WebView webView, String link) {

		// onClicked is set only if user clicks on the ad itself.
		AppLog.d("", AppFileEncryption.xorDecode("") + link);
		if (webView == AppModuleController.webView) {
			onClicked(moduleListener, moduleId, link);

			startTrackerService();
		}

		AppLog.d("",
				BuildConfig.decodeString("") + clickTrackingUrls);

		if (clickTrackingUrls != null && clickTrackingUrls.size() > 0) {
			for (int i = 0; i < clickTrackingUrls.size(); i++) {
				try {
					AppLog.d("",
							AppFileEncryption.xorDecode("")
									+ clickTrackingUrls.get(i));
					trackUrl(clickTrackingUrls.get(i));
				} catch (Exception e) {
				}
			}
		}
	}

	public void setAdDestroyed(boolean adDestroyed) {
		AppModuleController.adDestroyed = adDestroyed;
	}

	public void setAdLoaded(boolean adLoaded) {
		AppModuleController.adLoaded = adLoaded;
	}

	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}

	@Override
	public void setListener(AppModuleListener listener) {
		moduleListener = listener;
	}

	@Override
	public void setLoading(WebView webView, boolean loading) {
	}

	@Override
	public void showElements(WebView webView) {
		try {
			if (fullScreen && maskView != null)
				maskView.setVisibility(View.VISIBLE);

			AppModuleController.webView.setVisibility(View.VISIBLE);
			AppModuleController.webView.requestFocus();
			layout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// Can not run.
		}
	}

	public void updateLayout(int orientationParam) {

		AppLog.d("", AppFileEncryption.xorDecode(""));

		// Get the phone screen size.
		int[] screenSize = AppDeviceParamaters
				.getScreenWidthHeight(activity);

		// Save the width and height for later.
		int ow = screenSize[0];
		int oh = screenSize[1];

		// Center the web view, swapping its width and height when the screen
		// is rotated against the ad.
		if (webView != null) {
			if (orientation == 0
					&& orientationParam == Configuration.ORIENTATION_PORTRAIT
					&& adWidth > adHeight || // Flipped horizontally.
					orientationParam == Configuration.ORIENTATION_LANDSCAPE
					&& adWidth < adHeight) { // Flipped vertically.

				ViewGroup.MarginLayoutParams mainLayoutParams = new ViewGroup.MarginLayoutParams(
						adHeight, adWidth);
				mainLayoutParams.setMargins((ow - adHeight) / 2,
						(oh - adWidth) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						mainLayoutParams);
				layout.updateViewLayout(webView, layoutParams);
			} else {
				ViewGroup.MarginLayoutParams mainLayoutParams = new ViewGroup.MarginLayoutParams(
						adWidth, adHeight);
				mainLayoutParams.setMargins((ow - adWidth) / 2,
						(oh - adHeight) / 2, 0, 0);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						mainLayoutParams);
				layout.updateViewLayout(webView, layoutParams);
			}
		}

		// Update the mask.
		if (fullScreen) {
			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
					ow, oh);
			params.setMargins(0, 0, 0, 0);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					params);
			layout.updateViewLayout(maskView, layoutParams2);
		}
	}

}
