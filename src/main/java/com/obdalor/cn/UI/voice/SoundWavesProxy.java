/*
 * A SoundWavesModule whose startNetWork, getWifilist and handlePlayState do nothing, so their
 * callbacks are never invoked and no events are sent; every other method, including getName, is
 * inherited unchanged.
 */
package com.obdalor.cn.UI.voice;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

public class SoundWavesProxy extends SoundWavesModule {

    private ReactApplicationContext mContext;

    public SoundWavesProxy(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public void startNetWork(String wifiName, String wifiPwd, Callback startNetWorkSuccess, Callback startNetWorkfail) {
    }

    @Override
    public void getWifilist(Callback success, Callback fail){};
    @Override//JavaScript 方法是异步调用的，并且不会返回任何值。如果你需要返回值，可以使用回调函数。
    public void handlePlayState(String state) {
    };
}
