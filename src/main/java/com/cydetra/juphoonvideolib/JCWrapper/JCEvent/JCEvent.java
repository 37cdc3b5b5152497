/*
 * Base event carried on EventBus. Subscribers switch on getEventType, which is fixed at
 * construction, and subclasses add the details that belong to each type.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

/**
 * An event of the video-call service, posted on EventBus; subclasses carry the details.
 */
public class JCEvent {

    public enum EventType {
        LOGIN,
        CALL_ADD,
        CALL_UPDATE,
        CALL_REMOVE,
        CALL_UI,
        CALL_MESSAGE_RECEIVED,
        MESSAGE,
        STORAGE,
        ACCOUNT_QUERY_USER_STATUS,
        CONFERENCE_JOIN,
        CONFERENCE_STOP,
        CONFERENCE_QUERY,
        CONFERENCE_MESSAGE_RECEIVED
    }

    /**
     * Final and set only by the constructor, so an event's type never changes after posting.
     */
    private final EventType eventType;

    public JCEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
