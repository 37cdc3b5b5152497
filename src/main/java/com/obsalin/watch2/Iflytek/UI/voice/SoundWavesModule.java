/*
 * Gives the React Native screen, under the module name SoundWavesModuleAndroid, a way to fetch
 * audio for a Wi-Fi name and password and play it. startNetWork saves the JS callbacks, and
 * getVoicePcm downloads the audio on a background executor. The bytes are kept in pcmBytes and the
 * result is reported through the saved callbacks. handlePlayState then plays those bytes and emits
 * PlayStateEventReminder events, "1" at the start and "2" at the end, so playback depends on a
 * download having succeeded first. The remaining methods serve the stored scan list as JSON and
 * open native screens from the foreground RNPageActivity.
 */
package com.obsalin.watch2.Iflytek.UI.voice;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.UI.NetworkCommunication.HotspotSetWifiActivity;
import com.obsalin.watch2.Iflytek.UI.WatchManager.WatchBindCodeActivity;
import com.obsalin.watch2.Iflytek.productmanager.TaskExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SoundWavesModule extends ReactContextBaseJavaModule {
    private static final String TAG = SoundWavesModule.class.getSimpleName();
    /**
     * JS callbacks from the latest startNetWork call. A later call replaces them, but a download
     * already running keeps the pair it copied when it was scheduled.
     */
    Callback startNetWorkSuccess;
    Callback startNetWorkfail;
    /**
     * Audio from the last successful download; it is written on the executor thread, read by
     * handlePlayState, and null until a download succeeds.
     */
    byte[] pcmBytes;

    public SoundWavesModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SoundWavesModuleAndroid";
    }

    //@ReactMethod注解的方法可以被RN调用
    @ReactMethod
    public void startNetWork(String wifiName, String wifiPwd, Callback startNetWorkSuccess, Callback startNetWorkfail) {
        Log.d(TAG, "wifiName: "+wifiName);
        // Stored before the fetch starts; getVoicePcm hands them to its background task.
        this.startNetWorkSuccess = startNetWorkSuccess;
        this.startNetWorkfail = startNetWorkfail;
        getVoicePcm(wifiName,wifiPwd);
    }

    @ReactMethod
    public void getWifilist(Callback successCallback, Callback failCallback) {
        Log.d(TAG, "getWifilist: ");
        // Reads the list that RNPageActivity's receiver stores; an empty list calls failCallback
        // with no arguments.
        List<ScanResultBean> scanResultsBeanList = WatchApplication.getInstance().getScanResultsBean();
        if (scanResultsBeanList.size()>0){
            Log.d(TAG, "getWifilist: scanResultsBeanList.size()=="+scanResultsBeanList.size());
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < scanResultsBeanList.size(); i++) {
                ScanResultBean scanResultBean = scanResultsBeanList.get(i);
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("wifi_ssid",scanResultBean.getSsid());
                jsonObject1.put("wifi_Bssid",scanResultBean.getBssid());
                jsonObject1.put("level",scanResultBean.getLevel());
                jsonObject1.put("is5GHz",scanResultBean.is5GHz());
                jsonObject1.put("capabilities",scanResultBean.getCapabilities());
                jsonArray.add(jsonObject1);
            }
            Log.d(TAG, "getWifilist: jsonArray"+jsonArray.toString());
            // The JS side receives the array as one JSON string whose objects carry wifi_ssid,
            // wifi_Bssid, level, is5GHz and capabilities.
            successCallback.invoke(jsonArray.toString());
        }else {
            failCallback.invoke();
        }

    }

    @ReactMethod
    public void handlePlayState(String isPlay){
        final PcmPlayer pcmPlayer = new PcmPlayer();
        // Only the string "1" plays. The call then blocks the calling thread, checking the player
        // state every 500 ms until AudioTrack reports stopped, and then reports "2". Any other
        // value goes to the stop branch and reports "2" at once.
        if (isPlay.equals("1")){
            updatePlayState("1");
            pcmPlayer.play(pcmBytes);
            while (pcmPlayer.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            updatePlayState("2");
        }else {
            pcmPlayer.stop();
            updatePlayState("2");
        }
    }

    @ReactMethod
    public void pushToHotspot(){
        final Activity activity = WatchApplication.getInstance().getForegroundShowActivity();
        // Acts only when the foreground activity recorded by RNPageActivity.onResume is an
        // RNPageActivity; otherwise the call does nothing.
        if (activity != null && activity instanceof RNPageActivity) {
            Intent intent = new Intent(activity, HotspotSetWifiActivity.class);
            activity.startActivity(intent);
        }
    }

    @ReactMethod
    public void pushToBindcode(boolean isNetPush){
        Log.d(TAG, "pushToBindcode: isNetPush=="+isNetPush);
        final Activity activity = WatchApplication.getInstance().getForegroundShowActivity();
        if (activity != null && activity instanceof RNPageActivity) {
            Intent intent = new Intent(activity, WatchBindCodeActivity.class);
            // Passes bind type 1 and the JS flag through unchanged as extras.
            intent.putExtra("bind_type", 1);
            intent.putExtra("isNetPush", isNetPush);
            activity.startActivity(intent);
        }
    }

    @ReactMethod
    public void goBack(){
        // Leaves the finishing to the application object, which RNPageActivity registers itself
        // with in onCreate.
        WatchApplication.getInstance().finishRNActivity();
    }

    /**
     * Sends the state as the isPlay field of a PlayStateEventReminder event through the device
     * event emitter; the JS side listens for it by that name.
     */
    public void updatePlayState(String state) {
        Log.d(TAG, "updatePlayState: state="+state);
        WritableMap payload = Arguments.createMap();
        payload.putString("isPlay", state);
        //发送播放状态到RN
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PlayStateEventReminder", payload);
    }

    public void getVoicePcm(final String wifiName, final String wifiPwd) {
        // Copies the callbacks into locals so the background task uses the pair that was current
        // when it was scheduled.
        final Callback success = startNetWorkSuccess;
        final Callback fail = startNetWorkfail;
        TaskExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String url;
                try {
                    // Both values are URL-encoded as UTF-8; String.valueOf turns a null name or
                    // password into the text null.
                    url = String.format("https://voice.watchvendor.example/v2/sinvoice.gz?wifiname=%s&wifipassword=%s",
                            URLEncoder.encode(String.valueOf(wifiName), "UTF-8"), URLEncoder.encode(String.valueOf(wifiPwd), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    fail.invoke();
                    return;
                }
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // Each failure path calls fail once and returns: a status outside 2xx, an
                    // empty body, or an IOException from the request or the body read. success is
                    // called only when at least one byte arrived.
                    if (!response.isSuccessful()) {
                        fail.invoke();
                        return;
                    }
                    pcmBytes = response.body().bytes();
                    if (pcmBytes != null && pcmBytes.length>0){
                        success.invoke();
                    }else {
                        fail.invoke();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    fail.invoke();
                }
            }
        });

    }
}
