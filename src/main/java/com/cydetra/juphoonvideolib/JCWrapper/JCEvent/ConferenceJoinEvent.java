/*
 * Holds the outcome of joining a conference: a success flag, an integer reason and the conference
 * id, under the CONFERENCE_JOIN type.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

public class ConferenceJoinEvent extends JCEvent {
    public boolean success;
    public int reason;
    public String conferenceId;

    public ConferenceJoinEvent(boolean success, int reason, String conferenceId) {
        super(EventType.CONFERENCE_JOIN);
        this.success = success;
        this.reason = reason;
        this.conferenceId = conferenceId;
    }
}
