/*
 * Thin Gson wrappers that build a new Gson per call; malformed input throws Gson's unchecked
 * syntax exception, which the push receivers catch as RuntimeException.
 */
package com.cydetra.juphoonvideolib.Push;

import com.google.gson.Gson;

public class JsonUtils {

    public static <T> T fromJson(String jsonStr, Class<T> cls) {
        return new Gson().fromJson(jsonStr, cls);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
