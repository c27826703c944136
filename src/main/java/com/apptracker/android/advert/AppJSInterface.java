/*
 * Bridges JavaScript in an ad WebView to the host app. Each exposed method forwards a request from
 * the page to the module controller listener or to the WebView itself. Most methods cast the
 * context to Activity and post their work to the UI thread, because the listener and the WebView
 * are touched there; resourceLoaded instead runs on the thread that calls it. loadUrl either loads
 * the URL in the same view or starts an external activity, and it starts the external activity at
 * most once per instance.
 */
package com.apptracker.android.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.util.AppLog;

public class AppJSInterface {
  public static final String CONTROL_MEDIA_START = "start";
  public static final String CONTROL_MEDIA_PAUSE = "pause";
  public static final String CONTROL_MEDIA_RESUME = "resume";
  public static final String CONTROL_MEDIA_STOP = "stop";
  public static final String CONTROL_MEDIA_FULLSCREEN = "fullscreen";
  public static final String CONTROL_MEDIA_EXITFULLSCREEN = "exitFullscreen";
  public static final String CONTROL_MEDIA_REPLAY = "replay";
  public static final String CONTROL_MEDIA_SKIP = "skip";
  public static final String CONTROL_MEDIA_MUTE = "mute";
  public static final String CONTROL_MEDIA_UNMUTE = "unmute";
  public static final String CONTROL_MEDIA_CONFIG = "config";
  public static final String CONTROL_MEDIA_ACCEPTINVITATION = "acceptInvitation";

  /**
   * This is set after the first external launch and never reset here, so later external loadUrl
   * calls from the same page are ignored.
   */
  private boolean externalOpened = false;

  private Context context;
  private AppModuleControllerListener listener;
  private AppWebView webView;

  public AppJSInterface(Context context, AppModuleControllerListener listener, WebView webView) {
    this.context = context;
    this.listener = listener;
    // This cast throws ClassCastException if the view is not an AppWebView; resourceLoaded needs
    // that type for setResourceLoaded.
    this.webView = (AppWebView) webView;
  }

  @JavascriptInterface
  private void closeActivity() throws Exception {
    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The loading state is cleared first, then the close is reported, both inside the same
        // UI-thread runnable.
        listener.setLoading(webView, false);
        listener.onCloseClick(webView);
      }
    });
  }

  @JavascriptInterface
  public void close() {
    try {
      // Any failure, such as the context not being an Activity, is swallowed, so close() always
      // returns normally to JavaScript.
      closeActivity();
    } catch (Exception e) {
      // Ignore
    }
  } // close()

  @JavascriptInterface
  public void controlMedia(String action) throws Exception {
    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        listener.controlMedia(webView, action);
      }
    });
  } // controlMedia()

  @JavascriptInterface
  public void loadUrl(final String url, final String external) throws Exception {

    // The flag arrives from JavaScript as a string and is compared on the calling thread, so a
    // null external throws NullPointerException before anything is posted.
    final boolean isExternal = external.equals(ATNativeAdCollection.decodeString(""));
    AppLog.i("", decodeString("") + url + ATNativeAdCollection.decodeString("") + isExternal);

    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isExternal == true) {
          AppLog.i("", decodeString("") + url + AppAd.unscramble(""));
          // Only open the external activity once
          if (externalOpened == false) {
            AppLog.i("", decodeString("") + url);
            Intent intent = new Intent(AppAd.unscramble(""), Uri.parse(url));
            context.startActivity(intent);
            externalOpened = true;
          }
        } else {
          // Non-external URLs replace the ad page in this same WebView.
          webView.loadUrl(url);
        }
      }
    });
  } // loadUrl()

  @JavascriptInterface
  public void log(final String text) throws Exception {
    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d("", text);
      }
    });
  } // log()

  @JavascriptInterface
  public void resourceLoaded(final boolean resourceLoaded) throws Exception {
    AppLog.v("", ATNativeAdCollection.decodeString("") + resourceLoaded + decodeString("") + listener.isDisplayOnComplete());
    // The flag is forwarded only when the listener wants display on completion; otherwise the call
    // only logs.
    if (listener.isDisplayOnComplete() == true) {
      webView.setResourceLoaded(resourceLoaded);
    }
  } // resourceLoaded()

  // Decodes a string by XOR-ing characters from the end, alternating keys 0x22 and 0x36
  public static String decodeString(java.lang.String str) {
    // The key depends on distance from the end, not the start. For length 3, index 2 uses 34,
    // index 1 uses 54, and index 0 uses 34. An empty input returns an empty string.
    char[] chars = new char[str.length()];
    for (int i = chars.length - 1; i >= 0; --i) {
      chars[i] = (char) (str.charAt(i) ^ 34);
      if (--i < 0)
        break;
      chars[i] = (char) (str.charAt(i) ^ 54);
    }

    return new java.lang.String(chars);
  }
}
