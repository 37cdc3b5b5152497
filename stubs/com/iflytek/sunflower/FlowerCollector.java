// Stand-in for iFlytek Sunflower analytics (com.iflytek.sunflower.FlowerCollector), which no
// package registry serves: it keeps the parameters and the logged events in memory instead of
// uploading them.
package com.iflytek.sunflower;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowerCollector {

    private static final Map<String, String> parameters = new HashMap<String, String>();
    private static final List<String> events = new ArrayList<String>();
    private static boolean debugMode;
    private static int resumed;

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /** Records one event of the given type; json may be null (a bare upload request). */
    public static synchronized void onLog(Context context, JSONObject json, String type, Map<String, String> extra) {
        events.add(type + ":" + (json == null ? "" : json.toString()) + (extra == null ? "" : extra.toString()));
    }

    public static synchronized void onResume(Context context) {
        resumed++;
    }

    public static synchronized void onPause(Context context) {
        resumed--;
    }
}
