// Stand-in for IAS Avid (viewability): the video events a session is told of; it keeps the last one.
package com.integralads.avid.library.pelmevex.session;

public class AvidVideoPlaybackListener {
    private String last;

    public void recordAdLoadedEvent() { last = "loaded"; }
    public void recordAdStartedEvent() { last = "started"; }
    public void recordAdVideoStartEvent() { last = "videoStart"; }
    public void recordAdPlayingEvent() { last = "playing"; }
    public void recordAdPausedEvent() { last = "paused"; }
    public void recordAdCompleteEvent() { last = "complete"; }
    public void recordAdClickThruEvent() { last = "clickThru"; }
    public void recordAdStoppedEvent() { last = "stopped"; }
    public void recordAdUserCloseEvent() { last = "userClose"; }
}
