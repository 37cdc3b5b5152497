// Stand-in for React Native (com.facebook.react): the JS host cannot run on the JVM, so this
// plain host only builds the native modules of its packages and records what is sent to JS.
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    public static WritableMap createMap() {
        // React Native returns a natively backed WritableNativeMap here.
        return new JavaOnlyMap();
    }

    static class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public String getString(String key) {
            return (String) get(key);
        }
    }
}
