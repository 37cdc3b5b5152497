/*
 * Wraps a message received in a conference with its conference id and sender user id, passed up as
 * CONFERENCE_MESSAGE_RECEIVED.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

public class ConferenceMessageEvent extends JCEvent {
    public String conferenceId;
    public String userId;
    public String message;

    public ConferenceMessageEvent(String conferenceId, String userId, String message) {
        super(EventType.CONFERENCE_MESSAGE_RECEIVED);
        this.conferenceId = conferenceId;
        this.userId = userId;
        this.message = message;
    }
}
