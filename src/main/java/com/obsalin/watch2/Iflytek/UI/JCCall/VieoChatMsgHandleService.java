/*
 * Started service that takes the VideoChatEntity list from the intent under key_video_chat_entity
 * and passes it to a fresh VideoChatHelper. Binding is not supported.
 */
package com.obsalin.watch2.Iflytek.UI.JCCall;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class VieoChatMsgHandleService extends Service {

    private List<VideoChatHelper.VideoChatEntity> videoChatEntities;

    /**
     * 创建服务
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("VieoChatMsgHandleServic", "onCreate: ");
    }

    /**
     * 销毁服务
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system restart the service with a null intent, and that case is
        // skipped here.
        if(intent != null){
            videoChatEntities = intent.getParcelableArrayListExtra("key_video_chat_entity");
            if (videoChatEntities == null){
                return START_STICKY;
            }
            Log.d("VieoChatMsgHandleServic", "onStartCommand: "+videoChatEntities.toString());
            // Each start command gets its own helper, so queue, cache and drain state are not
            // shared between deliveries.
            VideoChatHelper chatHelper = new VideoChatHelper(this);
            chatHelper.handleVideoChatEntities(videoChatEntities);
        }
        return START_STICKY;
    }
}
