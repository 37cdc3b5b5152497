/*
 * Exposes native calls to JavaScript under the name "SoundWavesModuleAndroid". startNetWork
 * downloads a PCM clip for a network name and password and reports back through JavaScript
 * callbacks. handlePlayState("1") then plays the newest clip and any other state stops it; each
 * change is sent as a "PlayStateEventReminder" event whose "isPlay" is "1" for playing or "2" for
 * stopped. getWifilist returns the scan list RNPageActivity stored. Downloads, playback and the
 * end-of-play watcher all run on TaskExecutor, so the volatile fields are shared across threads.
 */
package com.obdalor.cn.UI.voice;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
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
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.NetworkCommunication.HotspotSetWifiActivity;
import com.obdalor.cn.UI.WatchManager.WatchBindCodeActivity;
import com.obdalor.cn.productmanager.TaskExecutor;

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
     * Clip from the newest download. It is null before any download and an empty array when that
     * download returned an empty body; playPcm ignores both.
     */
    volatile byte[] pcmBytes;
    // Incremented for each download; only the newest download stores its bytes in pcmBytes.
    private volatile int pcmRequest;
    // The player started by the latest play request, or null after a stop.
    private volatile AudioTrackPlayer audioTrackPlayer;
    /**
     * Callbacks from the latest startNetWork call; getVoicePcm copies them when a download starts.
     */
    Callback startNetWorkSuccess;
    Callback startNetWorkfail;

    public SoundWavesModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SoundWavesModuleAndroid";
    }

    ;//返回了本模块在 JavaScript 端的名称。这将允许你从 NativeModules 下的 JavaScript 端访问到


    @ReactMethod//JavaScript 方法是异步调用的，并且不会返回任何值。如果你需要返回值，可以使用回调函数。
    public void startNetWork(String wifi_name, String wifi_pwd, Callback startNetWorkSuccess, Callback startNetWorkfail) {
        Log.d(TAG, "wifiName: " + wifi_name);
        this.startNetWorkSuccess = startNetWorkSuccess;
        this.startNetWorkfail = startNetWorkfail;
        getVoicePcm(wifi_name, wifi_pwd);
    }

    @ReactMethod//JavaScript 方法是异步调用的，并且不会返回任何值。如果你需要返回值，可以使用回调函数。
    public void getWifilist(Callback success, Callback fail) {
        Log.d(TAG, "getWifilist: ");
        List<WifiScanBean> scanResultsBeanList = WatchApplication.getInstance().getScanResultsBean();
        if (scanResultsBeanList.size() > 0) {
            Log.d(TAG, "getWifilist: scanResultsBeanList.size()==" + scanResultsBeanList.size());
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < scanResultsBeanList.size(); i++) {
                WifiScanBean scanBean = scanResultsBeanList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("wifi_ssid", scanBean.getSsid());
                jsonObject.put("wifi_Bssid", scanBean.getBssid());
                jsonObject.put("level", scanBean.getLevel());
                jsonObject.put("is5GHz", scanBean.getIs5GHz());
                jsonObject.put("capabilities", scanBean.getCapabilities());
                jsonArray.add(jsonObject);
            }
            Log.d(TAG, "getWifilist: jsonArray" + jsonArray.toString());
            success.invoke(jsonArray.toString());
        } else {
            fail.invoke();
        }

    }

    @ReactMethod//JavaScript 方法是异步调用的，并且不会返回任何值。如果你需要返回值，可以使用回调函数。
    public void handlePlayState(String state) {
        if (state.equals("1")) {
            // Each play request gets a new player, because stop() releases the previous player's
            // track.
            final AudioTrackPlayer player = new AudioTrackPlayer();
            audioTrackPlayer = player;
            updatePlayState("1");
            player.playPcm(pcmBytes);
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Polls every 500 ms until the track reports stopped, which follows once
                    // playPcm has written all data and called stop().
                    while (player.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the player that is still current clears the field and reports "2". If a
                    // stop or a newer play has replaced it, that path owns the event, so no stale
                    // "2" is sent during a new playback.
                    if (audioTrackPlayer == player) {
                        audioTrackPlayer = null;
                        updatePlayState("2");
                    }
                }
            });

        } else {
            // The field is read and cleared first so the watcher sees the player replaced and
            // sends no second "2". This path sends "2" even when nothing was playing.
            AudioTrackPlayer player = audioTrackPlayer;
            audioTrackPlayer = null;
            if (player != null) {
                player.stop();
            }
            // 停止播放之后成功回调
            updatePlayState("2");

        }

    }

    @ReactMethod//JavaScript 方法是异步调用的，并且不会返回任何值。如果你需要返回值，可以使用回调函数。
    public void pushToHotspot() {
        // Both navigation calls act only when an RNPageActivity is in front; otherwise a call from
        // JavaScript does nothing.
        Activity curActivity = WatchApplication.getInstance().getForegroundShowActivity();
        if (curActivity != null && curActivity instanceof RNPageActivity) {
            curActivity.startActivity(new Intent(curActivity, HotspotSetWifiActivity.class));
        }
    }

    @ReactMethod//JavaScript 方法是异步调用的，并且不会返回任何值。如果你需要返回值，可以使用回调函数。
    public void pushToBindcode(boolean iSnetPush) {
        Log.d(TAG, "pushToBindcode: isNetPush==" + iSnetPush);
        Activity curActivity = WatchApplication.getInstance().getForegroundShowActivity();
        if (curActivity != null && curActivity instanceof RNPageActivity) {
            Intent intent = new Intent(curActivity, WatchBindCodeActivity.class);
            intent.putExtra("bind_type", 1);
            intent.putExtra("isNetPush", iSnetPush);
            curActivity.startActivity(intent);
        }
    }

    @ReactMethod//JavaScript 方法是异步调用的，并且不会返回任何值。如果你需要返回值，可以使用回调函数。
    public void goBack() {
        WatchApplication.getInstance().finishRNActivity();
    }

    public void updatePlayState(String isPlay) {
        Log.d(TAG, "updatePlayState: state=" + isPlay);
        WritableMap params = Arguments.createMap();
        params.putString("isPlay", isPlay);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PlayStateEventReminder", params);
    }


    public void getVoicePcm(String wifiName, String wifiPwd) {
        // The callbacks and a request number are captured now, on the calling thread. A later
        // startNetWork can replace the fields, but this download still answers its own callbacks.
        // Once a newer download has started, this one's bytes are dropped, though it still calls
        // success or fail.
        final Callback success = startNetWorkSuccess;
        final Callback fail = startNetWorkfail;
        final int download = ++pcmRequest;
        // OkHttp's execute() blocks, so it runs on TaskExecutor. An HTTP error status calls fail;
        // otherwise any non-empty body counts as success, and an IOException calls fail.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String url = OurHttpClient.resolveUrl(String.format("https://api.example/v2/sinvoice.gz?wifiname=%s&wifipassword=%s", encodeQueryValue(wifiName), encodeQueryValue(wifiPwd)));
                OkHttpClient mOkHttpClient = new OkHttpClient();
                final Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                Call call = mOkHttpClient.newCall(request);
                //请求加入调度
                try {
                    Response pcmResponse = call.execute();
                    if (!pcmResponse.isSuccessful()) {
                        fail.invoke();
                        return;
                    }
                    byte[] bytes = pcmResponse.body().bytes();
                    // For example, requests 1 and 2 start and 2 finishes first, storing its clip;
                    // when 1 finishes, pcmRequest is 2, so its bytes are not stored.
                    if (download == pcmRequest) {
                        pcmBytes = bytes;
                    }
                    if (bytes != null && bytes.length > 0) {
                        success.invoke();
                    } else {
                        fail.invoke();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    fail.invoke();
                }

            }
        });
    }

    // Percent-encodes a value for use in a URL query string
    private static String encodeQueryValue(String value) {
        try {
            // URLEncoder uses form encoding, which writes a space as "+". A literal "+" in the
            // input has already become "%2B", so this replace only turns spaces into "%20": "my
            // wifi" becomes "my%20wifi". A null value is encoded as the text "null".
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }
}
