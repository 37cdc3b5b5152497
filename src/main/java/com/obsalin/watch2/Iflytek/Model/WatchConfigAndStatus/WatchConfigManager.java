/*
 * Keeps the app's cached status, settings and class-time tasks for the watch the watch manager
 * marks as current, and changes them through server requests. Each request method takes a
 * caller-supplied LongTimeoutRequest, fills in its URL, parameters and HTTP method, adds a
 * completion listener and enqueues it with the app's request manager. On completion the listener
 * calls applyResult and acts only on the status codes it checks. Status and config are stored
 * through the shared data model, keyed by watch id. Class times live only in the in-memory
 * classTimes list. Every store goes through a setter that emits 0 on one of three PublishSubjects
 * so observers know to re-read.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends ResponseParser for applyResult, which each completion listener calls before it reads
 * request.statusCode.
 */
public class WatchConfigManager extends ResponseParser {

    /**
     * In-memory class-time tasks. The list is null until loadClassTimes or a successful add in
     * saveClassTime creates it, and it is not persisted, so it holds whatever was last loaded or
     * edited, for whichever watch was current at that time.
     */
    private List<ClassTimeInfo> classTimes;

    /**
     * The three subjects carry no data: the emitted 0 only signals that status, config or the task
     * list changed and should be read again through the getters.
     */
    private rx.subjects.PublishSubject<Integer> statusSubject = rx.subjects.PublishSubject.create();
    private rx.subjects.PublishSubject<Integer> configSubject = rx.subjects.PublishSubject.create();
    private rx.subjects.PublishSubject<Integer> taskSubject = rx.subjects.PublishSubject.create();

    /**
     * Reads the cached status for the current watch id from the shared data model; no request is
     * made.
     */
    public WatchStatusInfo getWatchStatus() {
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        return AppManager.getInstance().getSharedDataModel().loadWatchStatus(watchId);
    }

    /**
     * Persists the status for whichever watch it belongs to, but only notifies observers when that
     * watch is still the current one. A response that arrives after the user switched watches is
     * stored silently.
     */
    private void saveWatchStatus(WatchStatusInfo statusInfo) {
        if (statusInfo == null) return;
        AppManager.getInstance().getSharedDataModel().saveWatchStatus(statusInfo);
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        // Compared against the current id at save time, not at request time, so a switch
        // mid-request suppresses the event.
        if (statusInfo.getWatchId().equals(currentWatchId)) {
            statusSubject.onNext(0);
        }
    }

    /**
     * Returns the cached config for the current watch, or a fresh default when none is stored.
     * Setters below call this, change one field and save, so the default becomes persisted the
     * first time any setting succeeds.
     */
    public WatchConfigInfo getWatchConfig() {
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        WatchConfigInfo configInfo = AppManager.getInstance().getSharedDataModel().loadWatchConfig(watchId);
        // Default config: volume 1 and empty TimingSwitchInfo and WifiInfo objects. Callers can
        // then read the timing-switch and Wi-Fi fields on the result without a null check.
        if (configInfo == null) {
            configInfo = new WatchConfigInfo();
            configInfo.setWatchId(watchId);
            configInfo.setVolume(1);

            TimingSwitchInfo timingSwitchInfo = new TimingSwitchInfo();
            configInfo.setTimingSwitchInfo(timingSwitchInfo);

            WifiInfo wifiInfo = new WifiInfo();
            configInfo.setCurrentWifiInfo(wifiInfo);
        }
        return configInfo;
    }

    /**
     * Same rule as saveWatchStatus: always stored, only signalled on configSubject when the
     * config's watch id matches the current watch.
     */
    private void saveWatchConfig(WatchConfigInfo configInfo) {
        if (configInfo == null) return;
        AppManager.getInstance().getSharedDataModel().saveWatchConfig(configInfo);
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (configInfo.getWatchId().equals(currentWatchId)) {
            configSubject.onNext(0);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect the shared state
     * without any task event.
     */
    public List<ClassTimeInfo> getClassTimes() {
        return classTimes;
    }

    /**
     * Replaces the list and always emits on taskSubject, even when the same list object is passed
     * back after an in-place edit, as the save and delete callbacks do.
     */
    public void setClassTimes(List<ClassTimeInfo> classTimes) {
        this.classTimes = classTimes;

        taskSubject.onNext(0);
    }

    /**
     * Looks up a task by id. The id "-1" is the marker saveClassTime treats as a new task, so it
     * yields a fresh template instead of a search.
     */
    public ClassTimeInfo getClassTime(String classId) {
        // Template for a new task: status 1, empty week and title, begin time 86400 and end time
        // 86400 + 60 = 86460.
        if ("-1".equals(classId)) {
            ClassTimeInfo classTimeInfo = new ClassTimeInfo();
            classTimeInfo.setId(classId);
            classTimeInfo.setStatus(1);
            classTimeInfo.setWeek("");
            classTimeInfo.setTitle("");
            classTimeInfo.setBeginTime(86400L);
            classTimeInfo.setEndTime(86400L + 60);
            return classTimeInfo;
        }

        // Returns null when nothing has been loaded yet or no task has this id; callers must
        // handle both cases.
        if (getClassTimes() == null) return null;
        for (ClassTimeInfo classTimeInfo : getClassTimes()) {
            if (classId.equals(classTimeInfo.getId())) {
                // Returns a new ClassTimeInfo built through its copy constructor from the match,
                // not the list element itself, so edits to the result are made on that new object.
                return new ClassTimeInfo(classTimeInfo);
            }
        }

        return null;
    }

    public rx.subjects.PublishSubject<Integer> getStatusSubject() {
        return statusSubject;
    }

    public rx.subjects.PublishSubject<Integer> getConfigSubject() {
        return configSubject;
    }

    public rx.subjects.PublishSubject<Integer> getTaskSubject() {
        return taskSubject;
    }

    // 获取状态
    public void loadWatchStatus(LongTimeoutRequest request) {
        // Fetches the current status of the current watch. The watch id is captured in params now,
        // so the result is tied to the watch that was current when the call was made.
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());

        request.url = "https://api.example/watch/getcurrentstate";
        // The timeout comes from preferences, falling back to 105000 ms; loadWatchConfig and the
        // other methods that do not set it keep whatever the caller's request already has.
        request.timeoutMillis = PrefsHelper.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // applyResult runs first; the code below reads request.statusCode and
                // request.response after it.
                applyResult(request);

                // Only status codes 10000 and 10008 are parsed; any other code leaves extras unset
                // and the cache unchanged.
                if (request.statusCode == 10000 ||
                        request.statusCode == 10008) {
                    JSONObject jsonObject = JSONObject.parseObject(request.response);
                    WatchStatusInfo statusInfo = null;
                    // The status body is the "watch" object, bound to the watch id saved in the
                    // request params rather than the id current at completion.
                    JSONObject statusDictionary = jsonObject.getJSONObject("watch");
                    if (statusDictionary != null) {
                        statusInfo = new WatchStatusInfo(statusDictionary, request.params.get("watchid"));
                    }

                    // A response without a "watch" object is turned into status code 11 and the
                    // method returns early, so listeners see a failure code, no extras and no
                    // saved status.
                    if (statusInfo == null) {
                        // 没有状态信息
                        request.statusCode = 11;
                        return;
                    }

                    // Callers read the parsed status from extras under "watch_currentstate"; it is
                    // put there before saving, so it is present even when no event fires.
                    request.extras = new HashMap<>();
                    request.extras.put("watch_currentstate", statusInfo);

                    // Caches the status and, if the watch is still current, emits on
                    // statusSubject.
                    saveWatchStatus(statusInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 获取设置
    public void loadWatchConfig(LongTimeoutRequest request) {
        // watchId is final so the callback builds the config for the watch the request was sent
        // for, even if the current watch changes meanwhile.
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        Map<String, String> params = new HashMap<>();
        params.put("watchid", watchId);

        request.url = "https://api.example/watch/getSets";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                // Only code 10000 replaces the cached config; on any other code the old cached
                // value stays.
                if (request.statusCode == 10000) {
                    JSONObject jsonObject = JSON.parseObject(request.response);
                    // The whole config object is built from the response and replaces the stored
                    // one, so fields missing from the response are not merged from the old cache.
                    WatchConfigInfo info = new WatchConfigInfo(watchId, jsonObject);
                    saveWatchConfig(info);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }
    /**
     * Shorthand for setSwitchWithData with no "data" parameter.
     */
    public void setSwitch(LongTimeoutRequest request, final int value, final int type) {
        setSwitchWithData(request, value, type, null);
    }
    // 陌生来电开关、禁止开关机状态、省电管理、自动接听
    public void setSwitchWithData(LongTimeoutRequest request, final int value, final int type, final String data) {
        // The server request carries a numeric switch type and value. The local cache is only
        // updated once the server answers 10000.
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("value", String.valueOf(value));
        params.put("type", String.valueOf(type));

        // The "data" parameter is sent only when non-null; for type 10 it is also read back as a
        // number in the callback.
        if (data != null) {
            params.put("data", data);
        }

        request.url = "https://api.example/watch/setswitch";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    // Re-reads the config at completion time, so it edits whatever watch is
                    // current then, starting from defaults if nothing is cached.
                    WatchConfigInfo watchConfigInfo = getWatchConfig();

                    // Maps the type code to one config field: 0 strange call, 1 no disturb, 2
                    // reserve power, 3 call position, 4 disallow shutdown, 5 auto answer, 6 power
                    // save, 7 auto-delete timed-out schedule, 8 accurate walk count, 9 VoLTE, 10
                    // data limit. Any other type changes no field, but the config is still saved
                    // and an event still fires.
                    switch (type) {
                        case 0: {
                            watchConfigInfo.setStrangeCall(value);
                            break;
                        }
                        case 1: {
                            watchConfigInfo.setNoDisturb(value);
                            break;
                        }
                        case 2: {
                            watchConfigInfo.setReservePower(value);
                            break;
                        }
                        case 3: {
                            watchConfigInfo.setCallPosition(value);
                            break;
                        }
                        case 4: {
                            watchConfigInfo.setDisAllowShutdown(value);
                            break;
                        }
                        case 5: {
                            watchConfigInfo.setAutoAnswer(value);
                            break;
                        }
                        case 6: {
                            watchConfigInfo.setPowerSaveMode(value);
                            break;
                        }
                        case 7: {
                            watchConfigInfo.setAutoDeleteTimeoutSchedule(value);
                            break;
                        }
                        case 8: {
                            watchConfigInfo.setAccurateWalkNumMode(value);
                            break;
                        }
                        case 9: {
                            watchConfigInfo.setVoLTEMode(value);
                            break;
                        }
                        case 10: {
                            watchConfigInfo.setDataLimitMode(value);

                            // For type 10 the data string is also parsed with Integer.parseInt, so
                            // a non-numeric string such as "10MB" throws NumberFormatException
                            // inside the callback before the save.
                            if (data != null) {
                                watchConfigInfo.setDataLimitNumber(Integer.parseInt(data));
                            }
                        }
                    }

                    // Saving emits on configSubject when the edited config belongs to the current
                    // watch.
                    saveWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * wifiInfo must be non-null because its ssid, password and MAC are read while building params.
     * The same object is later stored as the current Wi-Fi entry.
     */
    public void setWifi(LongTimeoutRequest request, final int enable, final WifiInfo wifiInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("enable", String.valueOf(enable));
        params.put("ssid", wifiInfo.getSsid());
        params.put("pwd", wifiInfo.getPwd());
        params.put("mac", wifiInfo.getMac());

        request.url = "https://api.example/watch/setwifi";
        request.timeoutMillis = PrefsHelper.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                // On success both the enable flag and the WifiInfo object passed in are written
                // into the cached config; the cache keeps a reference to the caller's object.
                if (request.statusCode == 10000) {
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setWifiEnable(enable);
                    watchConfigInfo.setCurrentWifiInfo(wifiInfo);

                    saveWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Fetches the Wi-Fi networks the watch reports. The list is returned only through
     * request.extras and is never cached or announced on a subject.
     */
    public void loadWifiList(LongTimeoutRequest request) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());

        request.url = "https://api.example/watch/getwifis";
        request.timeoutMillis = PrefsHelper.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    JSONObject jsonObject = JSON.parseObject(request.response);

                    List<WifiInfo> wifiInfoList = new ArrayList<>();
                    JSONArray wifiArray = jsonObject.getJSONArray("list");
                    // A missing or empty "list" array still yields an empty list in extras, so
                    // callers get a non-null list on code 10000.
                    if (wifiArray != null && !wifiArray.isEmpty()) {
                        for (int i = 0; i < wifiArray.size(); i++) {
                            JSONObject wifiObject = wifiArray.getJSONObject(i);
                            WifiInfo wifiInfo = new WifiInfo(wifiObject);
                            wifiInfoList.add(wifiInfo);
                        }
                    }

                    // Callers read the result under the "wifiInfoList" key; extras are left unset
                    // for any code other than 10000.
                    request.extras = new HashMap<>();
                    request.extras.put("wifiInfoList", wifiInfoList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void remoteShutdown(LongTimeoutRequest request) {
        // Captured so the callback marks the watch that was asked to shut down, not whichever is
        // current when the response arrives.
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        Map<String, String> params = new HashMap<>();
        params.put("watchid", watchId);

        request.url = "https://api.example/watch/remoteshutdown";
        request.timeoutMillis = PrefsHelper.getLong("APP_SP_KEY_NETWORK_TIMEOUT", 105000L);
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                // On success every watch-list entry whose id equals the captured id is marked
                // offline, without waiting for a status refresh.
                if (request.statusCode == 10000) {
                    List<WatchInfo> watchInfos = AppManager.getInstance().getWatchManagerModel().getWatchList();
                    if (watchInfos != null) {
                        for (WatchInfo watchInfo : watchInfos) {
                            if (watchInfo.getId().equals(watchId)) {
                                watchInfo.setIsOnline(false);
                            }
                        }
                        // The edited list is handed back through updateWatchList so the watch
                        // manager's own handling of the list runs.
                        AppManager.getInstance().getWatchManagerModel().updateWatchList(watchInfos);
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends the new volume; the cached config's volume is changed only on code 10000, so a failed
     * request leaves the old value in place.
     */
    public void setVolume(LongTimeoutRequest request, final int volume) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("value", String.valueOf(volume));

        request.url = "https://api.example/watch/setvolume";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setVolume(volume);

                    saveWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 上课禁玩
    public void loadClassTimes(LongTimeoutRequest request) {
        // Loads the class-time tasks for the current watch; the result replaces classTimes
        // wholesale.
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        // Type "1" is sent here and by saveClassTime, so both work on the same task category.
        params.put("type", "1");

        request.url = "https://api.example/watch/gettask";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    JSONObject jsonObject = JSON.parseObject(request.response);

                    List<ClassTimeInfo> classTimeInfoList = new ArrayList<>();
                    // Each entry of "tasks" becomes one ClassTimeInfo. A missing or empty array
                    // gives an empty list, not null, which clears any earlier tasks.
                    JSONArray tasksArray = jsonObject.getJSONArray("tasks");
                    if (tasksArray != null && !tasksArray.isEmpty()) {
                        for (int i = 0; i < tasksArray.size(); i++) {
                            JSONObject taskObject = tasksArray.getJSONObject(i);
                            ClassTimeInfo classTimeInfo = new ClassTimeInfo(taskObject);

                            classTimeInfoList.add(classTimeInfo);
                        }
                    }

                    // Replacing through setClassTimes emits on taskSubject.
                    setClassTimes(classTimeInfoList);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Creates or updates one task. An id of "-1" (the template from getClassTime) means create;
     * any other id means update. The local list is only changed on code 10000.
     */
    public void saveClassTime(LongTimeoutRequest request, final ClassTimeInfo classTimeInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());

        // 全部传id
        params.put("taskid", classTimeInfo.getId());

        // The begin and end times are sent together as "begin,end", for example the template gives
        // "86400,86460".
        params.put("repeat", "1");
        params.put("taskdatetime", classTimeInfo.getBeginTime() + "," + classTimeInfo.getEndTime());
        params.put("week", classTimeInfo.getWeek());
        params.put("content", classTimeInfo.getTitle());
        params.put("status", String.valueOf(classTimeInfo.getStatus()));
        params.put("type", "1");

        request.url = "https://api.example/watch/savetask";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    String taskId;

                    JSONObject jsonObject = JSON.parseObject(request.response);
                    // The server's "taskid" is used as the task id in both branches.
                    taskId = jsonObject.getString("taskid");

                    // New task: the caller's object gets the server id and is appended, creating
                    // the list first if nothing was loaded.
                    if (classTimeInfo.getId().equals("-1")) { // 表示新增
                        classTimeInfo.setId(taskId);

                        if (classTimes == null) {
                            classTimes = new ArrayList<>();
                        }
                        classTimes.add(classTimeInfo);
                    } else { // 表示修改
                        // Update: the loop keeps the index of the last element whose id equals the
                        // returned taskid. If none matches, or the list is null, the local list is
                        // left unchanged, but an event still fires.
                        if (classTimes != null) {
                            int indexToReplace = -1;
                            for (ClassTimeInfo classTimeT : classTimes) {
                                if (classTimeT.getId().equals(taskId)) {
                                    indexToReplace = classTimes.indexOf(classTimeT);
                                }
                            }

                            if (indexToReplace != -1) {
                                classTimeInfo.setId(taskId);
                                // Stores the caller's object itself at that position, replacing
                                // the old element.
                                classTimes.set(indexToReplace, classTimeInfo);
                            }
                        }
                    }

                    // Passing the same list back only serves to emit on taskSubject.
                    setClassTimes(classTimes);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Deletes a task on the server, then removes the first local task with the same id.
     */
    public void deleteClassTime(LongTimeoutRequest request, final String taskId) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("taskid", taskId);

        request.url = "https://api.example/watch/deltask";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    // Nothing changes and no event fires when the list is null or empty, or when
                    // no id matches.
                    if (classTimes != null && !classTimes.isEmpty()) {
                        for (ClassTimeInfo classTimeInfo : classTimes) {
                            if (classTimeInfo.getId().equals(taskId)) {
                                // Removing inside a for-each loop is only allowed because the
                                // break below ends iteration at once; continuing would throw
                                // ConcurrentModificationException.
                                classTimes.remove(classTimeInfo);

                                setClassTimes(classTimes);
                                break;
                            }
                        }
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // 定时开关机
    public void setTimingSwitch(LongTimeoutRequest request, final TimingSwitchInfo timingSwitchInfo) {
        // Sends scheduled power-on and power-off, each as a "1"/"0" enable flag plus a time in
        // seconds.
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("onenable", timingSwitchInfo.isOnEnable() ? "1" : "0");
        // The stored time is multiplied by 1000 to get milliseconds for DateUtils.alignToEpochDay,
        // and the result is divided by 1000 back to whole seconds. For example 3600 becomes
        // 3600000 before aligning, and any remainder under 1000 ms is dropped by integer division.
        params.put("ontime", String.valueOf(DateUtils.alignToEpochDay(timingSwitchInfo.getOnTime() * 1000L) / 1000));
        params.put("offenable", timingSwitchInfo.isOffEnable() ? "1" : "0");
        params.put("offtime", String.valueOf(DateUtils.alignToEpochDay(timingSwitchInfo.getOffTime() * 1000L) / 1000));

        request.url = "https://api.example/watch/timingswitch";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                // On success the caller's TimingSwitchInfo object replaces the cached one as is,
                // with the values before the alignment applied to the params.
                if (request.statusCode == 10000) {
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setTimingSwitchInfo(timingSwitchInfo);

                    saveWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sets the alert mode on the server and, only on code 10000, in the cached config.
     */
    public void setAlertMode(LongTimeoutRequest request, final int mode) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        params.put("value", String.valueOf(mode));

        request.url = "https://api.example/watch/setalertmode";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setAlertMode(mode);

                    saveWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Fire-and-forget GPS pull using its own request; it updates nothing in this class.
     */
    public void refreshGpsData() {
        final LongTimeoutRequest request = new LongTimeoutRequest();

        requestGpsData(request);

        // 请求结束后收尾
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Returns while the request is still in the Getting state; otherwise finishes the
                // request this method created itself.
                if (request.state == OurRequest.ResRequestState.Getting) return;

                request.finish();
            }
        });
    }

    /**
     * Requests a GPS data pull for the watch. No params are set here, so only what the caller
     * already put on the request is sent.
     */
    public void requestGpsData(LongTimeoutRequest request) {
        request.url = "https://api.example/watch/pullgpsdata";
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                int statusCode = request.statusCode;
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Unlike the other setters, the watch id is passed in rather than read from the watch manager,
     * and it is sent inside a JSON body.
     */
    public void setPicSyncMode(LongTimeoutRequest request, final String watchId, final int mode) {
        request.url = "https://api.example/watch/setconfig";
        request.params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("watchid", watchId);
        jsonObject.put("key", "pic_sync_mode");
        jsonObject.put("data", mode);
        // The whole JSON object goes as one "json_string" parameter, and PostWithJson is chosen to
        // send it.
        request.params.put("json_string", jsonObject.toString());
        request.method = OurRequest.ResRequestMethod.PostWithJson;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                // On code 10000 the mode is written into the config that getWatchConfig returns at
                // completion time, that is, the current watch's cached config.
                if (request.statusCode == 10000) {
                    WatchConfigInfo watchConfigInfo = getWatchConfig();
                    watchConfigInfo.setPicSyncMode(mode);

                    saveWatchConfig(watchConfigInfo);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
