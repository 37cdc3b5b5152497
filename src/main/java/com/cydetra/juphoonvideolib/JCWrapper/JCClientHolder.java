/*
 * Keeps one process-wide holder that owns the video-call SDK objects and receives their callbacks.
 * init must run once with the Application before CallManager can find a logged-in client or any
 * call. Every object init creates is built on the client, so the client comes first. Each SDK
 * callback becomes one or two EventBus posts: adding, updating and removing a call each also post
 * CALL_UI, so a screen can redraw on any call change from one subscriber. currentUser follows
 * login results and is cleared on logout.
 */
package com.cydetra.juphoonvideolib.JCWrapper;

import android.app.Application;

import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.CallMessageEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.CallRemoveEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.JCEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.LoginEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.MessageEvent;
import com.juphoon.cloud.JCCall;
import com.juphoon.cloud.JCCallCallback;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCClientCallback;
import com.juphoon.cloud.JCMediaDevice;
import com.juphoon.cloud.JCMessageChannel;
import com.juphoon.cloud.JCMessageChannelCallback;
import com.juphoon.cloud.JCMessageChannelItem;
import com.juphoon.cloud.JCPush;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the video-call client, call service, media device, push registration and message channel,
 * and turns their callbacks into JCEvents on EventBus. currentUser is the logged-in client, null
 * while logged out.
 */
public class JCClientHolder implements JCClientCallback, JCCallCallback, JCMessageChannelCallback {
    private static final String APP_KEY = "YOUR_JUPHOON_APPKEY";
    private static JCClientHolder instance;

    public JCClient client;
    public JCCall call;
    public JCMediaDevice mediaDevice;
    public JCPush pushManager;
    public JCMessageChannel messageChannel;
    public JCClient currentUser;
    /**
     * Only stored and read back through the accessors below; nothing in this class hands it to
     * pushManager.
     */
    private String pushToken;

    /**
     * Synchronized so two threads that race on first use cannot each create a holder with its own
     * SDK objects.
     */
    public static synchronized JCClientHolder getInstance() {
        if (instance == null) {
            instance = new JCClientHolder();
        }
        return instance;
    }

    public void init(Application application) {
        // Later calls return here, so the SDK objects are created only once per holder.
        if (client != null) {
            return;
        }
        // The order matters: the media device needs the client and the call service needs both.
        // This holder is the callback for the client, the call service and the message channel.
        client = JCClient.create(application, APP_KEY, this, new JCClient.CreateParam());
        mediaDevice = JCMediaDevice.create(application, client);
        call = JCCall.create(client, mediaDevice, this);
        pushManager = JCPush.create(client);
        messageChannel = JCMessageChannel.create(client, this);
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public void onLogin(boolean result, int reason) {
        // A failed login also clears currentUser, so it is non-null only after a successful login.
        currentUser = result ? client : null;
        EventBus.getDefault().post(new LoginEvent(result, reason));
    }

    @Override
    public void onLogout(int reason) {
        // Unlike onLogin, posts no event, and the reason is not kept.
        currentUser = null;
    }

    @Override
    public void onClientStateChange(int state, int oldState) {
    }

    @Override
    public void onCallItemAdd(JCCallItem item) {
        EventBus.getDefault().post(new JCEvent(JCEvent.EventType.CALL_ADD));
        EventBus.getDefault().post(new JCEvent(JCEvent.EventType.CALL_UI));
    }

    @Override
    public void onCallItemRemove(JCCallItem item, int reason, String description) {
        // item is dereferenced for its call id, so this relies on the SDK passing a non-null item.
        EventBus.getDefault().post(new CallRemoveEvent(item, reason, item.getCallId()));
        EventBus.getDefault().post(new JCEvent(JCEvent.EventType.CALL_UI));
    }

    @Override
    public void onCallItemUpdate(JCCallItem item) {
        EventBus.getDefault().post(new JCEvent(JCEvent.EventType.CALL_UPDATE));
        EventBus.getDefault().post(new JCEvent(JCEvent.EventType.CALL_UI));
    }

    @Override
    public void onMessageReceive(String type, String content, JCCallItem item) {
        // An in-call message: the type argument is dropped and the sender is taken as the call
        // item's user id.
        EventBus.getDefault().post(new CallMessageEvent(item.getUserId(), content, item));
    }

    /** A message from the other party (the watch answering a call request); success is false, it is no send result. */
    @Override
    public void onMessageReceive(JCMessageChannelItem item) {
        EventBus.getDefault().post(new MessageEvent(false, item));
    }
}
