/*
 * Runs the bind-status, bind and unbind requests for a watch on TaskExecutor's worker threads and
 * reports each outcome to the given handler as message codes. The codes are 1 before the status
 * query, 2 bound or 3 unbound with the WatchInfo as obj, and 4 for a failed query. Binding sends 5
 * on success with the watch id as obj, 6 when refused, and 7 for an empty reply or an error. Each
 * call builds its own OkHttpClient and a form body that sends the watch id as both uid and
 * deviceId. Unbinding only logs and sends nothing to the handler.
 */
package com.obdalor.cn.UI.webpage;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.productmanager.TaskExecutor;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BindPresenter {

    /**
     * Messages are sent from worker threads, so the looper this handler is bound to decides where
     * the results are handled.
     */
    private Handler handler;

    public BindPresenter(Handler handler) {
        this.handler = handler;
    }


    /**
     * Queries whether the current watch is bound and answers with 2 or 3 carrying the WatchInfo,
     * or with 4 on a non-zero code or an exception.
     */
    public void checkBindStatus() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("MQTTPresenter", "checkBindStatus: currentThread==" + Thread.currentThread().getId());
                WatchInfo currentWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                // With no current watch, the empty string goes out as uid and deviceId, and obj
                // stays null in the reply.
                String watchId = "";
                if (null != currentWatch) {
                    watchId = currentWatch.getId();
                    Log.d("MQTTPresenter", "checkBindStatus: watchId=" + watchId);
                }
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("apiKey", "YOUR_TULING_API_KEY")
                        .add("uid", watchId)
                        .add("deviceId", watchId)
                        .build();
                Request request = new Request.Builder()
                        .url(OurHttpClient.resolveUrl("http://iot-ai.tuling123.com/app-author/bind_status"))
                        .post(formBody)
                        .build();
                // Sent before the blocking call so the receiver can show loading while the request
                // runs.
                handler.sendEmptyMessage(1); //显示加载框
                Call mqttCall = okHttpClient.newCall(request);
                try {
                    Response response = mqttCall.execute();
                    // Any RuntimeException here, for example from a missing body or JSON that
                    // can't be parsed, ends in message 4 through the catch below.
                    JSONObject mqttResponseJSON = JSON.parseObject(response.body().string());
                    // getIntValue yields 0 for a missing key, so an absent code counts as success
                    // and an absent payload counts as unbound.
                    int code = mqttResponseJSON.getIntValue("code");
                    int payload = mqttResponseJSON.getIntValue("payload");
                    Log.d("MQTTPresenter", "checkBindStatus: code = " + code + ", payload = " + payload);
                    if (code == 0) {//code为0表示成功
                        Message message = Message.obtain();
                        message.obj = currentWatch;
                        // A payload other than 0 or 1 sends no message at all.
                        if (payload == 0) { //未绑定
                            message.what = 3;
                            handler.sendMessage(message);
                        } else if (payload == 1) { //已绑定
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(4);
                }
            }
        });
    }

    /**
     * Binds the watch with its name and head image URL. Success sends 5 with watchId as obj, a
     * non-zero code sends 6, and an empty body or any I/O or runtime error sends 7.
     */
    public void requestBindDevice(final String watchId, final String name, final String headImageUrl) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("MQTTPresenter", "RequestBindDevice: currentThread==" + Thread.currentThread().getId());
                Log.d("MQTTPresenter", "RequestBindDevice: watchId==" + watchId);
                Log.d("MQTTPresenter", "RequestBindDevice: headImageUrl==" + headImageUrl);
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("apiKey", "YOUR_TULING_API_KEY")
                        .add("uid", watchId)  // 设备的唯一标识
                        .add("deviceId", watchId)
                        .add("name", name)      //手表名称
                        .add("imageUrl", headImageUrl) //头像
                        .build();
                Request request = new Request.Builder()
                        .url(OurHttpClient.resolveUrl("http://iot-ai.tuling123.com/app-author/bind"))
                        .post(formBody)
                        .build();
                Call mqttCall = okHttpClient.newCall(request);
                try {
                    Response mqttResponse = mqttCall.execute();
                    String responseString = mqttResponse.body().string();
                    // The empty body is caught before parsing, since there would be no object to
                    // read a code from.
                    if (TextUtils.isEmpty(responseString)) {
                        handler.sendEmptyMessage(7);
                        return;
                    }
                    JSONObject mqttResponseJSON = JSON.parseObject(responseString);
                    int code = mqttResponseJSON.getIntValue("code");
                    Log.d("MQTTPresenter", "bind: code = " + code);
                    if (code == 0) { //绑定成功
                        Message message = Message.obtain();
                        // Passing the id back lets the receiver load the page for exactly the
                        // watch that was bound.
                        message.obj = watchId;
                        message.what = 5;
                        handler.sendMessage(message);
                    } else {//绑定不成功
                        handler.sendEmptyMessage(6);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(7);
                }
            }
        });
    }

    /**
     * Fire-and-forget: the unbind result is only logged, and no message reaches the handler.
     */
    public void unbindDevice(final String watchId) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("apiKey", "YOUR_TULING_API_KEY")
                        .add("uid", watchId)
                        .add("deviceId", watchId)
                        .build();
                Request request = new Request.Builder()
                        .url(OurHttpClient.resolveUrl("http://iot-ai.tuling123.com//app-author/unbind"))
                        .post(formBody)
                        .build();
                Call mqttCall = okHttpClient.newCall(request);
                try {
                    Response mqttResponse = mqttCall.execute();
                    JSONObject mqttResponseJSON = JSON.parseObject(mqttResponse.body().string());
                    int code = mqttResponseJSON.getIntValue("code");
                    Log.d("MQTTPresenter", "unbind: code==" + code);
                    if (code == 0) {
                        Log.d("MQTTPresenter", "unbind: MQTT解绑成功");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
