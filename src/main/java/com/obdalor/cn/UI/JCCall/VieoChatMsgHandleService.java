/*
 * Unbound service that passes the entity list from each start intent to a new VideoChatHelper.
 * Each start command has its own queue and token map.
 */
package com.obdalor.cn.UI.JCCall;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class VieoChatMsgHandleService extends Service {


    private List<VideoChatHelper.VideoChatEntity> pendingEntities;


    public VieoChatMsgHandleService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The list is read from the "key_video_chat_entity" extra.
            pendingEntities = intent.getParcelableArrayListExtra("key_video_chat_entity");
            if (pendingEntities != null) {
                Log.d("VieoChatMsgHandleServic", "onStartCommand: " + pendingEntities.toString());
                new VideoChatHelper(this).enqueueEntities(pendingEntities);
            }
        }
        // START_STICKY: the system may restart the service with a null intent, which the null
        // check above skips.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("VieoChatMsgHandleServic", "onCreate: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
