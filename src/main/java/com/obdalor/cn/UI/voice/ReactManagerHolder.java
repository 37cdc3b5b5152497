/*
 * Holds the single ReactInstanceManager that RNPageActivity mounts. init builds the manager and
 * starts "taoqibeibei_RN" on a root view that is not kept, so the bundle starts loading before any
 * screen shows it. getReactManager returns null until init has run.
 */
package com.obdalor.cn.UI.voice;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.obdalor.cn.Framework.WatchApplication;

public class ReactManagerHolder {
    private static ReactInstanceManager reactManager;

    public static void init(Context context) {
        reactManager = createReactManager();
        // reactRootView加载我们的main组件
        ReactRootView reactRootView = new ReactRootView(context);
        reactRootView.startReactApplication(reactManager, "taoqibeibei_RN", null);
    }

    public static ReactInstanceManager getReactManager() {
        return reactManager;
    }

    /**
     * The manager is built against the application rather than an activity, with SoundWavesPackage
     * among its packages so JavaScript can reach SoundWavesModule.
     */
    private static ReactInstanceManager createReactManager() {
        return ReactInstanceManager.builder()
                .setApplication(WatchApplication.getInstance())
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .addPackage(new com.facebook.react.shell.MainReactPackage())
                .addPackage(new SoundWavesPackage())
                .addPackage(new com.zmxv.RNSound.RNSoundPackage()) //新添加一个包，用于播放音乐
                .addPackage(new com.swmansion.gesturehandler.react.RNGestureHandlerPackage())//新添加一个包，用于手势
                .addPackage(new com.ninty.system.setting.SystemSettingPackage())
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
    }
}
