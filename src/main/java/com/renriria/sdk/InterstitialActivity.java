package com.renriria.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The full-screen screen of an interstitial or rewarded ad: the ad's WebView with the close button
 * over it. The request is found by the identifier that {@link InterstitialAdRequest#Show()} puts in
 * the intent.
 */
public class InterstitialActivity extends Activity {
    static final String EXTRA_IDENTIFIER = "com.renriria.sdk.identifier";
    private AdRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = AdZone.getRequest(getIntent().getStringExtra(EXTRA_IDENTIFIER));
        if (request == null) {
            AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30502 + " No ad request to show.");
            finish();
            return;
        }
        RelativeLayout root = new RelativeLayout(this);
        WebView webView = new WebView(this);
        root.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        request.attachAdView(webView);

        // The close button shows once the close timer ends (held back for rewarded and video ads).
        Object mraidHandler = webView.getTag(R.id.FM_MRAIDHandler);
        ImageView closeButton = request.getCloseImageButton();
        if (mraidHandler instanceof MraidMessageHandler && closeButton != null) {
            ((MraidMessageHandler) mraidHandler).addCloseButton(this);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            root.addView(closeButton);
            ((MraidMessageHandler) mraidHandler).startCloseTimer();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (request != null) {
            request.notifyWindowFocusChange(hasFocus);
        }
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            request.clear();
        }
        super.onDestroy();
    }
}
