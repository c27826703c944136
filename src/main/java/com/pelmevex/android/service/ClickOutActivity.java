/*
 * Shows a URL full screen in a WebView, under a dark 60 dp toolbar that holds a centered title and
 * a Done button which closes the screen. onCreate reads the URL and title from the launching
 * intent and builds the layout; without a URL extra the activity finishes without building
 * anything. Back first steps through the WebView's history and leaves the screen only when no
 * earlier page is left.
 */
package com.pelmevex.android.service;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmevex.android.service.impl.Loggy;

public class ClickOutActivity extends Activity {
	
	/**
	 * Taken from the KEY_URL extra; the title comes from the literal "title" extra.
	 */
	private String url;
	private String title;
	/**
	 * Created only when onCreate builds the layout; onBackPressed reads it.
	 */
	private WebView webView;
	
	/**
	 * Settings are applied before the view is added and before loadUrl, so the first page loads
	 * with them.
	 */
	private void addeWebViewToLayout(LinearLayout parentLayout) {
		webView = new WebView(this);
		LayoutParams webViewProperties = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewProperties);				
		setWebViewProperties();
		parentLayout.addView(webView);
		webView.loadUrl(url);
	}
	
	private void addToolbar(LinearLayout parentLayout) {
		try {
			RelativeLayout toolbar = new RelativeLayout(this);
			
			// 60 dp becomes pixels at the screen density; at density 2.0 the toolbar is 120 px
			// tall.
			int heightInDensitySCalePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60, this.getResources().getDisplayMetrics());
			toolbar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightInDensitySCalePixels));
			toolbar.setBackgroundColor(Color.DKGRAY);
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setGravity(Gravity.CENTER);
			
			TextView title = createTitle();
			// The title must be created first, because the Done button's layout rules use the
			// title's id.
			toolbar.addView(createDone(title));
			toolbar.addView(title);
			parentLayout.addView(toolbar);		
		}
		catch (Exception e) {
			Loggy.activity("PelmeVex Clickout Exception : ", e);
		}
	}
		
	private TextView createTitle() {
		RelativeLayout.LayoutParams rl;
		
		TextView titleView = new TextView(this);
	    titleView.setText(title);
	    titleView.setGravity(Gravity.CENTER);
	    // Fixed id that lets the Done view align to this title inside the same RelativeLayout.
	    int titleViewId = 23;
	    
	    rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // -1 is RelativeLayout.TRUE for rules that take no anchor; pinning the title to both sides
	    // makes it as wide as the toolbar, with the text centered by gravity.
	    rl.addRule(RelativeLayout.CENTER_VERTICAL, -1);
	    rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
	    rl.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
	    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
	    rl.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
	    titleView.setLayoutParams(rl);
	    
	    titleView.setTextColor(Color.WHITE);
	    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    titleView.setId(titleViewId);
	    
		return titleView;
	}
	
	private TextView createDone(TextView titleView) {
		RelativeLayout.LayoutParams rl ;
		
		TextView doneView = new TextView(this);
	    doneView.setText("Done");
	    
	    rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // Puts the Done text on the title's baseline and bottom, so both sit on one line.
	    rl.addRule(RelativeLayout.ALIGN_BASELINE, titleView.getId());
	    rl.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());		    
	    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
	    rl.addRule(RelativeLayout.ALIGN_PARENT_END, -1);		    
	    // The 20 here is raw pixels, not dp.
	    rl.setMargins(0, 0, 20, 0);
	    
	    doneView.setGravity(Gravity.RIGHT);
	    doneView.setLayoutParams(rl);	
	    doneView.setTextColor(Color.WHITE);
	    doneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    doneView.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		finish();
	    	}
	    });
		return doneView;
    }
	
	private void createLayout(){
		// Vertical stack: the toolbar is added first, so it sits above the web view.
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);	
		addToolbar(layout);
		addeWebViewToLayout(layout);
		setContentView(layout);	
	}
	
	private void getIntentData() {
		url = getIntent().getStringExtra(Keys.KEY_URL);
		title = getIntent().getStringExtra("title");
		// Titles over 15 characters become the first 14 plus "...", so a 20-character title shows
		// as 17. A missing title extra leaves the title empty.
		if (title != null && title.length() > 15) {
			title = (title.substring(0, 14)) + "...";
		}		
	}
	
	private void setWebViewProperties() {
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// setMediaPlaybackRequiresUserGesture exists from API 17, hence the guard; it lets page
		// media play without a tap.
		if (Build.VERSION.SDK_INT >= 17) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		// Setting a plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is only built when a URL extra is present.
		if(getIntent().hasExtra(Keys.KEY_URL)) {
			getIntentData();
			createLayout();
		}
		else {
			finish();
		}
	}

	 @Override
	    public void onBackPressed() {    	
		 	if (webView.canGoBack()) {
				webView.goBack();
		    }
		 	else {
		 		super.onBackPressed();
		 	}
	 } 
}
