/*
 * Fetches the current watch's report and chat history and caches the parsed report. loadReport and
 * loadChats fill a caller's LongTimeoutRequest with url, params and method, attach a completion
 * callback, then enqueue it. Each callback runs applyResult and parses the response only when
 * statusCode is 10000. The report path keeps copies of SpeechInfo and SportInfo and emits on one
 * PublishSubject for each, while the chat path only puts the parsed list into request.extras. A
 * per-user, per-watch last chat id kept in preferences decides whether a chat page is requested at
 * all.
 */
package com.obsalin.watch2.Iflytek.Model.Stat;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceStatModel extends ResponseParser {
    /**
     * Replaced on each successful report and tagged with the watch id it was loaded for, which
     * getSportInfo checks.
     */
    private SportInfo sportInfo;
    private SpeechInfo speechInfo;
    /**
     * Emits 0 on every setSportInfo call, so the item carries no data and subscribers must read
     * getSportInfo. A PublishSubject does not replay, so a subscriber added after an update misses
     * it.
     */
    private rx.subjects.PublishSubject<Integer> sportSubject = rx.subjects.PublishSubject.create();
    private rx.subjects.PublishSubject<Integer> speechSubject = rx.subjects.PublishSubject.create();

    /**
     * Returns the cache only when its watch id equals the currently selected watch. For example,
     * data loaded for watch "A" gives null once "B" is selected, until a new report for "B"
     * arrives.
     */
    public SportInfo getSportInfo() {
        if (sportInfo == null) {
            return null;
        }
        String currWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        return (currWatch.equals(sportInfo.getWatchId())) ? sportInfo:null;
    }

    public void setSportInfo(SportInfo sportInfo) {
        // Stores a copy, so later changes to the caller's object do not reach the cache.
        // Subscribers are notified after the field is set, so they read the new value.
        this.sportInfo = new SportInfo(sportInfo);
        sportSubject.onNext(0);
    }

    public void setSpeechInfo(SpeechInfo speechInfo) {
        this.speechInfo = new SpeechInfo(speechInfo);
        speechSubject.onNext(0);
    }

    public rx.subjects.PublishSubject<Integer> getSportSubject() {
        return sportSubject;
    }

    public void loadReport(final LongTimeoutRequest request) {
        request.url = "https://report.example/watch/getreport";
        request.params = new HashMap<>();
        // Captured before enqueueing, so the parsed infos are tagged with the watch selected at
        // request time even if the user switches before the response arrives.
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject jsonResponse = JSON.parseObject(request.response);
                    JSONObject jsonSpeech = jsonResponse.getJSONObject("speech");
                    SpeechInfo speech = new SpeechInfo(jsonSpeech, watchId);
                    JSONObject jsonSport = jsonResponse.getJSONObject("sport");
                    SportInfo sport = new SportInfo(jsonSport, watchId);
                    // A fresh extras map lets the caller read both parsed objects from the request
                    // itself. The setters run next, so the speech subject emits before the sport
                    // subject.
                    request.extras = new HashMap<>();
                    request.extras.put("speechinfo", speech);
                    request.extras.put("sportinfo", sport);
                    setSpeechInfo(speech);
                    setSportInfo(sport);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void loadLatestChats(final LongTimeoutRequest request) {
        // Sends chatId -2, count -20 and chatTime 0. Because neither value is positive, chat_time
        // is left out and the skip check below never returns early.
        loadChats(request, -2, -20, 0);
    }

    public void loadOlderChats(final LongTimeoutRequest request, long chatId, long chatTime) {
        // Passes count -20, whereas loadNewerChats passes 20 with the same id and time arguments.
        loadChats(request, chatId, -20, chatTime);
    }

    public void loadNewerChats(final LongTimeoutRequest request, long chatId, long chatTime) {
        loadChats(request, chatId, 20, chatTime);
    }

    /**
     * Builds the params first and may then return before adding a listener or enqueueing. In that
     * case the caller's request is never sent by this method.
     */
    public void loadChats(final LongTimeoutRequest request, long chatId, int count, long chatTime) {
        request.url = "https://report.example/watch/get_chat_list";
        request.params = new HashMap<>();
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        request.params.put("watchid", watchId);
        request.params.put("chat_id", String.valueOf(chatId));
        request.params.put("count", String.valueOf(count));
        // chat_time is sent only when positive, so 0 omits the parameter entirely.
        if (chatTime > 0) request.params.put("chat_time", String.valueOf(chatTime));

        // Skip the request when the given chat id is below the stored last chat id
        if(chatId>0 && chatId<getLastChatId(watchId)){
            // With a stored last id of 500, chatId 480 returns here, while 500 or 0 goes on. When
            // nothing is stored, getLastChatId gives -1, so no chatId is below it.
            Log.d("noNeedToGet","chatId:"+chatId+"last:"+getLastChatId(watchId));
            return;
        }

        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject jsonResponse = JSON.parseObject(request.response);
                    List<DeviceChatInfo> deviceChatInfoList = new ArrayList<>();
                    JSONArray chatList = jsonResponse.getJSONArray("chat_list");
                    // A missing or empty "chat_list" still stores an empty list under "chat_list",
                    // not null.
                    if (chatList != null && !chatList.isEmpty()) {
                        for (int i = 0; i < chatList.size(); i++) {
                            deviceChatInfoList.add(new DeviceChatInfo(chatList.getJSONObject(i)));
                        }
                    }
                    request.extras.put("chat_list", deviceChatInfoList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void saveLastChatId(String watchCode, long chatId) {
        // The key joins the user id and the watch code, so each user and watch pair keeps its own
        // last chat id.
        String key = "APP_SP_KEY_LAST_DEVICE_CHAT_ID_" + AppManager.getInstance().getUserModel().getUserInfo().getId() + "_" + watchCode;
        PrefsHelper.putLong(key, chatId);
    }

    public long getLastChatId(String watchCode) {
        String key = "APP_SP_KEY_LAST_DEVICE_CHAT_ID_" + AppManager.getInstance().getUserModel().getUserInfo().getId() + "_" + watchCode;
        // Returns -1 when nothing has been saved for this user and watch.
        return PrefsHelper.getLong(key, -1L);
    }
}
