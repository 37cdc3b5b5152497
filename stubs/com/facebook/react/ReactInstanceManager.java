// Stand-in for React Native (com.facebook.react): the JS host cannot run on the JVM, so this
// plain host only builds the native modules of its packages and records what is sent to JS.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactInstanceManager {
    private final ReactApplicationContext context;
    private final String bundleAssetName;
    private LifecycleState lifecycleState;
    private DefaultHardwareBackBtnHandler backBtnHandler;

    ReactInstanceManager(ReactApplicationContext context, String bundleAssetName, LifecycleState state) {
        this.context = context;
        this.bundleAssetName = bundleAssetName;
        this.lifecycleState = state;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public ReactApplicationContext getCurrentReactContext() {
        // This context is returned right after build; React Native returns null here until it has
        // built the context in the background.
        return context;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getBundleAssetName() {
        return bundleAssetName;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        backBtnHandler = handler;
        context.setCurrentActivity(activity);
        lifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause(Activity activity) {
        // The activity is ignored here, while React Native checks that it is the current activity
        // before moving to BEFORE_RESUME.
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (context.getCurrentActivity() == activity) {
            context.setCurrentActivity(null);
            backBtnHandler = null;
        }
        // The state drops to BEFORE_CREATE whichever activity is passed, while React Native tears
        // down only when it is the current activity.
        lifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /** No JS runs here to take the back press, so it goes back to the host as real RN does then. */
    public void onBackPressed() {
        if (backBtnHandler != null) {
            backBtnHandler.invokeDefaultOnBackPressed();
        }
    }
}
