/*
 * Reports that a call was removed, holding the call item, an integer reason code and the call id,
 * typed as CALL_REMOVE.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

import com.juphoon.cloud.JCCallItem;

public class CallRemoveEvent extends JCEvent {
    public JCCallItem callItem;
    public int reason;
    public String callId;

    public CallRemoveEvent(JCCallItem callItem, int reason, String callId) {
        super(EventType.CALL_REMOVE);
        this.callItem = callItem;
        this.reason = reason;
        this.callId = callId;
    }
}
