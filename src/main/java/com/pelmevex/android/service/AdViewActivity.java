package com.pelmevex.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.Orientation;
import com.pelmevex.android.service.impl.Delegate;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.player.PelmeVexVideoView;
import com.pelmevex.android.service.player.PlaybackListener;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.service.viewability.Moat;
import com.pelmevex.android.service.viewability.VolumeContentObserver;
import com.pelmevex.android.service.viewability.iAS;
import com.pelmevex.android.trackers.OfflineMetrics;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.Notifier;

import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class AdViewActivity extends Activity implements DisplayHost {
    /**
     * Keys of the map built by getMapSession; every value placed under them is a String.
     */
    private static final String LONG_KEY = "long";
    private static final String LAT_KEY = "lat";
    private static final String CARRIER_KEY = "carrier";
    private static final String MODEL_KEY = "model";
    private static final String MANU_KEY = "manu";
    private static final String OSVER_KEY = "osver";
    private static final String SDKVER_KEY = "sdkver";
    private static final String SID_KEY = "sid";
    private static final String APPID_KEY = "appid";
    private static final String VIBRATE_KEY = "vibrate";
    private static final String BUNDLE_KEY = "bundleIdentifier";
    private static final String CAMERA_KEY = "camera";
    private static final String CALENDAR_KEY = "calendar";
    private static final String OPTOUT_KEY = "trk";
    private static final String UDID_KEY = "udid";
    private static final String OFFLINE_METRICS = "offlineMetrics";
    private static final String MOAT = "moat"; 
    private static final String IAS = "ias";
    private static final String SDK_BUILD_NUM = "sdkBuildNum"; 
    private static final String IS_NATIVE_VIDEO = "isNativeVideo"; 
    private static final String PUBLIC_IP_ADDRESS = "public_ip_address"; 
    
    /**
     * Bundle keys used by onSaveInstanceState; onCreate reads back the finished flag and the
     * playback time.
     */
    private static final String KEY_PLAYBACK_FINISHED = "playback-finished";
    private static final String KEY_CURRENT_PLAYBACK_TIME = "current-playback-time";
    private static final String KEY_IS_PLAYING = "is-playing";
    /**
     * Divisor that turns the player's millisecond positions into the seconds
     * getCurrentPlaybackTime returns; for example, 12500 ms becomes 12.5.
     */
    private static final int TIME_FACTOR = 1000;
    private WebView webView;
    private FrameLayout rootLayout;
    private RelativeLayout relativeLayout;
    private boolean mOnFocusFlag;
    private PelmeVexVideoView videoView;
    /**
     * Receives the paused position in onPause.
     */
    private int seekTime = 0;
    /**
     * Player state codes set by the playback listener: 0 stopped, 1 started, 2 paused, 4 seeking
     * forward, 5 seeking backward. The play() method treats 1 and 2 as already active. The field
     * is volatile so that writes from player callbacks are visible to other threads.
     */
    private volatile int playbackState;
    /**
     * Filled from videoView.getDuration() once the player is prepared, just before the script is
     * told the duration is available.
     */
    private volatile int duration;
    /**
     * Last position in milliseconds that was kept across a pause or a state restore. It is 0 for a
     * fresh start, and play() seeks here when the value is positive and playback has not finished.
     */
    private volatile int currentPlaybackTime;
    /**
     * Control style most recently passed to setControlStyle; initVideoView applies it when the
     * view is built later.
     */
    private volatile int controlStyle;
    /**
     * Last value computed for getCurrentPlaybackTime. It is the seek target when
     * currentPlaybackTime is 0 and when focus returns.
     */
    private int lastCurrentPlaybackTime = 0;
    /**
     * Lets onResume skip the foreground notification on the first resume that follows creation.
     */
    private boolean firstResume = false;
    /**
     * Set by the completion listener and restored from saved state. While it is true, onResume
     * does not restart the video, stop() does not stop it, and getInternalPlaybackTime reports the
     * full duration.
     */
    private volatile boolean playbackFinished;
    /**
     * Set only while closing, so that notifyPlayerPlaybackDidFinish also collapses the video view
     * to zero size.
     */
    private boolean mCloseVideo;
    /**
     * Video frame origin and size stored by setFrame. initVideoView reapplies them, so a frame set
     * before newPlayer still takes effect.
     */
    private volatile int x;
    private volatile int y;
    private volatile int width;
    private volatile int height;    
    /**
     * Media URL given to newPlayer and read later by initVideoView.
     */
    private String url;
    /**
     * True for an empty URL or a URL ending in ".mp3". In that case play() never marks the view as
     * added, so each play() re-adds it to the layout.
     */
    private boolean mVideoViewAudioFile;
    /**
     * Once true, play() no longer clears relativeLayout and re-adds the video view.
     */
    private boolean mVideoViewAdded;
    /**
     * Set just before finish() on either close path; onPause passes it to
     * PelmeVex.appWillEnterBackground.
     */
    private boolean closingAd = false;
    private AdState ad;
    private boolean backButtonEnabled = false;
    /**
     * Makes the back-button close sequence run at most once.
     */
    private boolean backPressed = false;
    private PelmeVexService service;
    private VolumeContentObserver contentObserver;
    private ExceptionHandler exceptionHandler;
    private iAS iasTracker;
    private Moat moat;
    private PelmeVexWebViewClient client;
    /**
     * Set on connection and cleared only by onServiceDisconnected; initWebView loads the ad only
     * while it is true, and onStop unbinds only while it is true.
     */
    private boolean boundToService;
    /**
     * onStart binds on every start, so this connection can fire more than once.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(final ComponentName name, final IBinder service) {

            PelmeVexService.PelmeVexServiceBinder binder = (PelmeVexService.PelmeVexServiceBinder) service;
            AdViewActivity.this.service = binder.getService();
            boundToService = true;
            // The null check makes later rebinds, such as after onStop and onStart, reuse the
            // existing UI instead of building a second WebView.
            if (webView == null) {
                createUI();
                initWebView();
                // The video tracker is only created when the manifest's developer settings say the
                // video is native.
                if(moat != null){
                    moat.startMoatAnalytics();
                    if (PelmeVexService.getManifestManager().getManifest().getDeveloper().isNativeVideo()){
                        moat.createVideoTracker();
                    }
                }
                // Starts volume observation; onPageFinished reads its current volume for the
                // script, and onDestroy or a close unregisters it.
                contentObserver = new VolumeContentObserver(new Handler(),AdViewActivity.this);
                contentObserver.registerService();
            }
            Loggy.activity("onServiceConnected");
        }

        public void onServiceDisconnected(final ComponentName name) {

            service = null;
            boundToService = false;
        }
    };
    public static final int ERROR_SURFACE_HAS_BEEN_RELEASED = 0;
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        Loggy.activity("onConfigurationChanged");
        handleConfigurationChange();
    }
    private int lastOrientation = -1;
    private boolean changedOrientation = false;
    /**
     * Maps the display rotation to an Orientation and sends it, with the current display size, to
     * the script's onOrientationDidChange. For example, ROTATION_90 gives LANDSCAPE_LEFT. An
     * unknown rotation keeps PORTRAIT.
     */
    private void handleConfigurationChange() {

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        Orientation orientation = Orientation.PORTRAIT;
        int w = display.getWidth();
        int h = display.getHeight();
        switch (rotation) {
        case Surface.ROTATION_0:
            Loggy.activity("Rotation 0");
            orientation = Orientation.PORTRAIT;
            break;
        case Surface.ROTATION_90:
            Loggy.activity("Rotation 90");
            orientation = Orientation.LANDSCAPE_LEFT;
            break;
        case Surface.ROTATION_180:
            Loggy.activity("Rotation 180");
            orientation = Orientation.PORTRAIT_UPSIDE_DOWN;
            break;
        case Surface.ROTATION_270:
            Loggy.activity("Rotation 270");
            orientation = Orientation.LANDSCAPE_RIGHT;
            break;
        default:
            break;
        }
        Loggy.activity("Rotation w:" + w + "  h:" + h);
        notifyOrientationDidChange(orientation.getValue(), w, h);
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The handler records whatever default handler exists at this moment as its previous
        // handler, so it must be built before it is installed.
        exceptionHandler = new ExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        mVideoViewAdded = false;
        mVideoViewAudioFile = false;
        mOnFocusFlag = false;
        // Registers this activity as the target of display and video calls from DelegateFuncs and
        // VideoFuncs.
        DelegateFuncs.setDisplayHost(this);
        VideoFuncs.setDisplayHost(this);
        Loggy.activity("onCreate");
        // May call finish() when the ad cannot be resolved. onCreate still continues afterwards,
        // so the trackers below are created either way.
        getAdController();
        // A fresh start plays from 0. A recreated activity resumes from the saved position and
        // finished flag.
        if (savedInstanceState == null) {
            playbackFinished = false;
            currentPlaybackTime = 0;
        }else{
        playbackFinished = savedInstanceState.getBoolean(KEY_PLAYBACK_FINISHED);
        currentPlaybackTime = savedInstanceState.getInt(KEY_CURRENT_PLAYBACK_TIME);
    }
        changedOrientation =false;
        moat = new Moat(this);
        iasTracker = new iAS(this,PelmeVexService.getManifestManager().getManifest().getDeveloper().isNativeVideo());
    
    }
    
    /**
     * Public and static, so other code can use the same full-size parameters.
     */
    public static ViewGroup.LayoutParams createMatchParentLayoutParams() {

        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    private ViewGroup.LayoutParams createWrapContentLayoutParams() {

        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    @SuppressLint("NewApi")
    private void createUI() {

        rootLayout = new FrameLayout(getApplicationContext());
        rootLayout.setLayoutParams(createMatchParentLayoutParams());
        webView = new WebView(this);
        if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // chrome debug to inspect inner html in js, for a debuggable app only
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setLayoutParams(createMatchParentLayoutParams());
        rootLayout.addView(webView);
        relativeLayout = new RelativeLayout(getApplicationContext());
        relativeLayout.setLayoutParams(createMatchParentLayoutParams());
        rootLayout.addView(relativeLayout);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // On API 11 to 15 the WebView is drawn on a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < 16) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setContentView(rootLayout);
    }
    
    /**
     * Hands the WebView to ScriptManager so execJS calls reach this page, then configures
     * JavaScript, file access and no caching. The HTML is loaded only when the service is bound;
     * onServiceConnected sets the bound flag before calling this method.
     */
    private void initWebView() {

        ScriptManager.getInstance().setView(webView);
        client = new PelmeVexWebViewClient();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if(Build.VERSION.SDK_INT >= 17){
            Log.d("Pelmevex web", "HTML5");
            // Lets the ad's media start without a tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient());
        if (boundToService) {
            Loggy.activity("webView: " + webView);
            Loggy.activity("service: " + service);
            Loggy.activity("adController: " + ad);
            String adHtml = ad.getReplacedHtml();
            String baseUrl = ad.getLocalUrl();
            if(iasTracker != null){
                // The iasTracker session is started right before the HTML is loaded, so it covers
                // the whole page.
                iasTracker.startiASSession();
            }
            // Relative resource paths in the ad's HTML resolve against its local URL.
            webView.loadDataWithBaseURL(baseUrl, adHtml, "text/html", "UTF-8", null);
        }
    }
    /**
     * Resolves ad from the "adunit" extra through PelmeVexService.getByZone. A missing intent,
     * missing extras, a missing key or an unknown zone each logs and finishes the activity,
     * leaving ad null.
     */
    private void getAdController() {

        Intent intent = getIntent();
        if (intent == null) {
            Loggy.activity("finish: intent is null");
            finish();
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Loggy.activity("finish: intent.getExtras is null");
            finish();
            return;
        }
        if (!extras.containsKey("adunit")) {
            Loggy.activity("finish: intent.getExtras.containsKey(AD_UNIT) is null");
            finish();
            return;
        }

        String adUnit = extras.getString("adunit");
        ad = PelmeVexService.getByZone(adUnit);
        if (ad == null) {
            Loggy.activity("finish: adController is null");
            finish();
            return;
        }
    }
    @Override
    protected void onDestroy() {

        Loggy.activity("onDestroy()");
        if (contentObserver != null) {
            contentObserver.unregisterService();
        }
        // the app's own handler comes back when the ad screen ends
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler.previous);
        }
        // The rootLayout call throws if the UI was never built; the catch swallows that and any
        // teardown error, so super.onDestroy still runs.
        try{
            rootLayout.removeAllViews();
            if(webView != null){
                webView.destroy();
            }
        }catch(Exception ex){}
        super.onDestroy();
    }
    @Override
    protected void onPause() {

        super.onPause();
        // Stores the current position so that onSaveInstanceState and play() can continue from it,
        // then pauses the video.
        if (videoView != null) {
            if (iasTracker != null) {
                iasTracker.iASPauseEvent();
            }
            currentPlaybackTime = videoView.getCurrentPosition();
            seekTime = videoView.getCurrentPosition();
            videoView.pause();
            Loggy.activity("onPause()= " + videoView.getCurrentPosition());
        }
        PelmeVex.appWillEnterBackground(this, closingAd);
        notifyApplicationDidEnterBackground();
        // Clears the Delegate listener while the activity is in the background.
        Delegate.setListener(null);
        Loggy.activity("onPause()");

    }
    @Override
    protected void onResume() {

        super.onResume();

        // A video is only restarted when the UI exists and playback has not reached completion.
        if (webView != null) {
            if (iasTracker != null) {
                iasTracker.iASResumeEvent();
            }
            if (videoView != null && !playbackFinished) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setEnabled(true);
                videoView.start();
                videoView.resume();
            }
        }
        mOnFocusFlag = false;
        mCloseVideo = false;
        // The first resume follows creation and sends no foreground event; every later resume
        // sends onApplicationWillEnterForeground to the script.
        if (firstResume) {
            notifyApplicationWillEnterForeground();
        } else {
            firstResume = true;
        }
        PelmeVex.appWillEnterForeground(this);
        Loggy.activity("onResume()");
    }
    /**
     * This and the notify methods below each start a new thread that runs a single script call, so
     * the calling thread never waits for ScriptManager.
     */
    private void notifyApplicationDidEnterBackground() {

        Loggy.activity("Did Enter background");
        new Thread(new Runnable() {
            @Override
            public void run() {

                applicationDidEnterBackground();
            }
        }).start();
    }
    private void notifyApplicationWillEnterForeground() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                applicationWillEnterForeground();
            }
        }).start();
    }
    private void notifyOrientationDidChange(final int value, final int w, final int h) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                orientationDidChange(value, w, h);
            }
        }).start();
    }
    /**
     * After a calendar insert, this runs orientationWillChange on a new thread, which executes
     * onOrientationWillChange() in the page.
     */
    private void notifyCalendarEvent() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                orientationWillChange();
            }
        }).start();
    }
    /**
     * Passes the photo result, which is a MediaStore URI string, "null" or "error", to the
     * script's onShouldRotateToOrientation on a new thread.
     */
    private void notifyPhotoCaptured(final String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                shouldRotateToOrientation(url);
            }
        }).start();
    }
    /**
     * Exceptions from the duration script call are logged rather than left to reach the default
     * handler that kills the process.
     */
    private void notifyPlayerDurationAvailable() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playerDurationAvailable();
                } catch(Exception ex) {
                    Loggy.activity("error : in notifyPlayerDuration", ex);
                }
            }
        }).start();
    }
    private void notifyPlayerPlaybackDidFinish() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                playerPlaybackDidFinish();
                // When closing, the video view is collapsed with a zero frame after the script is
                // told that playback finished, which hides it.
                if (mCloseVideo) {
                    setupVideoViewPosition(0, 0, 0, 0);
            }
        }
        }).start();

    }
    private void notifyOnWillClose() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                onOnWillClose();
                }
        }).start();
    }
    private void notifyPlayerPlaybackStateDidChange() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                playerPlaybackStateDidChange();
            }
        }).start();
    }
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        mOnFocusFlag = hasFocus;
        Loggy.activity("onWindowFocusChanged(" + hasFocus + ")");
        if (hasFocus) {
            Loggy.activity("onWindowFocus from resume");
            if (videoView != null) {
                setupVideoViewListener();
                Loggy.activity("onPause() seek= " + lastCurrentPlaybackTime + "=" + currentPlaybackTime);
                videoView.requestFocus();
                videoView.seekTo(lastCurrentPlaybackTime);
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_PLAYBACK_FINISHED, playbackFinished);
        
        if(videoView != null) {
            state.putBoolean(KEY_IS_PLAYING, videoView.isPlaying());
        }
        
        if(playbackFinished) {
            state.putInt(KEY_CURRENT_PLAYBACK_TIME, 0);
        } else {
            Loggy.activity("onPauseSaveInstance = " + currentPlaybackTime);
            state.putInt(KEY_CURRENT_PLAYBACK_TIME, currentPlaybackTime);
        }
    }
    @Override
    protected void onStart() {

        super.onStart();
        Loggy.activity("onStart");
        // Binds on every start; onStop unbinds, and the webView check in onServiceConnected keeps
        // the UI from being rebuilt.
        bindService(new Intent(this, PelmeVexService.class), connection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {

        super.onStop();
        // Listeners are dropped and the video is suspended before unbinding; onWindowFocusChanged
        // installs the listeners again.
        removeVideoViewListener();
        if (videoView != null) {
            videoView.suspend();
        }
        if (boundToService) {
            Loggy.activity("unbind");
            unbindService(connection);
        }
        Loggy.activity("onStop()");
    }
    private void removeVideoViewListener() {

        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setPlaybackListener(null);
        }
    }
    /**
     * Connects player events to the trackers and the page. Preparation records the duration.
     * Completion marks playback finished. Every finished seek restarts playback. State changes
     * update playbackState and are reported to the script.
     */
    private void setupVideoViewListener() {

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Loggy.player("onPrepared");
                if(moat != null) {
                    Loggy.player("onPrepared");
                    moat.trackVideoAd(ad,mp,videoView);
                }
                if(iasTracker != null){
                    iasTracker.iAsVideoStartedEvent();
                }
                duration = videoView.getDuration();
                Loggy.activity("duration" + Integer.toString(duration));
                notifyPlayerDurationAvailable();
                // Makes every seekTo, whether from play(), focus return or a user seek, resume
                // playback once it completes.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(MediaPlayer mp) {
                        videoView.start();
                    }
                });
            }

        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackFinished = true;
                Loggy.player("onCompletion");
                if(moat != null) {
                    Loggy.activity("adTracker onCompletion");
                    moat.videoComplete();
                }
                if(iasTracker != null){
                    iasTracker.iASCompletionEvent();
                }
                notifyPlayerPlaybackDidFinish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Loggy.activity("VideoView.onError(" + mp + ", " + what + ", " + extra);
                Loggy.activity("VideoView onError");
                // Only an unknown error with extra 0 is reported as handled. Every other error
                // returns false to the caller.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == 0) {
                    return true;
                }
                return false;
            }
        });
        // Example of a seek: playing (1), then seek forward (4), then seek stopped, which restores
        // 1. Started is the only transition that does not notify the script.
        videoView.setPlaybackListener(new PlaybackListener() {
            private int lastState;

            @Override
            public void onPlaybackStarted() {

                Loggy.player("playbackState onPlaybackStarted()");
                playbackState = 1;
            }

            @Override
            public void onPlaybackPaused() {

                Loggy.player("playbackState onPlaybackPaused()");
                playbackState = 2;
                notifyPlayerPlaybackStateDidChange();
               }

            @Override
            public void onPlaybackStopped() {

                Loggy.player("playbackState onPlaybackStopped");
                playbackState = 0;
                notifyPlayerPlaybackStateDidChange();

            }

            @Override
            public void onSeekForwardStarted() {

                Loggy.player("playbackState onSeekForwardStarted()");
                lastState = playbackState;
                playbackState = 4;
                notifyPlayerPlaybackStateDidChange();
            }

            @Override
            public void onSeekBackwardStarted() {

                Loggy.player("playbackState onSeekBackwardStarted()");
                lastState = playbackState;
                playbackState = 5;
                notifyPlayerPlaybackStateDidChange();
            }

            @Override
            public void onSeekStopped() {

                Loggy.player("playbackState onSeekStopped()");
                playbackState = lastState;
                notifyPlayerPlaybackStateDidChange();
            }
        });
    }
    /**
     * Builds the player from the url, controlStyle and frame fields stored by newPlayer,
     * setControlStyle and setFrame. The view is not added to the layout here; play() adds it.
     */
    private void initVideoView() {
        Loggy.activity("initVideoView()");
        videoView = new PelmeVexVideoView(getApplicationContext());
        videoView.setLayoutParams(createWrapContentLayoutParams());
        setupVideoViewListener();
        String url = this.url;
        videoView.setVideoURI(Uri.parse(url));
        setupVideoViewControlStyle(controlStyle);
        setupVideoViewPosition(x, y, width, height);
        // Drag moves on the ad page are consumed, so the content cannot scroll under the video.
        // Other touches still reach the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

    }
    /**
     * Fills the whole RelativeLayout with zero margins. It is used when a media controller is
     * shown.
     */
    private void setupFulscreenVideoView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        Loggy.activity("setupFulscreenVideoView()");
        videoView.setLayoutParams(params);
    }
    /**
     * Any non-zero style shows a MediaController and makes the view fill the layout. Style 0
     * removes the controller and leaves the current layout as it is.
     */
    private void setupVideoViewControlStyle(int style) {
        if (style != 0) {
            if (videoView != null) {
                videoView.setMediaController(new MediaController(this));
                setupFulscreenVideoView();
            }
        } else {
            if (videoView != null) {
                videoView.setMediaController(null);
            }
        }
    }


    /**
     * Always runs on the UI thread, so it can be called from the notify threads. A zero width or
     * height hides the view. A non-zero frame sizes it to width by height, offset left by x and
     * down by y, and puts its surface on top.
     */
    private void setupVideoViewPosition(final int x, final int y, final int width, final int height) {
        Loggy.activity("setupVideoViewPosition");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( width == 0 || height == 0) {
                    Loggy.activity("hiding video view");
                    Loggy.activity("video view is 0");
                    if (videoView != null) {
                        videoView.setBackgroundColor(Color.BLACK);
                        Loggy.activity("AdState = " +ad.getType());
                        // A "vast" ad hides the view immediately. Any other type turns the view
                        // black and hides it after 1000 ms, and the type is checked again when the
                        // delay ends.
                        if(ad.getType().equals("vast")){
                            try{
                                videoView.setVisibility(View.GONE);
                            }catch(Exception ex){
                                Loggy.API("problem encountered in user code",ex);
                            }
                        }else{
                            Loggy.activity("VideoComplete = " +playbackState);
                            new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                       if (videoView != null ) {
                                           if(!ad.getType().equals("vast")){
                                            try{
                                                videoView.setVisibility(View.GONE);
                                               }catch(Exception ex){
                                                   Loggy.API("problem encountered in user code",ex);
                                               }
                                           }
                                    }
                                }
                            }, 1000);
                        }

                    }
                } else {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    params.leftMargin = x;
                    params.topMargin = y;
                    if (videoView != null) {
                        videoView.setLayoutParams(params);
                        videoView.setZOrderOnTop(true);
                        videoView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
    /**
     * Picks the position in milliseconds to report. A finished video reports its full duration. A
     * saved position above 0 gives the live position while playing and the saved value otherwise.
     * A fresh video that is playing gives the live position and clears the black background.
     * Anything else gives the last reported value.
     */
    private int getInternalPlaybackTime() {
        if (playbackFinished) {
            int duration = videoView.getDuration();
            return duration;
        } else if (currentPlaybackTime > 0) {
            if (videoView.isPlaying()) {
                return videoView.getCurrentPosition();
            }
            return currentPlaybackTime;
        } else if (videoView.isPlaying()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }
            });

            return videoView.getCurrentPosition();
        } else {
            return lastCurrentPlaybackTime;
        }

    }
    /**
     * The url is placed inside single quotes in the script text without escaping, so a quote in it
     * ends the string literal.
     */
    private void shouldRotateToOrientation(String url) {
        ScriptManager.getInstance().execJS("onShouldRotateToOrientation('" + url + "')");
    }
    private void applicationDidEnterBackground() {
        ScriptManager.getInstance().execJS("onApplicationDidEnterBackground()");
    }
    private void applicationWillEnterForeground() {
        ScriptManager.getInstance().execJS("onApplicationWillEnterForeground()");
    }
    private void orientationWillChange() {
        ScriptManager.getInstance().execJS("onOrientationWillChange()");
    }
    /**
     * Example: value 3 with a display of 1920 by 1080 produces onOrientationDidChange(3, 1920,
     * 1080).
     */
    private void orientationDidChange(int value, int w, int h) {
        ScriptManager.getInstance().execJS("onOrientationDidChange(" + value + ", " + w + ", " + h + ")");
    }
    private void playerDurationAvailable() {
        ScriptManager.getInstance().execJS("onPlayerDurationAvailable()");
    }
    private void playerPlaybackDidFinish() {
        ScriptManager.getInstance().execJS("onPlayerPlaybackDidFinish()");
    }
    private void playerPlaybackStateDidChange() {
        ScriptManager.getInstance().execJS("onPlayerPlaybackStateDidChange()");
        }
    private void onOnWillClose() {
        ScriptManager.getInstance().execJS("onWillClose()");
    }
    
    private class PelmeVexWebViewClient extends WebViewClient {

        // expects "...url=<target>&local=<true|false>"
        private void openClickOut(String url) {
            String[] click = url.split("url=");
            if(click != null && click.length > 1 && click[1] != null ){
                String[] clickFinal = click[1].split("&(?=local=)");
                if(clickFinal != null && clickFinal.length > 1 && clickFinal[0] != null && clickFinal[1] != null){
                    if(clickFinal[1].equals("local=true")){
                        ad.clicked = true;
                    Intent intentOut;   
                    try{
                            intentOut = new Intent(AdViewActivity.this, ClickOutActivity.class);
                    intentOut.putExtra("url",clickFinal[0]);
                    intentOut.putExtra("title", ad.getBrandName());
                    startActivity(intentOut);
                }catch(ActivityNotFoundException ex){
                        openURL(clickFinal[0]);
                    }
                }else{
                        openURL(clickFinal[0]);
                }
            }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Once the page has loaded, the script receives the online status, the current volume
            // and, if present, the ad's JSON payload.
            sendOnlineStatus(OfflineMetrics.getInstance(getApplicationContext()).isInternetAvailable());
            if(contentObserver != null){
                setVolumeForJS(contentObserver.currentVolumeRightNow());
        }
            if(ad.getDfpJSON() != null){
                // send back the DFP JSON here
                ScriptManager.getInstance().execJS("receivePayload("+ad.getDfpJSON()+")");
            }
        } 
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
            Loggy.adViewGroup("URL FOR MBRIX: " + url);
            if (url.startsWith("mbrix://calendar_")) {
                addCalendarEvent(Long.valueOf(url.split("_")[1]), Long.valueOf(url.split("_")[2]), url.split("_")[3], url.split("_")[4], url.split("_")[5]);
            } else if (url.equals("mbrix://camera")) {
                dispatchTakePictureIntent();
            } else if (url.startsWith("mbrix://vibrate_")) {
                vibrateDevice(Long.valueOf(url.split("_")[1]));
            } else if (url.startsWith("mbrix://videotop")) {
                Loggy.activity("VideoStop");
                if (AdViewActivity.this.relativeLayout == null) {
                    return true;
                }

                // Puts the video layer above the WebView and makes its background transparent.
                AdViewActivity.this.relativeLayout.bringToFront();
                if (relativeLayout != null) {
                    relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                // Before API 19, bringToFront needs a requestLayout and invalidate on the parent
                // to take effect.
                if (Build.VERSION.SDK_INT < 19) {
                    AdViewActivity.this.rootLayout.requestLayout();
                    AdViewActivity.this.rootLayout.invalidate();
                }
            } else if (url.startsWith("mbrix://webviewtop")) {
                if (webView == null) {
                    return true;
                }
                // Puts the WebView back on top and blacks out the video layer behind it.
                webView.bringToFront();
                if (relativeLayout != null) {
                    relativeLayout.setBackgroundColor(Color.BLACK);
                }
                if (Build.VERSION.SDK_INT < 19) {
                    AdViewActivity.this.rootLayout.requestLayout();
                    AdViewActivity.this.rootLayout.invalidate();
                }

            } else if (url.equals("mbrix://landscape")) {
                Loggy.log("mbrix-url-calls", "setLandscape orientation");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (url.equals("mbrix://portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (url.equals("mbrix://sensor")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else if (url.startsWith("mbrix://command")) {
                String command = url.replace("mbrix://command?cmd=", "");
                ScriptManager.getInstance().execCommand(command);
            } else if (url.equals("mbrix://allow-back")) {
                backButtonEnabled = true;
            } else if (url.startsWith("mbrix://metrics")){
                String[] splitUrl = url.split("metrics");
                String metricsUrl = TrackerManager.getInstance().getURL().split("\\?")[0] + splitUrl[1];
                if(OfflineMetrics.getInstance(getApplicationContext()).isInternetAvailable()){
                    OfflineMetrics.getInstance(getApplicationContext()).postMetricEventViaWebView(metricsUrl);
                }else{
                    addMetricsToDB(metricsUrl);
            }
            } else if (url.equals("mbrix://optin")) {
                if(moat != null) {moat.startWebTracking();}
                if(iasTracker != null) {iasTracker.recordOptIn();}
            } else if(url.startsWith("mbrix://open?url=")){
                openClickOut(url);
            } else if (url.equals("mbrix://close")) {
                Loggy.activity("AdViewCloseEvent");
                if (contentObserver != null) {
                    contentObserver.unregisterService();
                }
                if(moat != null){ moat.stopAdTracker();}
                if(iasTracker != null){ iasTracker.stopiASSession();}
                mCloseVideo = true;
                ad.notifyClose();
                Notifier.getInstance().notifyClosed(AdViewActivity.this, ad);
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                notifyPlayerPlaybackDidFinish();
                Loggy.activity("finish: closed properly");
                
                closingAd = true;
                finish();
                // Close is the only branch that returns false, so the WebView is allowed to handle
                // this URL. Every other URL, matched or not, is dropped.
                return false;
            }
            return true;
        }
    }
    public void setVolumeForJS(final float volume){
        ScriptManager.getInstance().execJS("MBRIX.setVolume(" + volume + ")");
    }
    public void sendOnlineStatus(boolean online){
        ScriptManager.getInstance().execJS("MBRIX.isOnline(" + Boolean.toString(online) + ")");
    }
    /**
     * Vibration only happens when the service reports it is allowed. Any failure is logged, not
     * thrown.
     */
    public void vibrateDevice(long milli){

        try {
            if (PelmeVexService.canVibrate()) {
                Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(milli);
            }
        } catch (Exception e) {
            Loggy.activity("Vibrate Exception", e);
        }
    }

    /**
     * Request code 0 ties the camera result to onActivityResult. Without a camera app the script
     * receives "error" at once.
     */
    private void dispatchTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, 0);
        } else {
            // no camera available
            Loggy.activity("No camera avail");
            notifyPhotoCaptured("error");
        }
    }
    @SuppressLint("NewApi")
    public void addCalendarEvent(final long from, final long to, final String title, final String details, final String location) {

        if (!PelmeVexService.canWriteCalendar()) {
            Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, from).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, to)
                    .putExtra(Events.TITLE, title).putExtra(Events.DESCRIPTION, details).putExtra(Events.EVENT_LOCATION, location)
                    .putExtra(Events.SELF_ATTENDEE_STATUS, Events.STATUS_CONFIRMED).putExtra(Events.EVENT_TIMEZONE, "UTC");
            startActivity(intent);
        } else {
            try {

                ContentValues cv = new ContentValues();
                cv.put(Events.DTSTART, from);
                cv.put(Events.DTEND, to);
                cv.put(Events.TITLE, title);
                cv.put(Events.DESCRIPTION, details);
                cv.put(Events.EVENT_LOCATION, location);
                cv.put(Events.CALENDAR_ID, 1);
                cv.put(Events.SELF_ATTENDEE_STATUS, Events.STATUS_CONFIRMED);
                cv.put(Events.EVENT_TIMEZONE, "UTC");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getContentResolver().insert(Events.CONTENT_URI, cv);
                } else {
                    // Before API 14 the event goes to the legacy calendar provider URI.
                    Uri calUri = Uri.parse("content://calendar/events");
                    getContentResolver().insert(calUri, cv);
                }
                notifyCalendarEvent();
            } catch (Exception ex) {
                Loggy.activity("Calendar permission issue", ex);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), imageBitmap, null, null);
            notifyPhotoCaptured(Uri.parse(path).toString());
        } else {
            notifyPhotoCaptured("null");
        }
    }
    @Override
    public void newPlayer(String url) {
        Loggy.log("DisplayHost", "newPlayer('" + url + "')");
        this.url = url;
        mVideoViewAudioFile = false;
        String[] arrayUrl = url.split("\\.");
        int length = arrayUrl.length;
        if (url.length() == 0) {
            mVideoViewAudioFile = true;
        } else if (length > 0 && arrayUrl[length - 1].equalsIgnoreCase("mp3")) {
            mVideoViewAudioFile = true;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Loggy.activity("onNewPlayer()");
                        initVideoView();
                    }
                }, 500);
            }
        });
    }
    @Override
    public void play() {
        Loggy.log("DisplayHost", "play()");
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Loggy.log("DisplayHost", "play() in activity");
                if (!mVideoViewAdded) {
                    // Clears relativeLayout before adding the video, so only one player view sits
                    // in it.
                    relativeLayout.removeAllViews();
                    relativeLayout.addView(videoView);
                    if (!mVideoViewAudioFile) {
                        mVideoViewAdded = true;
                    }
                    videoView.start();
                }
                if (currentPlaybackTime > 0 && !playbackFinished) {
                    Loggy.activity("onPause current = " + currentPlaybackTime);
                    videoView.seekTo(currentPlaybackTime);
                } else {
                    if(!playbackFinished) {
                    Loggy.activity("onPause currentLast = " + lastCurrentPlaybackTime);
                    videoView.seekTo(lastCurrentPlaybackTime);
                }
                }
                playbackFinished = false;
                if (playbackState != 2 && playbackState != 1) {
                    Loggy.activity("PlayVideo " + videoView.getCurrentPosition());
                }
            }
        });
    }
    @Override
    public void pause() {
        Loggy.log("DisplayHost", "pause()");
        videoView.pause();
    }
    @Override
    public void stop() {
        Loggy.log("DisplayHost", "stop()");
        if (!playbackFinished) {
            videoView.stopPlayback();
        }
    }
    @Override
    public void setControlStyle(int controlStyle) {
        Loggy.log("DisplayHost", "setControlStyle('" + controlStyle + "')");
        this.controlStyle = controlStyle;
        setupVideoViewControlStyle(controlStyle);
    }
    @Override
    public int getControlStyle() {
        Loggy.log("DisplayHost", "getControlStyle()");
        return 0;
    }
    @Override
    public float getCurrentPlaybackTime() {
        Loggy.log("DisplayHost", "getCurrentPlaybackTime()");
        lastCurrentPlaybackTime = getInternalPlaybackTime();
        Loggy.player("currentPlaybackTime(" + (lastCurrentPlaybackTime / (float) TIME_FACTOR) + ")");
        if (lastCurrentPlaybackTime < 0.00001) {
            return 0;
        }
        return lastCurrentPlaybackTime / (float) TIME_FACTOR;
    }
    @Override
    public void setFrame(int x, int y, int width, int height) {
        Loggy.log("DisplayHost", "setFrame('" + x + "', '" + y + "', '" + width + "', '" + height + "')");

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setupVideoViewPosition(x, y, width, height);
    }
    @Override
    public HashMap<String,String> getSession() {
        Loggy.log("DisplayHost", "getSession()");
        return getMapSession();
    }
    /**
     * Static, so it can be read without an activity. Numbers and flags are turned into text with
     * string concatenation, so a null getter result becomes "null".
     */
    public static HashMap<String,String> getMapSession(){
        HashMap<String, String> sessionMap = new HashMap<String, String>();
        sessionMap.put(UDID_KEY, PelmeVexService.getStoredDeviceId());
        sessionMap.put(SID_KEY, PelmeVexService.getSessionId());
        sessionMap.put(APPID_KEY, PelmeVexService.getAppId());
        sessionMap.put(BUNDLE_KEY,PelmeVexService.getAppBundle());
        sessionMap.put(OPTOUT_KEY, "" + PelmeVexService.getAdTrackingOptOutFlag());
        sessionMap.put(LAT_KEY, "" + PelmeVexService.getLatitude());
        sessionMap.put(LONG_KEY, "" + PelmeVexService.getLongitude());
        sessionMap.put(CARRIER_KEY, PelmeVexService.getCarrier());
        sessionMap.put(MODEL_KEY, Build.MODEL);
        sessionMap.put(MANU_KEY, Build.MANUFACTURER);
        sessionMap.put(OSVER_KEY, Build.VERSION.RELEASE);
        sessionMap.put(SDKVER_KEY, "1.8.2");
        sessionMap.put(VIBRATE_KEY, ""+PelmeVexService.canVibrate());
        sessionMap.put(CAMERA_KEY, ""+PelmeVexService.canTakePhoto());
        sessionMap.put(CALENDAR_KEY, ""+PelmeVexService.canWriteCalendar());
        sessionMap.put(PUBLIC_IP_ADDRESS, ""+PelmeVexService.getPublicIpAddress());
        sessionMap.put(OFFLINE_METRICS, Boolean.toString(PelmeVexService.getManifestManager().getManifest().hasOfflineMetrics()));
        sessionMap.put(SDK_BUILD_NUM, "002");
        sessionMap.put(IS_NATIVE_VIDEO, Boolean.toString(PelmeVexService.getManifestManager().getManifest().getDeveloper().isNativeVideo()));
        sessionMap.put(MOAT, Boolean.toString(Moat.isMoatEnabled()));
        sessionMap.put(IAS, Boolean.toString(iAS.isiASEnabled()));
        Loggy.delegate("sessionMap: "+sessionMap);
        return sessionMap;
    }
    @Override
    public void rewardConfirmation() {
        Loggy.log("DisplayHost", "rewardConfirmation()");
        ad.notifyRewardConfirmation(getApplicationContext());
    }
    @Override
    public void openURL(String url) {
        Loggy.log("DisplayHost", "openURL('" + url + "')");
        if(iasTracker != null){
            iasTracker.iASClickEvent();
        }
        ad.clicked = true;
        Intent browserActivity = new Intent(Intent.ACTION_VIEW);
        browserActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserActivity.setData(Uri.parse(url));
        startActivity(browserActivity);

    }
    @Override
    public HashMap<String,String> getSocialVars() {
        Loggy.log("DisplayHost", "getSocialVars()");
        return ad.getMbrixVars();
    }
    /**
     * Default handler installed by onCreate. It passes the exception to the handler that was in
     * place when it was built, then ends the whole process with exit code 10.
     */
    public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Activity myContext;
        private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        public ExceptionHandler(final Activity context) {

            myContext = context;
        }
        @Override
        public void uncaughtException(final Thread thread, final Throwable exception) {

            Loggy.activity("uncought excpetion", exception);
            // the app's own handler (e.g. its crash reporting) hears of it first
            if (previous != null) {
                previous.uncaughtException(thread, exception);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
    public void addMetricsToDB(String urlPart){
        OfflineMetrics.getInstance(getApplicationContext()).addMetricURLToDB(urlPart);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }
    
    @Override
    public void onBackPressed() {
        Loggy.activity("onBackPressed()");
        if(backButtonEnabled){
            if(!backPressed){
                backPressed =true;
                if(moat != null) {
                    moat.stopAdTracker();
                }
                if(iasTracker != null){
                    iasTracker.stopiASSession();
                }
                TrackerManager.getInstance().postEvent("OnBackPressed", "Closed", ad);
                notifyOnWillClose();
                mCloseVideo = true;
                ad.notifyClose();
                Notifier.getInstance().notifyClosed(AdViewActivity.this, ad);
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                notifyPlayerPlaybackDidFinish();
                Loggy.activity("finish: closed properly");
                closingAd = true;
                finish();
            }
        }
    }
    
    /**
     * Accessors for the view tree built by createUI. They return null until the service has
     * connected.
     */
    public FrameLayout getLayout(){
        return rootLayout;
    }
    
    public RelativeLayout getRelativeLayout(){
        return relativeLayout;
    } 
    
    public WebView getWebView(){
        return webView;
        }
}
