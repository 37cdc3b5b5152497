/*
 * Keeps one ReactRootView per React module name in a static map, each started on its own
 * ReactInstanceManager with the same package list ReactManagerHolder uses. loadBundle builds and
 * starts a view only the first time it sees a name; later calls for that name return at once.
 */
package com.obdalor.cn.UI.voice;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.ArrayMap;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;

import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ReactInstanceCache {

    private static final Map<String, ReactRootView> instances = new ArrayMap<>();
    private static Activity currentActivity = null;

    public static void loadBundle(Activity activity, String moduleName) {
        // The activity is recorded before the cache check, so it updates even on a cache hit,
        // while the cached view keeps the activity it was first created with.
        currentActivity = activity;
        if (null != instances.get(moduleName)) {
            return;
        }
        ReactRootView instance = new ReactRootView(activity);
        ReactInstanceManager manager =
                ReactInstanceManager
                        .builder()
                        .setApplication(activity.getApplication())
                        .setBundleAssetName("index.android.bundle")
                        .setJSMainModulePath("index")
                        .addPackage(new com.facebook.react.shell.MainReactPackage())
                        .addPackage(new SoundWavesPackage())
                        .addPackage(new com.zmxv.RNSound.RNSoundPackage()) //新添加一个包，用于播放音乐
                        .addPackage(new com.swmansion.gesturehandler.react.RNGestureHandlerPackage())//新添加一个包，用于手势
                        .addPackage(new com.ninty.system.setting.SystemSettingPackage())
                        .setInitialLifecycleState(LifecycleState.RESUMED)
                        .build();
        instance.startReactApplication(manager, moduleName, null);
        instances.put(moduleName, instance);
    }
}
