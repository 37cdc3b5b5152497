/*
 * Keeps an in-memory list of the current watch's reminders in step with the server.
 * fetchSchedules, saveSchedule and deleteSchedule each fill in a caller-supplied request, attach a
 * completion callback and enqueue it. When the status code is 10000, the callback rebuilds the
 * cached list and passes it to setSchedules, which replaces the cache and emits on changeSubject.
 * Readers get copies: getSchedules returns a new list and findSchedule a cloned entry, so a caller
 * edits a copy and hands it to saveSchedule.
 */
package com.obsalin.watch2.Iflytek.Model.Schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScheduleRepository extends ResponseParser {

    // Event Emitter
    private rx.subjects.PublishSubject<Integer> changeSubject;
    /**
     * Emits 0 each time the cache is replaced. The value carries no data, so subscribers call
     * getSchedules to read the new state.
     */
    public rx.subjects.PublishSubject<Integer> getChangeSubject() {
        return changeSubject;
    }

    // Cached
    private List<ScheduleInfo> scheduleList = new ArrayList<>();
    /**
     * Returns a new list holding the same entry objects. Adding or removing items in the result
     * leaves the cache alone, but changing an entry's fields changes the cached entry.
     */
    public List<ScheduleInfo> getSchedules() {
        List<ScheduleInfo> scheduleList = new ArrayList<>();
        scheduleList.addAll(this.scheduleList);
        return scheduleList;
    }
    /**
     * Copies the given list's elements into the cache, so later changes to the caller's list do
     * not reach it. It emits even when the contents are unchanged.
     */
    public void setSchedules(List<ScheduleInfo> schedules) {
        this.scheduleList.clear();
        this.scheduleList.addAll(schedules);
        this.changeSubject.onNext(0);
    }

    // Init
    public ScheduleRepository() {
        changeSubject = rx.subjects.PublishSubject.create();
    }

    // Accessors
    public ScheduleInfo findSchedule(String searchedScheduleId) {
        // Returns a fresh default entry for "-1", a copy of the first cached entry whose id
        // matches, or null when none matches. Cached ids must be non-null for the equals call.
        if (ScheduleInfo.SCHEDULE_ID_NEW_SCHEDULE.equals(searchedScheduleId))
            return new ScheduleInfo();

        for (ScheduleInfo schedule : getSchedules()) {
            if (schedule.getId().equals(searchedScheduleId))
                return new ScheduleInfo(schedule);
        }
        return null;
    }

    // HTTP API
    public void fetchSchedules(LongTimeoutRequest request) {
        // Each call configures the given request object, and its callback later reads the outcome
        // from that same object after applyResult runs.
        request.url = "https://api.example/watch/gettask";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("type", String.valueOf(ScheduleInfo.TYPE_SCHEDULE));
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    JSONObject json = JSON.parseObject(request.response);

                    // 解析得到 List<ScheduleInfo>
                    List<ScheduleInfo> scheduleList = new ArrayList<>();
                    JSONArray tasks = json.getJSONArray("tasks");
                    // A missing or empty tasks array gives an empty list, which still replaces the
                    // cache and drops every earlier reminder.
                    if (tasks != null && !tasks.isEmpty()) {
                        for (int i = 0; i < tasks.size(); i++) {
                            // Tasks whose type is not TYPE_SCHEDULE still become entries, with all
                            // of their fields null.
                            scheduleList.add(new ScheduleInfo(tasks.getJSONObject(i)));
                        }
                    }

                    // 本地缓存列表
                    setSchedules(scheduleList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void saveSchedule(LongTimeoutRequest request, final ScheduleInfo schedule) {
        request.url = "https://api.example/watch/savetask";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        // A new entry is sent with taskid "-1". repeat, dateTime and status are converted with
        // toString, so each must be non-null. The creator field is not sent.
        request.params.put("taskid", schedule.getId());
        request.params.put("repeat", schedule.getRepeat().toString());
        request.params.put("taskdatetime", schedule.getDateTime().toString());
        request.params.put("week", schedule.getWeek());
        request.params.put("content", schedule.getContent());
        request.params.put("status", schedule.getStatus().toString());
        request.params.put("type", String.valueOf(ScheduleInfo.TYPE_SCHEDULE));
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    JSONObject json = JSON.parseObject(request.response);
                    String scheduleId = json.getString("taskid");

                    // 本地缓存列表
                    List<ScheduleInfo> scheduleList = getSchedules();
                    // The branch is chosen by the id the entry had when it was sent. For a new
                    // entry, the server's taskid replaces "-1" and the entry is appended to the
                    // end.
                    if (schedule.getId().equals(ScheduleInfo.SCHEDULE_ID_NEW_SCHEDULE)) {
                        // 添加
                        schedule.setId(scheduleId);
                        scheduleList.add(schedule);
                    } else {
                        // 更新
                        int index = -1;
                        // Scans every entry, so if ids repeat, the last match's index wins. When
                        // none matches, the list stays as it was, but setSchedules still emits.
                        for (ScheduleInfo existedSchedule : scheduleList) {
                            if (existedSchedule.getId().equals(scheduleId))
                                index = scheduleList.indexOf(existedSchedule);
                        }
                        if (index != -1) {
                            schedule.setId(scheduleId);
                            // The caller's own schedule object goes into the cache, not a copy, so
                            // later changes the caller makes to it show up in the cache.
                            scheduleList.set(index, schedule);
                        }
                    }
                    setSchedules(scheduleList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void deleteSchedule(LongTimeoutRequest request, final String scheduleId) {
        request.url = "https://api.example/watch/deltask";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("taskid", scheduleId);
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000) {
                    // 本地缓存列表, 找不到时不更新
                    List<ScheduleInfo> scheduleList = getSchedules();
                    // Removes the first entry with that id and returns at once. Leaving the
                    // for-each right after remove also avoids a ConcurrentModificationException on
                    // the changed list. If no entry matches, nothing is emitted.
                    for (ScheduleInfo existedSchedule : scheduleList) {
                        if (existedSchedule.getId().equals(scheduleId)) {
                            scheduleList.remove(existedSchedule);
                            setSchedules(scheduleList);
                            return;
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

}
