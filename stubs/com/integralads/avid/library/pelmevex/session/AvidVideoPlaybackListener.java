// Stand-in for IAS Avid (viewability): the video events a session is told of; it measures nothing.
package com.integralads.avid.library.pelmevex.session;

public class AvidVideoPlaybackListener {
    public void recordAdLoadedEvent() { }
    public void recordAdStartedEvent() { }
    public void recordAdVideoStartEvent() { }
    public void recordAdPlayingEvent() { }
    public void recordAdPausedEvent() { }
    public void recordAdCompleteEvent() { }
    public void recordAdClickThruEvent() { }
    public void recordAdStoppedEvent() { }
    public void recordAdUserCloseEvent() { }
}
