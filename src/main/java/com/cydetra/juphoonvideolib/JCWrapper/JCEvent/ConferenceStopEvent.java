/*
 * Signals that a conference stopped, with a success flag and an integer reason, typed
 * CONFERENCE_STOP.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

public class ConferenceStopEvent extends JCEvent {
    public boolean success;
    public int reason;

    public ConferenceStopEvent(boolean success, int reason) {
        super(EventType.CONFERENCE_STOP);
        this.success = success;
        this.reason = reason;
    }
}
