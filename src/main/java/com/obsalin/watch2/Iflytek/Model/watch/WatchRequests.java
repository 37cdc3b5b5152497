package com.obsalin.watch2.Iflytek.Model.watch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.HashMap;

/**
 * Builds requests for the currently selected watch and queues them. Each listener calls
 * applyResult first, so statusCode comes from the response before anything reads it.
 */
public class WatchRequests extends ResponseParser {

    public void setCallToMonitor(LongTimeoutRequest request, String number) {
        request.url = "https://watch-api.example/watch/setCallToMonitor";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("phone", number);
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                WatchRequests.this.applyResult(request);
                int code = request.statusCode;
            }
        });

        // The request is queued only after url, params, method and listener are set.
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    //************************************************************************
    public void requestAdminInfo(LongTimeoutRequest request) {
        request.url = "https://watch-api.example/watch/admininfo";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                WatchRequests.this.applyResult(request);

                // The body is read only on 10000. On any other code, extras is left as it was.
                if (request.statusCode == 10000) {
                    JSONObject json = JSON.parseObject(request.response);
                    String adminName = json.getString("user_name");
                    String adminPhone = json.getString("phone");

                    // A missing field is stored as a null value, so both keys are present whenever
                    // the code was 10000.
                    request.extras = new HashMap<>();
                    request.extras.put("user_name", adminName);
                    request.extras.put("phone", adminPhone);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
