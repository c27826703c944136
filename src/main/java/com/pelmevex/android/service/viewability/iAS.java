/*
 * Drives AVID viewability sessions for an ad activity in one of two modes fixed at construction.
 * Native video uses a managed session whose playback listener gets load, start, pause, resume,
 * click, completion and stop events. The other mode opens a video session over the WebView, with
 * the activity's RelativeLayout as a friendly obstruction, and recordOptIn sends its ready event.
 * startiASSession must run first, because the event methods read the session field it sets. Each
 * public method rechecks the manifest flag, and most work is posted to the WebView's queue, so it
 * runs on the UI thread in call order.
 */
package com.pelmevex.android.service.viewability;

import com.integralads.avid.library.pelmevex.session.AvidAdSessionManager;
import com.integralads.avid.library.pelmevex.session.AvidManagedVideoAdSession;
import com.integralads.avid.library.pelmevex.session.AvidVideoAdSession;
import com.integralads.avid.library.pelmevex.session.ExternalAvidAdSessionContext;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

public class iAS {
    private AdViewActivity adViewActivity;
    private AvidManagedVideoAdSession avidManagedVideoAdSession;
    private AvidVideoAdSession avidVideoAdSession;
    /**
     * Chooses which of the two session fields the methods use.
     */
    private boolean isNativeVideo;
    /**
     * Set when the first start event is queued and never reset, so only one video-start event is
     * posted per instance.
     */
    private boolean videoStarted;

    public iAS(AdViewActivity adViewActivity, boolean isNativeVideo) {
        this.adViewActivity = adViewActivity;
        this.isNativeVideo = isNativeVideo;
    }

    public static boolean isiASEnabled() {
        // Not cached: every event method reads this manifest flag again.
        return PelmeVexService.getManifestManager().getManifest().getDeveloper().getIas();
    }

    public void iASClickEvent() {
        if (isiASEnabled()) {
            if (isNativeVideo) {
                // Posted so the listener call runs on the UI thread after the session creation
                // that startiASSession queued on the same WebView.
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdClickThruEvent();
                    }
                });
            }
        }
    }

    public void iASCompletionEvent() {
        if (isiASEnabled()) {
            if (isNativeVideo) {
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdCompleteEvent();
                    }
                });

            }
        }
    }

    public void iASPauseEvent() {
        if (isiASEnabled()) {
            if (isNativeVideo) {
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        if(avidManagedVideoAdSession.getAvidVideoPlaybackListener()!=null) {
                            avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdPausedEvent();
                        }
                    }
                });

            }
        }
    }

    public void iASResumeEvent() {
        if (isiASEnabled()) {
            if (isNativeVideo) {
                // Runs on the caller's thread, unlike the posted events, so it does not wait
                // behind work queued on the WebView.
                avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdPlayingEvent();
            }
        }
    }


    public void iAsVideoStartedEvent() {
        if (isiASEnabled() && !videoStarted) {
            if (isNativeVideo) {
                // Set before posting, so a second call that arrives before the post runs is still
                // skipped.
                videoStarted = true;
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdVideoStartEvent();
                    }
                });
            }
        }
    }

    public void recordOptIn() {
        if (isiASEnabled()) {
            // Uses runOnUiThread rather than a WebView post. avidVideoAdSession is null in native
            // mode or before startiASSession, and the check turns the ready event into a no-op
            // then.
            adViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Loggy.adViewGroup("AVID IAS2");
                    if(avidVideoAdSession != null) {
                        avidVideoAdSession.getAvidDeferredAdSessionListener().recordReadyEvent();
                    }
                }
            });
        }
    }

    public void startiASSession() {
        if (isiASEnabled()) {

            // One context serves both branches; it is final so the posted Runnable can capture it.
            final ExternalAvidAdSessionContext avidAdSessionContext = new ExternalAvidAdSessionContext("1.8.2002", true);
            if (isNativeVideo) {
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Creation, binding to the WebView and activity, then the loaded and
                        // started events all run in one task, so no other posted event can run
                        // between them.
                        avidManagedVideoAdSession = AvidAdSessionManager.startAvidManagedVideoAdSession(adViewActivity.getApplicationContext(),
                                avidAdSessionContext);
                        avidManagedVideoAdSession.registerAdView(adViewActivity.getWebView(), adViewActivity);
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdLoadedEvent();
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdStartedEvent();
                    }
                });
            } else {
                Loggy.adViewGroup("AVID IAS");
                // Unlike the native branch, this runs directly on the calling thread; registering
                // the RelativeLayout as a friendly obstruction keeps it from counting against the
                // ad's visibility.
                avidVideoAdSession = AvidAdSessionManager.startAvidVideoAdSession(adViewActivity, avidAdSessionContext);
                avidVideoAdSession.registerAdView(adViewActivity.getWebView(), adViewActivity);
                avidVideoAdSession.registerFriendlyObstruction(adViewActivity.getRelativeLayout());
            }
        }
    }

    public void stopiASSession() {
        if (isiASEnabled()) {
            if (isNativeVideo) {
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Stopped, then user-close, then endSession in one task, so the session
                        // ends only after both events are recorded.
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdStoppedEvent();
                        avidManagedVideoAdSession.getAvidVideoPlaybackListener().recordAdUserCloseEvent();
                        avidManagedVideoAdSession.endSession();
                    }
                });
            } else {
                adViewActivity.getWebView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Null when the session was never started in this mode, and ending is
                        // skipped then.
                        if(avidVideoAdSession != null) {
                            avidVideoAdSession.endSession();
                        }
                    }
                });
            }
        }
    }
}
