/*
 * Mutable holder for one HTTP request's inputs, lifecycle state and result; RequestDispatcher adds
 * headers, sets state, copies results into it and calls its listeners.
 */
package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Encapsulates Request Info
 */

public class OurRequest {

    public String url;
    public ResRequestMethod method;
    public ResRequestState state = ResRequestState.Ready;
    public Map<String, String> headers = new HashMap<>();
    public Map<String, String> params = new HashMap<>();
    public Map<String, File> files = new HashMap<>();
    public Map<String, Object> extras = new HashMap<>();
    public long timeoutMillis;
    public String response;
    public int statusCode;

    public enum ResRequestMethod {Get, Post, PostWithJson, Download, Delete}

    public enum ResRequestState {Ready, Getting, Success, Fail, Timeout, Cancelled}

    public boolean cancelled;

    public ArrayList<RequestCallback> listeners = new ArrayList<>();

    public boolean isFinished() {
        // True for Success, Fail, Timeout and Cancelled; false only while Ready or Getting.
        return !state.equals(ResRequestState.Ready) && !state.equals(ResRequestState.Getting);
    }

    /** Key made of the url and the params, used to find identical requests */
    public String buildKey() {
        // Example: url "u" with params {a=1} gives u{"a":"1"}. Headers and method are left out, so
        // a GET and a POST to the same url with the same params share a key.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(url)) {
            sb.append(url);
        }
        if (!params.isEmpty()) {
            sb.append(new JSONObject(params).toString());
        }
        return sb.toString();
    }
}
