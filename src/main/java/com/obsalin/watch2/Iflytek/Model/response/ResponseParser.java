package com.obsalin.watch2.Iflytek.Model.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;

public class ResponseParser {

    //************************************************************************
    public OurRequest applyResult(OurRequest request) {
        switch (request.state) {
            case Success:
                request.statusCode = parseResultCode(request.response);
                break;
            case Fail:
                request.statusCode = 12;
                break;
            case Timeout:
                request.statusCode = 14;
                break;
        }

        return request;
    }

    //************************************************************************
    public int parseResultCode(String response) {
        Object obj = null;

        try {
            // Text that cannot be parsed gives 13.
            obj = JSON.parse(response);
        } catch (JSONException e) {
            return 13;
        }

        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject)obj;
            Integer result = json.getInteger("result");
            // 15: response has no "result" field
            return (result == null ? 15 : result);
        }

        // A top-level array counts as 10000, the code that callers treat as success.
        if (obj instanceof JSONArray) {
            return 10000;
        }

        // Bare values such as numbers or strings get 13, the same as unparseable text.
        return 13;
    }
}
