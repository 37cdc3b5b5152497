// Stand-in for React Native (com.facebook.react): the JS host cannot run on the JVM, so this
// plain host only builds the native modules of its packages and records what is sent to JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    /** Each call made to a JS module: its method name followed by its arguments. */
    private final List<List<Object>> jsCalls = Collections.synchronizedList(new ArrayList<List<Object>>());
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        // The base is wrapped as given, while React Native wraps its application context.
        super(base);
    }

    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        List<Object> call = new ArrayList<>();
                        call.add(method.getName());
                        if (args != null) {
                            call.addAll(Arrays.asList(args));
                        }
                        jsCalls.add(call);
                        return null;
                    }
                }));
    }

    public List<List<Object>> getJSCalls() {
        return jsCalls;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        // This stub keeps a strong reference, while React Native holds the current activity
        // weakly.
        currentActivity = activity;
    }
}
