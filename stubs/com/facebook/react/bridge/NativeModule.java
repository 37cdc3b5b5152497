// Stand-in for React Native (com.facebook.react): the JS host cannot run on the JVM, so this
// plain host only builds the native modules of its packages and records what is sent to JS.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
