/*
 * Subclass of SoundWavesModule whose startNetWork, getWifilist and handlePlayState have empty
 * bodies. Through this class no callback is invoked and no audio plays, while the other bridge
 * methods and the module name are inherited unchanged.
 */
package com.obsalin.watch2.Iflytek.UI.voice;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

public class SoundWavesProxy extends SoundWavesModule {
    private ReactApplicationContext mContext;
    public SoundWavesProxy(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public void startNetWork(String wifiName, String wifiPwd, Callback startNetWorkSuccess, Callback startNetWorkfail) {

    }

    @Override
    public void getWifilist(Callback successCallback, Callback failCallback) {

    }

    @Override
    public void handlePlayState(String isPlay) {

    }

}
