/*
 * Reports a conference query result: an integer result code, a success flag, a count and the query
 * info object, all fixed at construction under CONFERENCE_QUERY.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

import com.juphoon.cloud.JCMediaChannelQueryInfo;

public class ConferenceQueryEvent extends JCEvent {
    public int resultCode;
    public boolean success;
    public int count;
    public JCMediaChannelQueryInfo queryInfo;

    public ConferenceQueryEvent(int resultCode, boolean success, int count, JCMediaChannelQueryInfo queryInfo) {
        super(EventType.CONFERENCE_QUERY);
        this.resultCode = resultCode;
        this.success = success;
        this.count = count;
        this.queryInfo = queryInfo;
    }
}
