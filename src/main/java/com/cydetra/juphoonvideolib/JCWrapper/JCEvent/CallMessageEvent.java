/*
 * Bundles a message received during a call with the sending user id and the call item, under the
 * CALL_MESSAGE_RECEIVED event type.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

import com.juphoon.cloud.JCCallItem;

public class CallMessageEvent extends JCEvent {
    public String userId;
    public String message;
    public JCCallItem callItem;

    public CallMessageEvent(String userId, String message, JCCallItem callItem) {
        super(EventType.CALL_MESSAGE_RECEIVED);
        this.userId = userId;
        this.message = message;
        this.callItem = callItem;
    }
}
