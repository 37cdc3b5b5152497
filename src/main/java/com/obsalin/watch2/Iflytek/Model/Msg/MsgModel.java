/*
 * Keeps the current message list and bind-request list and refreshes them from the backend.
 * fetchMessages and fetchBindRequests each configure a caller-supplied LongTimeoutRequest, attach
 * a completion callback and enqueue it through AppManager's request manager. On completion the
 * callback runs applyResult, parses the list and replaces the stored list through a setter that
 * also pushes 0 into msgSubject or bindSubject. respondBindRequest and deleteBindRecords each post
 * one action and only run applyResult. hasUnreadBindRequest reads the stored bind requests, so it
 * needs a prior setBindRequests.
 */
package com.obsalin.watch2.Iflytek.Model.Msg;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 消息相关的数据模型类
public class MsgModel extends ResponseParser {

    /**
     * Each setter emits 0 after replacing its list, so subscribers get only a change signal and
     * must read the list back from this model.
     */
    public rx.subjects.PublishSubject<Integer> msgSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> bindSubject = rx.subjects.PublishSubject.create();

    /**
     * Both lists start null and are replaced wholesale by the setters, never edited in place here.
     */
    private List<MsgInfo> msgs;
    private List<BindRequestInfo> bindRequests;


    public MsgModel() {
    }


    public void setMsgs(List<MsgInfo> msgs) {
        this.msgs = msgs;
        msgSubject.onNext(0);
    }

    public void setBindRequests(List<BindRequestInfo> bindRequests) {
        this.bindRequests = bindRequests;
        bindSubject.onNext(0);
    }

    public List<BindRequestInfo> getBindRequests() {
        return bindRequests;
    }


    /* ============================================================================================ */

    // 获取是否有手表绑定申请记录
    public boolean hasUnreadBindRequest() {

        boolean hasUnreadBindRequest = false;

        // bindRequests must already be set, since iterating a null list throws; an empty list
        // gives false.
        for (BindRequestInfo bindRequestInfo : bindRequests) {
            // 过滤掉当前正在使用的账号发起的绑定手表请求
            if (bindRequestInfo.getBindState() == BindRequestInfo.BIND_STATE_UNHANDLED && !bindRequestInfo.getPhone().equals(AppManager.getInstance().getUserModel().getUserInfo().getPhone())) {
                // The default of 0 means that, with no saved read time, any pending request from
                // another phone counts as unread.
                long lastReadBindTime = PrefsHelper.getLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0);
                // The time string is parsed back with the pattern that produced it. With a saved
                // value of 1000 and a request converting to 1200, the method returns true and
                // stops at that first match.
                if (DateUtils.toUnixTime(bindRequestInfo.getTime(), BindRequestInfo.TIME_SDF) > lastReadBindTime) {
                    hasUnreadBindRequest = true;
                    break;
                }
            }
        }

        return hasUnreadBindRequest;
    }

    /* ============================================================================================ */

    // 获取消息相关
    public void fetchMessages(Context context, final LongTimeoutRequest request) {

        request.url = "https://api.example/user/getnotification";
        request.method = OurRequest.ResRequestMethod.Get;

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // applyResult runs on every completion before the status check, so it also sees
                // responses with other codes.
                applyResult((OurRequest) request);

                // The list is only parsed and replaced when statusCode equals 10000; on any other
                // code the stored messages remain as they were.
                if (request.statusCode == 10000) {
                    JSONObject jsonObject = JSON.parseObject(request.response);

                    List<MsgInfo> msgList = new ArrayList<>();
                    JSONArray msgArray = jsonObject.getJSONArray("list");

                    // A missing or empty list still yields an empty msgList. That empty list is
                    // saved and published, which clears the previous messages.
                    if (msgArray != null && !msgArray.isEmpty()) {
                        for (int i = 0; i < msgArray.size(); i++) {
                            MsgInfo msgInfo = new MsgInfo(msgArray.getJSONObject(i));
                            msgList.add(msgInfo);
                        }
                    }

                    // The list goes to the shared data model before setMsgs, so subscribers
                    // notified through msgSubject find the same list already handed over there.
                    AppManager.getInstance().getSharedDataModel().saveMsgs(msgList);

                    setMsgs(msgList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 获取绑定记录
    public void fetchBindRequests(final LongTimeoutRequest request) {

        request.url = "https://api.example/watch/bindrequest";
        request.method = OurRequest.ResRequestMethod.Get;

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult((OurRequest) request);

                if (request.statusCode == 10000) {
                    JSONObject jsonObject = JSON.parseObject(request.response);

                    List<BindRequestInfo> bindRequestInfoList = new ArrayList<>();
                    JSONArray bindRequestInfoInfos = jsonObject.getJSONArray("list");

                    if (bindRequestInfoInfos != null && !bindRequestInfoInfos.isEmpty()) {
                        for (int i = 0; i < bindRequestInfoInfos.size(); i++) {
                            BindRequestInfo bindRequestInfo = new BindRequestInfo(bindRequestInfoInfos.getJSONObject(i));
                            bindRequestInfoList.add(bindRequestInfo);
                        }
                    }

                    // Unlike fetchMessages, this keeps the bind requests only in this model and
                    // hands nothing to the shared data model.
                    setBindRequests(bindRequestInfoList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 手表绑定某一条请求的处理
    public void respondBindRequest(final LongTimeoutRequest request, String requestId, int operateType) {

        // The request id and the operation travel as POST parameters, with operateType sent as
        // decimal text. The callback changes no local state, so bindRequests stays as it was until
        // fetchBindRequests runs again.
        Map<String, String> params = new HashMap<>();
        params.put("requestid", requestId);
        params.put("operatetype", String.valueOf(operateType));

        request.url = "https://api.example/watch/bindresponse";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult((OurRequest) request);

                if (request.statusCode == 10000) {
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 删除绑定记录
    public void deleteBindRecords(final LongTimeoutRequest request, String requestIds) {

        Map<String, String> params = new HashMap<>();
        // requestIds is sent as one string under a single key; any joining of several ids is left
        // to the caller.
        params.put("requestids", requestIds);

        request.url = "https://api.example/watch/delbindrecord";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult((OurRequest) request);

                if (request.statusCode == 10000) {
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

}
