// Stand-in for the Juphoon JC SDK call item (one call of the in-memory call model).
package com.juphoon.cloud;

import java.util.UUID;

public class JCCallItem {
    public static final int STATE_PENDING = 1;
    public static final int STATE_TALKING = 3;
    public static final int DIRECTION_IN = 0;
    public static final int DIRECTION_OUT = 1;

    private final String callId = UUID.randomUUID().toString();
    private final String userId;
    private final int direction;
    private final boolean video;
    private final String extraParam;
    int state = STATE_PENDING;
    long talkingBeginTime;

    JCCallItem(String userId, int direction, boolean video, String extraParam) {
        this.userId = userId;
        this.direction = direction;
        this.video = video;
        this.extraParam = extraParam;
    }

    public String getCallId() {
        return callId;
    }

    public String getUserId() {
        return userId;
    }

    public int getState() {
        return state;
    }

    public int getDirection() {
        return direction;
    }

    public boolean getVideo() {
        return video;
    }

    public boolean getActive() {
        return state == STATE_TALKING;
    }

    public String getRenderId() {
        return userId;
    }

    public boolean getUploadVideoStreamSelf() {
        return video && state == STATE_TALKING;
    }

    public boolean getUploadVideoStreamOther() {
        return video && state == STATE_TALKING;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public long getTalkingBeginTime() {
        return talkingBeginTime;
    }
}
