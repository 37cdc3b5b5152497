// Stand-in for the Juphoon JC SDK call service: an in-memory list of calls. Calls to or from the
// watch are not carried anywhere; receiveCall plays the far side ringing in.
package com.juphoon.cloud;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class JCCall {
    private final JCClient client;
    private final JCCallCallback callback;
    private final List<JCCallItem> callItems = new ArrayList<>();

    private JCCall(JCClient client, JCCallCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public static JCCall create(JCClient client, JCMediaDevice mediaDevice, JCCallCallback callback) {
        return new JCCall(client, callback);
    }

    /** Places an outgoing call; refused when not logged in or with no callee. */
    public boolean call(String userId, boolean video, String extra) {
        if (client.getState() != JCClient.STATE_LOGINED || TextUtils.isEmpty(userId)) {
            return false;
        }
        return add(new JCCallItem(userId, JCCallItem.DIRECTION_OUT, video, extra));
    }

    /** The far side calls in. */
    public boolean receiveCall(String userId, boolean video, String extra) {
        return add(new JCCallItem(userId, JCCallItem.DIRECTION_IN, video, extra));
    }

    private boolean add(JCCallItem item) {
        callItems.add(item);
        callback.onCallItemAdd(item);
        return true;
    }

    /**
     * The video argument is ignored here, whereas the JC SDK answers with or without video as
     * asked.
     */
    public boolean answer(JCCallItem item, boolean video) {
        if (item == null || !callItems.contains(item) || item.state == JCCallItem.STATE_TALKING) {
            return false;
        }
        item.state = JCCallItem.STATE_TALKING;
        item.talkingBeginTime = System.currentTimeMillis();
        callback.onCallItemUpdate(item);
        return true;
    }

    public boolean term(JCCallItem item, int reason, String description) {
        if (item == null || !callItems.remove(item)) {
            return false;
        }
        callback.onCallItemRemove(item, reason, description);
        return true;
    }

    public List<JCCallItem> getCallItems() {
        return callItems;
    }
}
