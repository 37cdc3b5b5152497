// Stand-in for the Juphoon JC SDK message channel: text messages between the JC users of this
// process. A message sent to a user id reaches the channels of the clients logged in under that id,
// on the main thread, as a user-to-user item (type 0) naming the sender.
package com.juphoon.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JCMessageChannel {
    private static final List<JCMessageChannel> channels = new CopyOnWriteArrayList<>();

    private final JCClient client;
    private final JCMessageChannelCallback callback;

    private JCMessageChannel(JCClient client, JCMessageChannelCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public static JCMessageChannel create(JCClient client, JCMessageChannelCallback callback) {
        JCMessageChannel channel = new JCMessageChannel(client, callback);
        channels.add(channel);
        return channel;
    }

    /** The far side (fromUserId) sends text to toUserId; false when no client is logged in under that id. */
    public static boolean receiveMessage(String fromUserId, String toUserId, String text) {
        boolean delivered = false;
        for (JCMessageChannel channel : channels) {
            if (channel.client.getState() == JCClient.STATE_LOGINED && toUserId.equals(channel.client.getUserId())) {
                final JCMessageChannelItem item = new JCMessageChannelItem(0, fromUserId, null, text);
                final JCMessageChannelCallback callback = channel.callback;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessageReceive(item);
                    }
                });
                delivered = true;
            }
        }
        return delivered;
    }
}
