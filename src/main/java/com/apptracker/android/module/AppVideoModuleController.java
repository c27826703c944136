package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;
import com.apptracker.android.util.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Video module controller.
 */
public class AppVideoModuleController extends AppModuleControllerBase {
    
    /** Tag for logging. */
    private static final String TAG = "";
    
    /** Whether the media notifier has been sent. */
    private boolean mediaNotifierSent = false;
    
    /** Ads whose media is being downloaded, keyed by placement and time stamp. */
    private static HashMap<String, AppAd> pendingDownloads = new HashMap<String, AppAd>();
    
    /** Loader listener. */
    private AppModuleLoaderListener loaderListener;
    
    /** Root layout. */
    private RelativeLayout rootLayout;
    
    /** Layout used to display contents in center. */
    private RelativeLayout contentLayout;

    /** Web view used in the background. */
    private AppWebView backgroundWebView;
    
    /** Web view for overlay html. */
    private AppWebView overlayWebView;
    
    /** Web view used for invitation html. */
    private AppWebView invitationWebView;
    
    /** Result of showing the starting html. */
    boolean startingHtmlShown = true;
    
    /** Video view */
    private AppVideoView videoView;
    
    /** Video width. */
    private int videoWidth;
    
    /** Video height. */
    private int videoHeight;
    
    /** Remaining seconds for ad to end. */
    int remainingSeconds;
    
    /** Remaining skip seconds for ad to end. */
    int skipSecondsLeft;
    
    /** Whether video is playing. */
    private boolean videoPlaying;
    
    /** Whether user requested skip */
    private boolean skipRequested;
    
    /** Whether skip has been started. */
    private boolean skipStarted;
    
    /** Whether video has been completed. */
    private boolean completed;
    
    /** Whether ending has been shown. */
    private boolean endingShown;
    
    /** Whether content tracking done at 25%. */
    private boolean progress25Tracked;
    
    /** Whether content tracking done at 50%. */
    private boolean progress50Tracked;
    
    /** Whether content tracking done at 75%. */
    private boolean progress75Tracked;
    
    /** Whether media end tracked */
    private boolean endTracked;
    
    /** Whether paused. */
    private boolean paused;

    /** Reset on loading; otherwise unused. */
    private boolean loadResetFlag;
    
    /** Whether module is prepared. */
    private boolean prepared;
    
    /** Whether the media player reported an error. */
    private boolean mediaError;
    
    /** Whether the module activity has been started. */
    private boolean activityStarted;

    /** Whether the on completed/impression has been handled */
    private boolean mediaFinishedHandled;
    
    /**
     * Constructs the object.
     * @param context Context
     * @param loaderListener AppModuleLoaderListener
     */
    public AppVideoModuleController(Context context, AppModuleLoaderListener loaderListener) {
        // Set loader listener
        this.loaderListener = loaderListener;
    }

    /**
     * Returns whether a download for the given placement is pending.
     * @param placementId String
     * @return boolean whether downloading
     */
    public static boolean isPlacementDownloading(String placementId) {
        for (Map.Entry<String, AppAd> entry : pendingDownloads.entrySet()) {
            if (entry.getKey().indexOf(placementId + ATNativeAdCollection.decode("")) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a download for the given placement and time stamp is pending.
     * @param placementId String
     * @param timeStamp String
     * @return boolean whether downloading
     */
    public static boolean isVideoDownloading(String placementId, String timeStamp) {
        for (Map.Entry<String, AppAd> entry : pendingDownloads.entrySet()) {
            if (entry.getKey().equals(placementId + ATNativeAdCollection.decode("") + timeStamp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts downloading the media of the ad in background and caches the ad when done.
     * @param ad AppAd
     * @param moduleId String
     * @param loader AppModuleLoader notified on completion
     * @param moduleToCacheRequest boolean passed to the loader
     * @param displayRequest boolean passed to the loader
     * @return always false
     */
    public static boolean loadVideoFile(final AppAd ad, final String moduleId, final AppModuleLoader loader,
            final boolean moduleToCacheRequest, final boolean displayRequest) {
        AppMediaDownloader.AppMediaDownloaderListener listener = new AppMediaDownloader.AppMediaDownloaderListener() {
            @Override
            public void onCompleted(String localPath) {
                if (pendingDownloads.get(moduleId + AppAd.unscramble("") + ad.getTimeStamp()) != null) {
                    pendingDownloads.remove(moduleId + AppFileEncryption.xorDecode("") + ad.getTimeStamp());
                }
                if (localPath == null) {
                    AppLog.e(TAG, AppAd.unscramble(""));
                    if (loader != null) {
                        loader.onModuleCompleted(TAG, moduleToCacheRequest, displayRequest);
                        return;
                    }
                } else {
                    ad.setMediaLocalPath(localPath);
                    AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(moduleId, ad, ""), ad);
                    if (loader != null) {
                        loader.onModuleCompleted(TAG, moduleToCacheRequest, displayRequest);
                    }
                }
            }
        };
        if (ad.getTimeStamp() != 0L) {
            File fileName = AppModuleCache.getFileName(moduleId, ad, "");
            AppMediaDownloader.getInstance()
                    .downloadFileInBackground(ad.getMediaUrl(), fileName.getParent(), fileName.getName(), listener);
            pendingDownloads.put(moduleId + ATNativeAdCollection.decode("") + ad.getTimeStamp(), ad);
        }
        return false;
    }

    /**
     * Display the ad in the given context.
     * @param context Context
     * @return boolean value indicates success
     */
    public boolean showInContext(final Context context) {
        displayInContext(context);
        return true;
    }

    /**
     * Sets the visibility of invitationWebView
     * @param hidden when true, the view is hidden
     */
    void setInvitationHidden(final boolean hidden) {
        final int visibility = hidden ? View.GONE : View.VISIBLE;
        invitationWebView.setVisibility(visibility);
    }
    
    /**
     * Add close button to the content layout, after a loading indicator if a close delay is set.
     */
    private void addCloseButton() {
    	final int closeWidth = ad.getCloseSize();
    	final int closeHeight = ad.getCloseSize();
        final ViewGroup.MarginLayoutParams closeParams = 
                new ViewGroup.MarginLayoutParams(closeWidth, closeHeight);
        closeParams.setMargins(0, (closeHeight * 10 / 100), (closeWidth * 10 / 100), 0);
        
        // Align in top, right corner
        final RelativeLayout.LayoutParams closeLayoutParams = 
            new RelativeLayout.LayoutParams(closeParams);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        final ImageButton closeButton = new ImageButton(activity);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle close click
                onCloseClick(invitationWebView);
            }
        });

        final Bitmap bmImg = BitmapFactory.decodeFile(
                AppModuleCache.getResourceFolder() + ATNativeAdCollection.decode("")
                + AppModuleCache.CLOSE_IMAGE);

        closeButton.setImageBitmap(bmImg);

        if (ad.getCloseDelay() == 0) {
            contentLayout.addView(closeButton, closeLayoutParams);
            cacheEnabled = true;
        } else {
            // Show a rotating loading image until the close delay has passed
            Drawable dr = Drawable.createFromPath(AppModuleCache.getResourceFolder() + ATNativeAdCollection.decode("")
                    + AppModuleCache.LOAD_IMAGE);
            final ImageView loadingView = new ImageView(activity);
            loadingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadingView.setPadding(0, 0, 0, 0);
            loadingView.setBackgroundDrawable(dr);

            RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(2000L);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.RESTART);
            loadingView.startAnimation(anim);
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ad is still loading, do not let user close.
                }
            });
            contentLayout.addView(loadingView, closeLayoutParams);

            // Add a delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingView.clearAnimation();
                    contentLayout.removeView(loadingView);
                    contentLayout.addView(closeButton, closeLayoutParams);
                    cacheEnabled = true;
                }
            }, ad.getCloseDelay() * 1000);
        }

    }

    /**
     * Track the media start urls.
     */
    private void trackMediaStart() {
        ArrayList<String> trackers = ad.getMediaStartUrls();
        AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers);
        if (trackers != null && trackers.size() > 0) {
            for (int i = 0; i < trackers.size(); i++) {
                try {
                    trackUrl(trackers.get(i));
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }
    
    /**
     * Track start and start video.
     * @return boolean value indicates success.
     */
    boolean startVideo() {
    	trackMediaStart();
        videoView.start();
        videoPlaying = true;
        endingShown = false;
        int seconds = (videoView.getDuration() - videoView.getLastPausedPosition()) / 1000;
        updateRemainingTime(seconds);
        seconds = (videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition()) / 1000;
        if (seconds >= 0) {
            notifyOverlayTime(seconds);
        }
        return true;
    }
        
    /**
     * Called by accept invitation click
     */    
    void acceptInvitation() {
        AppLog.d(TAG, ATNativeAdCollection.decode(""));
        stopVideo();
        // Check internet availability
        if (!AppTracker.isInternetAvailable(activity.getApplicationContext())) {
            AppWebView.showInternetDialog(activity.getApplicationContext());
            destroyModule();
            return;
        }
        boolean loaded = loadInvitation();
        if (!loaded) {
            try {
                onClicked(moduleListener, moduleId, null);
                destroyAd();
            } catch (Exception e) {
                AppLog.printStackTrace(TAG, e);
            }
        }
        ArrayList<String> trackers = ad.getMediaAcceptInvitationUrls();
        AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers);
        if (trackers != null && trackers.size() > 0) {
            completed = true;
            for (int i = 0; i < trackers.size(); i++) {
                try {
                    String url = trackers.get(i);
                    AppLog.i(TAG, ATNativeAdCollection.decode("") + url);
                    trackUrl(url);
                } catch (Exception e) {
                    continue;
                }
            }
        }

    }
        
    /**
     * Sets the visibility of videoView and shows the overlay.
     * @param hidden when true, the video view is hidden
     */
    void setVideoHidden(final boolean hidden) {
        final int visibility =  hidden ? View.GONE : View.VISIBLE;
        videoView.setVisibility(visibility);
        setOverlayHidden(true);
    }
        
    /**
     * Create the video view with its listeners and add it to the root layout.
     */
    @SuppressLint("NewApi")
    void setupVideoView() {
        videoView = new AppVideoView(activity, ad);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AppLog.w(TAG, 
                            AppJSInterface.decodeString("") 
                            + what + Triple.decode("") + extra);
                    videoView.setMediaPlayer(mp);
                    mediaError = true;
                    return false;
                }
        }); 
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                AppLog.d(TAG, AppEncryption.decode(""));
                videoView.setMediaPlayer(mp);
                mediaError = false;
                // Set as prepared
                prepared = true;
                
                // Send skip times if user requested skip
                if (skipRequested && !skipStarted) {
                    skipStarted = true;
                    int allowSkip = ad.getAllowSkip();
                    int duration = videoView.getDuration() / 1000;
                    notifySkipTimes(allowSkip, duration);
                }
                
                int seconds = (videoView.getDuration() - videoView.getLastPausedPosition()) / 1000;
                updateRemainingTime(seconds);
                
                seconds = (videoView.getSkipAllowTime() * 1000 - videoView.getLastPausedPosition()) / 1000;
                if (seconds >= 0) {
                    notifyOverlayTime(seconds);
                }
                
                videoView.post(new Runnable() {

                    /** Polls playback progress and fires progress trackers. */
                    @Override
                    public void run() {
                        if (videoView != null) {

                            float percentComplete = ((float) videoView.getCurrentPosition() / videoView.getDuration());
                            if(!mediaNotifierSent && ad.getAllowMediaNotifier() == 1
                            		&& (percentComplete*100 >= ad.getMediaNotifierPercent())){
                                mediaNotifierSent = true;
                                if(moduleListener != null){
                                	moduleListener.onMediaFinished(true);
                                }
                            	AppLog.ui(ATNativeAdOptions.decode(""));
                            }
                            // Check for 25% playthrough
                            if(!progress25Tracked && percentComplete >= 0.25){
                                AppLog.i(TAG, AppWakeLock.decode(""));
                                progress25Tracked = true;
                                // Retrieve the media tracking urls
                                ArrayList<String>  trackers = ad.getMediaProgress25Urls();
                                if (trackers != null && trackers.size() > 0) {
                                    // Track some progress
                                    for (int i = 0; i < trackers.size(); i++) {
                                        try {
                                            String url = trackers.get(i);
                                            AppLog.i(TAG, ATNativeAdOptions.decode("") + url);
                                            trackUrl(url);
                                        } catch (Exception e){
                                            AppLog.e(TAG, AppWakeLock.decode("") + e.getMessage());
                                            continue;
                                        }
                                    }
                                } else {
                                    AppLog.i(TAG, ATNativeAdOptions.decode(""));
                                }
                            }

                            // Check for 50% playthrough
                            if(!progress50Tracked && percentComplete >= 0.5){
                                AppLog.i(TAG, AppWakeLock.decode(""));
                                progress50Tracked = true;
                                // Retrieve the media tracking urls
                                ArrayList<String>  trackers = ad.getMediaProgress50Urls();
                                if(trackers != null && trackers.size() > 0){
                                    // Track some progress
                                    for( int i = 0; i < trackers.size(); i++ ){
                                        try{
                                            String url = trackers.get(i);
                                            AppLog.i(TAG, ATNativeAdOptions.decode("") + url);
                                            trackUrl(url);
                                        } catch( Exception e ){
                                            AppLog.e(TAG, AppWakeLock.decode("") + e.getMessage());
                                            continue;
                                        }
                                    }
                                } else {
                                    AppLog.i(TAG, ATNativeAdOptions.decode(""));
                                }
                            }

                            // Check for 75% playthrough
                            if(!progress75Tracked && percentComplete >= 0.75){
                                AppLog.i(TAG, AppWakeLock.decode(""));
                                progress75Tracked = true;
                                // Retrieve the media tracking urls
                                ArrayList<String>  trackers = ad.getMediaProgress75Urls();
                                if(trackers != null && trackers.size() > 0){
                                    // Track some progress
                                    for( int i = 0; i < trackers.size(); i++ ){
                                        try{
                                            String url = trackers.get(i);
                                            AppLog.i(TAG, ATNativeAdOptions.decode("") + url);
                                            trackUrl(url);
                                        } catch( Exception e ){
                                            continue;
                                        }
                                    }
                                }
                            }
                            
                            if (!progress25Tracked || !progress50Tracked
                                    || !progress75Tracked) {
                                videoView.postDelayed(this, 500L);
                            }
                            
                        }
                    }//end run
                    
                });
            }

        });
        
        
        // Log media player info events
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    AppLog.w(TAG, ATNativeAdCollection.decode("") + what + ATNativeAdCollection.decode("") + extra);
                    return false;
                }
        
            }); 
        }
        
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AppLog.d(TAG, AppEncryption.decode(""));
                completed = true;
                handleEnd(false);
            }    
        });

        RelativeLayout.LayoutParams rvGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Check if aspect ratio needs
        if(ad.isKeepAspectRatio()) {
            rvGroup.addRule(RelativeLayout.CENTER_IN_PARENT);
        }else{
            rvGroup.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rvGroup.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rvGroup.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rvGroup.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        rootLayout.addView(videoView, rvGroup);
        
        videoView.setVideoPath(ad.getMediaLocalPath());
    }
    
    /**
     * Load invitation html. If no html, return false, otherwise true
     * @return whether loaded
     */
    boolean loadInvitation() {
        if (invitationWebView != null) {
            contentLayout.removeView(invitationWebView);
            invitationWebView = null;
        }
        String html = ad.getInvitationHtml();
        if (html == null || "".equals(html)) {
            return false;
        } else {
            if (invitationWebView == null) {
                invitationWebView = new AppWebView(activity, this);
                invitationWebView.setBackgroundColor(Color.TRANSPARENT);
                invitationWebView.setVisibilityControl(false);

                RelativeLayout.LayoutParams rvGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                rvGroup.addRule(RelativeLayout.CENTER_IN_PARENT);
                ViewGroup vp = (ViewGroup)(invitationWebView.getParent());
                if(vp != null){
                    vp.removeView(invitationWebView);
                }
                contentLayout.addView(invitationWebView, rvGroup);
                invitationWebView.requestFocus();
            }
            setInvitationHidden(false);
            invitationWebView.setLoadingURL(null);
            loadHtml(invitationWebView, html);
            endingShown = true;
            if (overlayWebView != null) {
                overlayWebView.clearView();
            }
            return true;
        }
    }

    /**
     * Sets the visibility of overlayWebView
     * @param hidden when true, the overlay is hidden
     */
    void setOverlayHidden(final boolean hidden) {
    	Log.d(ATNativeAdCollection.decode(""), ATNativeAdCollection.decode("") + hidden);
        int visibility = hidden ? View.GONE : View.VISIBLE;
        if (overlayWebView != null) {
            overlayWebView.setVisibility(visibility);
        }
    }
        
    /**
     * Control media.
     * @param view WebView where instance called
     * @param action String video action
     */
    @Override
    public void controlMedia(final WebView view, final String action) {
        AppLog.i(TAG, ATNativeAdCollection.decode("") + action);
        if (action.equalsIgnoreCase("")) {
            setInvitationHidden(true);
        	showOverlay();
            setOverlayHidden(true);
            return;
        } else if (action.equalsIgnoreCase("")) {
            handleEnd(true);
            return;
        } else if (action.equalsIgnoreCase("")) {
            stopVideo();
            return;
        } else if (action.equalsIgnoreCase("")) {
            setMuted(true);
            return;
        } else if (action.equalsIgnoreCase("")) {
            setMuted(false);
            return;
        } else if (action.equalsIgnoreCase("")) {
            replay();
            setInvitationHidden(true);
            return;
        } else if (action.equalsIgnoreCase("")) {
            skipRequested = true;
            // If already prepared, update skip time now
            if (!skipStarted && prepared && videoView != null) {
                skipStarted = true;
                int duration = videoView.getDuration() / 1000;
                notifySkipTimes(ad.getAllowSkip(), duration);
            }
            return;
        } else if (action.equalsIgnoreCase("")) {
            AppLog.d(TAG, ATNativeAdCollection.decode(""));
            pause();
            return;
        } else if (action.equalsIgnoreCase("")) {
            AppLog.d(TAG, ATNativeAdCollection.decode(""));
            resume();
            return;
        } else if (action.equalsIgnoreCase("")) {
            return;
        } else if (action.equalsIgnoreCase("")) {
            return;
        } else if (action.equalsIgnoreCase("")) {
            acceptInvitation();
        }
    }

    /**
     * Stops the video, shows the ending, tracks skip or end and notifies the media finish.
     * @param byUser whether it's skipped or completed
     */
    void handleEnd(final boolean byUser) {
        stopVideo();
        // Check internet availability
        if (!AppTracker.isInternetAvailable(activity.getApplicationContext())) {
            AppWebView.showInternetDialog(activity.getApplicationContext());
            destroyModule();
            return;
        }
        boolean showEnding = showEndingOrStart(true);
        if(!showEnding) {
            try {
                onClicked(moduleListener, moduleId, null);
                destroyAd();
            } catch (Exception e) {
                AppLog.printStackTrace(TAG, e);
            }
        }
        if (byUser) {
            ArrayList<String> trackers = ad.getMediaSkipUrls();
            if (trackers != null && trackers.size() > 0) {
                completed = true;
                for( int i = 0; i < trackers.size(); i++ ){
                    try{
                        String url = trackers.get(i);
                        AppLog.i(TAG, ATNativeAdCollection.decode("") + url);
                        trackUrl(url);
                    } catch( Exception e ){
                        continue;
                    }
                }
            }
        } else {
            ArrayList<String> trackers = ad.getMediaEndUrls();
            if (trackers != null && trackers.size() > 0) {
                endTracked = true;
                for( int i = 0; i < trackers.size(); i++ ){
                    try{
                        String url = trackers.get(i);
                        AppLog.i(TAG, ATNativeAdCollection.decode("") + url);
                        trackUrl(url);
                    } catch( Exception e ){
                        continue;
                    }
                }
            }
        }
	    
        if(!mediaFinishedHandled) {
	        if(ad.getAllowMediaNotifier() == 1 && ad.getMediaNotifierPercent() == 100 
	        		&& !mediaNotifierSent){
	        	mediaNotifierSent = true;
	        	if(moduleListener != null)
	        		moduleListener.onMediaFinished(!byUser);
	            AppLog.ui(ATNativeAdCollection.decode(""));
	        }
        }
        mediaFinishedHandled = true;
        mediaNotifierSent = true;
    }
    
    /**
     * Notifies the loader listener and starts the module activity.
     * @param context Context
     * @return boolean value indicates success
     */
    boolean startInContext(Context context) {
    	loaderListener.onModuleDisplayed(true);
        return startModuleActivity(context);
    }
    
    /**
     * Start module activity
     * @param context Context
     * @return boolean value correctly started
     */
    boolean startModuleActivity(Context context) {
        AppModuleActivity.startActivity(context, this, ad);
        activityStarted = true;
        return true;
    }
        
    /**
     * Cache ad file.
     * @param moduleId String module id
     * @param ad AppTracker Ad
     * @return boolean value indicates correctly cached
     */
    boolean cacheAd(String moduleId, AppAd ad) {
        File fileName = AppModuleCache.getFileName(moduleId, ad, "");
        return AppModuleCache.saveEncryptedAd(fileName, ad);
    }
        
    /**
     * Set mute state.
     * @param mute boolean state
     * @return boolean value indicates success
     */
    boolean setMuted(boolean mute) {
    	if(videoView == null){
            return false;
        }
        MediaPlayer mediaPlayer = videoView.getMediaPlayer();
        if(mediaPlayer == null) {
            return false;
        }
        float leftValue = 1 ;
        float rightValue = 1 ;
        leftValue = rightValue = !mute ?  1.0f : 0.0f ;
        try{
           mediaPlayer.setVolume(leftValue,rightValue);
        }catch(Exception e){
           e.printStackTrace();
           AppLog.printStackTrace(TAG,e);
        }

        ArrayList<String> trackers = null;
        if (mute) {
            trackers = ad.getMediaMuteUrls();
            AppLog.d(TAG,ATNativeAdCollection.decode("")+trackers);
            if(trackers != null && trackers.size() > 0){
                for(int i = 0; i < trackers.size(); i++){
                    String url = trackers.get(i);
                    trackUrl(url);
                }
            }
        } else {
            trackers = ad.getMediaUnmuteUrls();
            AppLog.d(TAG,ATNativeAdCollection.decode("")+trackers);
            if(trackers != null && trackers.size() > 0){
                for(int i = 0; i < trackers.size(); i++){
                    String url = trackers.get(i);
                    trackUrl(url);
                }
            }
        }
        return true;
    }
    
    /**
     * Pauses the video, stores the remaining times and tracks the pause.
     */
    @Override
    public void pause() {
        if (videoView != null && videoPlaying) {
            paused = true;
            videoView.onPause();
            remainingSeconds = Math.round((videoView.getDuration() - videoView.getCurrentPosition()) / 1000.0F);
            skipSecondsLeft = Math.round((videoView.getSkipAllowTime() * 1000 - videoView.getCurrentPosition()) / 1000.0F);
            
            AppLog.d(TAG, ATNativeAdCollection.decode("") + remainingSeconds);
            // Generate tracking URL
            final ArrayList<String> mediaPauseURLs = ad.getMediaPauseUrls();
            AppLog.d(TAG, ATNativeAdCollection.decode("") + mediaPauseURLs);
            if(mediaPauseURLs != null && mediaPauseURLs.size() > 0){
                // Start tracking the URL
                for( int j = 0; j < mediaPauseURLs.size(); j++ ){
                    try{
                        trackUrl(mediaPauseURLs.get(j));
                    }catch(Exception e){
                        continue;
                    }
                }
            }

        }
    }

    /**
     * Resumes the video, tracks the resume and refreshes the overlay timers.
     */
    @Override
    public void resume() {
        if (videoView != null && paused) {
            paused = false;
            videoView.onResume();
            // Generate tracking URL
            final ArrayList<String> mediaResumeURLs = ad.getMediaResumeUrls();
            AppLog.d(TAG, ATNativeAdCollection.decode("") + mediaResumeURLs);
            if(mediaResumeURLs != null && mediaResumeURLs.size() > 0){
                // Start tracking the URL
                for( int j = 0; j < mediaResumeURLs.size(); j++ ){
                    try{
                        trackUrl(mediaResumeURLs.get(j));
                    }catch(Exception e){
                         continue;
                    }
                }
            }
        }
        updateRemainingTime(remainingSeconds);
        if (skipSecondsLeft >= 0) {
            notifyOverlayTime(skipSecondsLeft);
        }
    }
    
    /**
     * Restarts the video from the beginning and tracks the replay.
     * @return boolean indicates success
     */
    boolean replay() {
    	setVideoHidden(false);
        videoView.seekTo(0);
        videoView.start();
        skipRequested = false;
        prepared = false;
        skipStarted = false;
        if (overlayWebView != null) {
            String html = ad.getOverlayHtml();
            if (html != null && html.length() > 0) {
                overlayWebView.setLoadingURL(null);
                loadHtml(overlayWebView, html);
            }
        }
        
        videoPlaying = true;
        endingShown = false;
        progress25Tracked = false;
        progress50Tracked = false;
        progress75Tracked = false;
        ArrayList<String> trackers = ad.getMediaReplayUrls();
        AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers);
        if (trackers != null && trackers.size() > 0) {
            for (int i = 0; i < trackers.size(); i++) {
            	AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers.get(i));
                trackUrl(trackers.get(i));
            }
        }
        return true;
    }

    /**
     * Show the ending or starting html.
     * @param ending whether the ending or the starting html is shown
     * @return boolean whether html of the ad is shown
     */
    boolean showEndingOrStart(final boolean ending) {
        AppLog.d(TAG, ATNativeAdCollection.decode("")+ending);
        if (invitationWebView != null) {
            contentLayout.removeView(invitationWebView);
            invitationWebView = null;
        }
        boolean showDefault = false;
        String html = null;
        if(ending) {
            html = ad.getEndingHtml();
            if(html == null || "".equals(html)) {
                return false;
            }else{
                showDefault = true;
            }
        }else{
            html = ad.getStartingHtml();
            if(html == null || "".equals(html)) {
                html = String.format(ATNativeAdCollection.decode(""),videoHeight,videoWidth);
            }else{
                showDefault = true;
            }
        }

        AppLog.d(TAG, ATNativeAdCollection.decode(""));
        if (invitationWebView == null) {
            invitationWebView = new AppWebView(activity, this);
            invitationWebView.setBackgroundColor(Color.TRANSPARENT);
            invitationWebView.setVisibilityControl(false);
            invitationWebView.setOpenNative(ad.isOpenNative());
            RelativeLayout.LayoutParams rvGroup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            rvGroup.addRule(RelativeLayout.CENTER_IN_PARENT);
            ViewGroup vp = (ViewGroup)(invitationWebView.getParent());
            if(vp != null){
                vp.removeView(invitationWebView);
            }
            contentLayout.addView(invitationWebView, rvGroup);
            invitationWebView.requestFocus();
        }
        setInvitationHidden(false);
        addCloseButton();
        invitationWebView.setLoadingURL(null);
        loadHtml(invitationWebView, html);
        if (ending) {
            // Show end
            endingShown = true;
            AppLog.d(TAG, ATNativeAdCollection.decode(""));
            if (overlayWebView != null) {
                overlayWebView.clearView();
            }
        } 
        return showDefault;
    }
    
    /**
     * Stops the video and hides the video view.
     */
    void stopVideo() {
        videoView.setLastPausedPosition(0);
        setVideoHidden(true);
        videoView.stopPlayback();
        videoPlaying = false;
    }
    
    /**
     * Hide UI elements
     * @param view WebView
     */
    @Override
    public void hideElements(final WebView view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        contentLayout.setVisibility(View.GONE);
    }
        
    /**
     * Shows the overlay html above the video.
     * @return boolean whether the overlay html is loaded
     */
    boolean showOverlay() {
        String html = ad.getOverlayHtml();
        if (html == null || html.length() == 0) {
            return false;
        }

        if(overlayWebView == null) {
            overlayWebView = new AppWebView(activity, this);
            overlayWebView.setVisibilityControl(false);
            overlayWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        
        ViewGroup vp = (ViewGroup)(overlayWebView.getParent());
        if(vp != null){
            vp.removeView(overlayWebView);
        }
        
        RelativeLayout.LayoutParams rvGroup= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rvGroup.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.addView(overlayWebView, rvGroup);
        overlayWebView.setLoadingURL(null);

        loadHtml(overlayWebView, html);
        setOverlayHidden(true);
        return true;
    }

    /**
     * <p>Display the module in the given Activity.
     *
     * <p>Note: if the passed Activity is null, the current module activity is used.
     *
     * @param activity Activity
     * @return boolean value indicating success
     */
    public boolean displayModuleInCurrentActivity(Activity activity) {
        if (activity != null) {
            this.activity = (AppModuleActivity) activity;
        }
        // Create main handler for this activity
        handler = new Handler();

        // Create layouts and then add the video view
        RelativeLayout.LayoutParams rvGroup;
        rootLayout = new RelativeLayout(this.activity);
        contentLayout = new RelativeLayout(this.activity);

        rootLayout.setBackgroundColor(Color.BLACK);
        int alpha = (int) (ad.getMaskAlpha() * 255.0F);
        rootLayout.getBackground().setAlpha(alpha);
        showBackground();
        
        if (ad.isAutoPlay()) {
            setupVideoView();
            showOverlay();
            setOverlayHidden(true);
        } else {
            setupVideoView();
            startingHtmlShown = showEndingOrStart(false);
        }

        rootLayout.addView(contentLayout);
        updateLayout(this.activity.getResources().getConfiguration().orientation);
        rvGroup= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rvGroup.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.activity.addContentView(rootLayout, rvGroup);
        return true;
    }
    
    /**
     * Update layout for the given orientation, and track fullscreen changes while playing.
     * @param orientation int
     */
    public void updateLayout(int orientation) {
    	try {
    		int[] screenDimension = AppDeviceParamaters.getScreenWidthHeight(activity);
    		int screenWidth = screenDimension[0];
    		int screenHeight = screenDimension[1];
    		RelativeLayout.LayoutParams rvGroup = null;
    		if ((orientation == Configuration.ORIENTATION_PORTRAIT 
    				&& videoWidth > videoHeight) 
    				|| (orientation == Configuration.ORIENTATION_LANDSCAPE 
    						&& videoWidth < videoHeight)) {
    			// Swap the video dimensions
    			ViewGroup.MarginLayoutParams mvGroup = new ViewGroup.MarginLayoutParams(videoHeight, videoWidth);
    			mvGroup.setMargins((screenWidth-videoHeight)/2, (screenHeight-videoWidth)/2, 0, 0);
    			rvGroup = new RelativeLayout.LayoutParams(mvGroup);
    			if (contentLayout.getParent() == rootLayout) {
    				rootLayout.updateViewLayout(contentLayout, rvGroup);
    			}
    		} else {
    			// Keep the video dimensions
    			ViewGroup.MarginLayoutParams mvGroup = new ViewGroup.MarginLayoutParams(videoWidth, videoHeight);
    			mvGroup.setMargins((screenWidth-videoWidth)/2, (screenHeight-videoHeight)/2, 0, 0);
    			rvGroup = new RelativeLayout.LayoutParams(mvGroup);
    			if (contentLayout.getParent() == rootLayout) {
    				rootLayout.updateViewLayout(contentLayout, rvGroup);
    			}
    		}
    		
            if(videoPlaying) {
                if(orientation==Configuration.ORIENTATION_PORTRAIT){
                    ArrayList<String> trackers = ad.getMediaExitFullscreenUrls();
                    AppLog.d(TAG,ATNativeAdCollection.decode("")+trackers);
                    if(trackers != null && trackers.size() > 0){
                        for(int i = 0; i < trackers.size(); i++){
                            AppLog.d(TAG,ATNativeAdCollection.decode("")+trackers.get(i));
                            trackUrl(trackers.get(i));
                        }
                    }
                }
                else{
                    ArrayList<String> trackers = ad.getMediaFullscreenUrls();
                    AppLog.d(TAG,ATNativeAdCollection.decode("")+trackers);
                    if(trackers != null && trackers.size() > 0){
                        for(int i = 0; i < trackers.size(); i++){
                            AppLog.d(TAG,ATNativeAdCollection.decode("")+trackers.get(i));
                            trackUrl(trackers.get(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
        	AppLog.printStackTrace(TAG, e);
        }
    }
    
    /**
     * Notify the overlay of the remaining play time.
     * @param remainingSeconds int
     */
    void updateRemainingTime(int remainingSeconds) {
        if (overlayWebView != null) {
            overlayWebView.loadUrl(ATNativeAdCollection.decode("") + remainingSeconds 
                    + ATNativeAdCollection.decode(""));
        }
    }

    /**
     * Notify the overlay of the remaining time until skip is allowed.
     * @param remainingSeconds int
     */
    void notifyOverlayTime(int remainingSeconds) {
        if (overlayWebView != null) {
            overlayWebView.loadUrl(ATNativeAdCollection.decode("") + remainingSeconds 
                    + ATNativeAdCollection.decode(""));
        }
    }
    
    /**
     * Notify of skip command.
     * @param skipTime int
     * @param duration integer
     * @return boolean value indicates success
     */
    boolean notifySkipTimes(int skipTime, int duration) {
        if (skipTime < 0 || duration < 0) {
            AppLog.e(TAG,ATNativeAdCollection.decode("") + skipTime 
                    + ATNativeAdCollection.decode("") + duration);
            return false;
        }
        String updateProgress = ATNativeAdCollection.decode("") 
            + skipTime + ATNativeAdCollection.decode("") + duration 
            + ATNativeAdCollection.decode("");
        overlayWebView.loadUrl(updateProgress);
        return true;
    }

    /**
     * Display an ad in a specific context.
     * @param context Context
     * @return boolean value indicates success
     */
	boolean displayInContext(Context context) {
    	startInContext(context);
        return true;
    }
    
    /**
     * Handle close, track close, and destroy ad.
     * @param view WebView
     */
    @Override
    public void onCloseClick(final WebView view) {
        AppLog.d(TAG, ATNativeAdCollection.decode(""));
        // Get trackers!
        final ArrayList<String> trackers = ad.getCloseTrackingUrls();
        AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers);
        if (trackers != null && trackers.size() > 0) {
            for(int i = 0; i < trackers.size(); i++){
                try{
                    AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers.get(i));
                    trackUrl(trackers.get(i));
                } catch(Exception e){
                    continue;
                }
            }
        }
        destroyAd();
    }

    /**
     * Track the click and forward it to the listener.
     * @param view WebView
     * @param url String url
     */
    @Override
    public void onLinkClick(WebView view, String url) {
        AppLog.d(TAG, ATNativeAdCollection.decode("") + url);
        final ArrayList<String> trackers = ad.getClickTrackingUrls();
        AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers);
        if (trackers != null && trackers.size() > 0) {
            for(int i = 0; i < trackers.size(); i++){
                try{
                    AppLog.d(TAG, ATNativeAdCollection.decode("") + trackers.get(i));
                    trackUrl(trackers.get(i));
                } catch(Exception e){
                    continue;
                }
            }
        }
        if (view == overlayWebView) {
            // Clicked on the overlay: pause the video
            pause();
            if (moduleListener != null) {
                onClicked(moduleListener, moduleId, url);
            }
        } else if (view == invitationWebView) {
            onClicked(moduleListener, moduleId, url);
            startTrackerService();
        }
    }
    
    /**
     * Clear references for garbage collection and free memory.
     */
    void releaseViews() {
        try {
            if (contentLayout != null) {
                contentLayout.removeAllViews();
            }
            if (rootLayout != null) {
                rootLayout.removeAllViews();
            }
        } catch (Exception e) {
        	AppLog.e(TAG, ATNativeAdCollection.decode("") + e.getMessage());
        }

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (invitationWebView != null) {
                        invitationWebView.destroy();
                        invitationWebView = null;
                    }
                    if (backgroundWebView != null) {
                        backgroundWebView.destroy();
                        backgroundWebView = null;
                    }
                    if (overlayWebView != null) {
                        overlayWebView.destroy();
                        overlayWebView = null;
                    }
                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView = null;
                    }
                }
            });
        } catch (Exception e) {
            AppLog.e(TAG, ATNativeAdCollection.decode("") + e.getMessage());
        }
    }
    
    /**
     * <p>Reset the state and start displaying the given ad.
     * @param context Context
     * @param moduleId String
     * @param ad AppTracker Ad
     */
    @Override
    public void loadingModule(Context context, String moduleId, AppAd ad) {
        failed = false;
        loaded = false;

        // Reset closed status
        closed = false;
        AppModuleControllerBase.moduleId = moduleId;

        // SHOW VARIABLES
        videoPlaying = false;
        paused = false;
        activityStarted = false;

        // TRACKING VARIABLES
        loadResetFlag = false;
        completed = false;
        endTracked = false;
        mediaFinishedHandled = false;
        progress25Tracked = false;
        progress50Tracked = false;
        progress75Tracked = false;
        mediaNotifierSent = false;
        endingShown = false;

        if (silentClose) {
            AppLog.d(TAG, ATNativeAdCollection.decode(""));
        } 
        this.ad = ad;
        // Check if parameters are null
        if (context == null || moduleId == null || ad == null) {
            AppLog.e(TAG, ATNativeAdCollection.decode(""));
            return;
        }
        
        videoHeight = ad.getHeight();
        videoWidth = ad.getWidth();

        if (showInContext(context)) {
            // Showing, successfully requested!
        } 
    }

    /**
     * Called when module activity is loaded successfully
     * @param view WebView
     */
    @Override
    public void onAppModuleLoaded(final WebView view) {
        if (!loaded) {
            loaded = true;
            loaderListener.onModuleCompleted(TAG, moduleToCacheRequest, false);
            if (ad.getImpressionUrls() != null && ad.getImpressionUrls().size() > 0) {
                for (String url : ad.getImpressionUrls()) {
                    trackUrl(url);
                }
            }
            onLoaded(moduleListener, moduleId);
        }
        if (view == overlayWebView) {
            AppLog.d(TAG, ATNativeAdCollection.decode(""));
            startVideo();
        }
    }
    
    /**
     * Retrieve whether current ad has display on complete option.
     * @return boolean display on complete option
     */
    @Override
    public boolean isDisplayOnComplete() {
        return ad.isDisplayOnComplete();
    }

    /**
     * Return whether ending is displayed.
     * @return boolean whether ending is displayed
     */
    public boolean isEndingInterstitialDisplayed() {
        return endingShown;
    }
    
    /**
     * Return whether module is loaded.
     * @return boolean whether module is loaded
     */
    @Override
    public boolean isModuleLoaded() {
        return loaded;
    }
    
    /**
     * Show background
     * @return boolean whether loaded
     */
    boolean showBackground() {
        String html = ad.getBackgroundHtml();
        if (html == null || html.length() == 0) {
            return false;
        }

        if (backgroundWebView == null) {
            backgroundWebView = new AppWebView(activity, this);
            backgroundWebView.setVisibilityControl(false);
        }

        ViewGroup vp = (ViewGroup)(backgroundWebView.getParent());
        if(vp != null){
            vp.removeView(backgroundWebView);
        }
        RelativeLayout.LayoutParams rvGroup = 
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rvGroup.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(backgroundWebView, rvGroup);
        backgroundWebView.setLoadingURL(null);

        loadHtml(backgroundWebView, html);

        return true;
    }
    
    /**
     * Video view is playing?
     * @return boolean indicates whether video is playing
     */
    public boolean isVideoPlaying() {
        return videoPlaying;
    }
    
    /**
     * Load html into a webview, with cache root as url root.
     * @param view WebView
     * @param html String Html
     */
    void loadHtml(WebView view, final String html) {
        view.loadDataWithBaseURL(ATNativeAdCollection.decode("") + AppModuleCache.getCacheRoot() + ATNativeAdCollection.decode("") + moduleId 
                + ATNativeAdCollection.decode(""), html, ATNativeAdCollection.decode(""), ATNativeAdCollection.decode(""), null);
    }
    
    /**
     * <p>Set the listener for moduleListener callbacks.
     *
     * @param moduleListener (Pass with null to remove)
     */
    @Override
    public void setListener(AppModuleListener moduleListener) {
        this.moduleListener = moduleListener;
    }
    
    /**
     * Closes the module once, as if the close button was clicked.
     */
    @Override
    public void destroyModule() {
        if (!silentClose) {
            silentClose = true;
            onCloseClick(invitationWebView);
        }
    }
    
    /**
     * Free resources and notify listeners
     */
    public void destroyAd() {
        releaseViews();
        // Clean up cache
        deleteModuleLocalCache();
        AppModuleCache.deleteInvalidVideos();
        if (loaderListener != null) {
            loaderListener.onModuleDisplayed(false);
        }
        
        if (activity != null && activityStarted) {
            activity.callFinish();
        }
        
        if (loaded) {
            // Only send close event if was loaded
            onClosed(moduleListener, moduleId);
        }
    }
    
    /**
     * Deletes the cached files of the current ad.
     * @return true if deleted correctly
     */
    @Override
    public boolean deleteModuleLocalCache() {
        try {                     
            return AppModuleCache.deleteAdFile(AppModuleCache.getFileName(moduleId, ad, "")); 
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void showElements(WebView view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        contentLayout.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void setLoading(WebView view, boolean loading){
    	
    }

	@Override
	public void destroyAd(final WebView view) {
		AppLog.i(TAG, ATNativeAdCollection.decode(""));
		destroyAd();
	}

}
