/*
 * Keeps habit-target and habit-task state and wraps each server call in a caller-supplied
 * LongTimeoutRequest. Each network method fills in the request's url, params and method, adds a
 * completion listener, and enqueues the request on the shared request manager. Every listener
 * first calls applyResult and parses request.response only when statusCode is 10000. Target
 * results go through setTargetInfo and task results through setHabitList, and each setter pushes 0
 * to its PublishSubject. Record pages are left in request.extras rather than in model state, and
 * the last seen record id is stored in preferences per user and watch.
 */
package com.obsalin.watch2.Iflytek.Model.Habit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Habit.HabitConst;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HabitModel extends ResponseParser {

  /**
   * Emits 0 after every setTargetInfo call, including a reset to null; the value carries no data,
   * so subscribers must read getTargetInfo themselves.
   */
  public rx.subjects.PublishSubject<Integer> targetChangeSubject = rx.subjects.PublishSubject.create();

  private HabitTargetInfo targetInfo;

  public HabitTargetInfo getTargetInfo() {
    return targetInfo;
  }

  public void setTargetInfo(HabitTargetInfo targetInfo) {
    this.targetInfo = targetInfo;
    targetChangeSubject.onNext(0);
  }

  /**
   * Emits 0 after every setHabitList call. saveTask and deleteTask change the current list in
   * place and then pass the same reference back in, so an emit follows each of those edits.
   */
  public rx.subjects.PublishSubject<Integer> habitListChangeSubject = rx.subjects.PublishSubject.create();

  /**
   * Starts as an empty, non-null list, so isHabitAdded and the saveTask and deleteTask callbacks
   * can run before any loadTaskList has completed.
   */
  private List<HabitInfo> habitList = new ArrayList<HabitInfo>();

  public List<HabitInfo> getHabitList() {
    return habitList;
  }

  public void setHabitList(List<HabitInfo> habitList) {
    this.habitList = habitList;
    habitListChangeSubject.onNext(0);
  }

  /**
   * Posts a new target name with the day count sent as "points" and an empty icon. The listener
   * only calls applyResult and does not touch targetInfo, so the model's target changes only on a
   * later loadTarget or addPointsToTask.
   */
  public void addTarget(final LongTimeoutRequest request, String watchId, String text, int day) {
    String url = "https://tpwatch.openspeech.cn/watch/GoodHabitAddTarget";
    Map<String, String> params = new HashMap<>();
    params.put("watchid", watchId);
    params.put("name", text);
    params.put("points", String.valueOf(day));
    params.put("icon", "");

    request.url = url;
    request.params = params;
    request.method = OurRequest.ResRequestMethod.Post;
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        applyResult((OurRequest) request);
        int statusCode = request.statusCode;
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }

  /**
   * Loads the current target. On status 10000, a response with no "target" object sets targetInfo
   * to null. Otherwise a new HabitTargetInfo is built, and completion details from "list" are
   * attached only when that target isFinished. On any other status, targetInfo is left unchanged
   * and nothing is emitted.
   */
  public void loadTarget(final LongTimeoutRequest request, String watchId) {
    String url = "https://tpwatch.openspeech.cn/watch/GoodHabitTarget";
    Map<String, String> params = new HashMap<>();
    params.put("watchid", watchId);

    request.url = url;
    request.params = params;
    request.method = OurRequest.ResRequestMethod.Get;
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        applyResult((OurRequest) request);
        if (request.statusCode == 10000) {
          JSONObject json = JSON.parseObject(request.response);
          JSONObject targetJson = json.getJSONObject("target");
          if (targetJson != null) {
            HabitTargetInfo targetInfo = new HabitTargetInfo(targetJson);
            if (targetInfo.isFinished()) {
              JSONArray completeDetailInfoListJson = json.getJSONArray("list");
              if (completeDetailInfoListJson != null && !completeDetailInfoListJson.isEmpty()) {
                for (int i = 0; i < completeDetailInfoListJson.size(); i++) {
                  TargetCompleteDetailInfo completeDetailInfo = new TargetCompleteDetailInfo(completeDetailInfoListJson.getJSONObject(i));
                  // Entries are coloured by position: indexes below the palette length take the
                  // palette colour at the same index, and later ones get a random code. With a
                  // 5-colour palette, entries 0–4 take palette[0] to palette[4] and entry 5 onward
                  // is random.
                  if (i < HabitConst.pieChartColors.length) {
                    completeDetailInfo.setColor(HabitConst.pieChartColors[i]);
                  } else {
                    completeDetailInfo.setColor(HabitConst.getRandomColorCode());
                  }
                  targetInfo.getCompleteDetailInfoList().add(completeDetailInfo);
                }
              }
            }
            setTargetInfo(targetInfo);
          } else {
            setTargetInfo(null);
          }
        }
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }

  /**
   * Shorthand for adding exactly one point.
   */
  public void addPoints(final LongTimeoutRequest request, String watchId, String taskid) {
    addPointsToTask(request, watchId, taskid, 1);
  }

  /**
   * Posts a point count for one task. The response carries the updated target, which is parsed the
   * same way as in loadTarget, so targetInfo and its subject refresh without a separate load.
   */
  public void addPointsToTask(final LongTimeoutRequest request, String watchId, String taskid, int points) {
    String url = "https://tpwatch.openspeech.cn/watch/GoodHabitAddPoints";
    Map<String, String> params = new HashMap<>();
    params.put("watchid", watchId);
    params.put("taskid", taskid);
    params.put("points", String.valueOf(points));

    request.url = url;
    request.params = params;
    request.method = OurRequest.ResRequestMethod.Post;
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        applyResult((OurRequest) request);
        if (request.statusCode == 10000) {
          JSONObject json = JSON.parseObject(request.response);
          JSONObject targetJson = json.getJSONObject("target");
          if (targetJson != null) {
            HabitTargetInfo targetInfo = new HabitTargetInfo(targetJson);
            if (targetInfo.isFinished()) {
              JSONArray completeDetailInfoListJson = json.getJSONArray("list");
              if (completeDetailInfoListJson != null && !completeDetailInfoListJson.isEmpty()) {
                for (int i = 0; i < completeDetailInfoListJson.size(); i++) {
                  TargetCompleteDetailInfo completeDetailInfo = new TargetCompleteDetailInfo(completeDetailInfoListJson.getJSONObject(i));
                  if (i < HabitConst.pieChartColors.length) {
                    completeDetailInfo.setColor(HabitConst.pieChartColors[i]);
                  } else {
                    completeDetailInfo.setColor(HabitConst.getRandomColorCode());
                  }
                  targetInfo.getCompleteDetailInfoList().add(completeDetailInfo);
                }
              }
            }
            setTargetInfo(targetInfo);
          } else {
            setTargetInfo(null);
          }
        }
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }

  /**
   * Sends type 2, the same value saveTask sends. A missing or empty "tasks" array yields an empty
   * list that still replaces the old one and emits.
   */
  public void loadTaskList(final LongTimeoutRequest request, String watchId) {
    String url = "https://tpwatch.openspeech.cn/watch/gettask";
    Map<String, String> params = new HashMap<>();
    params.put("watchid", watchId);
    params.put("type", String.valueOf(2));

    request.url = url;
    request.params = params;
    request.method = OurRequest.ResRequestMethod.Get;
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        applyResult((OurRequest) request);
        if (request.statusCode == 10000) {
          JSONObject json = JSON.parseObject(request.response);
          List<HabitInfo> habitInfoList = new ArrayList<HabitInfo>();
          JSONArray recordListJSONArray = json.getJSONArray("tasks");
          if (recordListJSONArray != null && !recordListJSONArray.isEmpty()) {
            for (int i = 0; i < recordListJSONArray.size(); i++) {
              HabitInfo habitInfoItem = new HabitInfo(recordListJSONArray.getJSONObject(i));
              habitInfoList.add(habitInfoItem);
            }
          }
          setHabitList(habitInfoList);
        }
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }

  /**
   * Creates or updates a task. repeat, dateTime and status are turned into strings with toString,
   * so each must be non-null or the call throws before the request is enqueued.
   */
  public void saveTask(final LongTimeoutRequest request, String watchId, final HabitInfo habitInfo) {
    String url = "https://tpwatch.openspeech.cn/watch/savetask";
    Map<String, String> params = new HashMap<>();
    params.put("watchid", watchId);
    params.put("taskid", habitInfo.getId());
    params.put("repeat", habitInfo.getRepeat().toString());
    params.put("taskdatetime", habitInfo.getDateTime().toString());
    params.put("week", habitInfo.getWeek());
    params.put("content", habitInfo.getContent());
    params.put("status", habitInfo.getStatus().toString());
    params.put("type", String.valueOf(2));

    request.url = url;
    request.params = params;
    request.method = OurRequest.ResRequestMethod.Post;
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        applyResult((OurRequest) request);
        if (request.statusCode == 10000) {
          JSONObject json = JSON.parseObject(request.response);
          // The server's taskid becomes the habit's id in both branches below, so a new habit
          // loses its placeholder id once it is saved.
          String taskid = json.getString("taskid");
          List<HabitInfo> habitList = getHabitList();
          // "-1" marks a habit that has not been saved yet
          if (habitInfo.getId().equals("-1")) {
            habitInfo.setId(taskid);
            habitList.add(habitInfo);
          } else {
            // For an existing habit, the entry whose id equals the returned taskid is replaced
            // with the edited habitInfo object. If no entry matches, the list is left as it is but
            // is still re-set, which emits.
            int targetPosition = -1;
            for (HabitInfo listItem : habitList) {
              if (listItem.getId().equals(taskid)) {
                targetPosition = habitList.indexOf(listItem);
              }
            }
            if (targetPosition != -1) {
              habitInfo.setId(taskid);
              habitList.set(targetPosition, habitInfo);
            }
          }
          setHabitList(habitList);
        }
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }

  /**
   * Deletes a task by id. On status 10000, the first matching entry is removed and announced. The
   * method returns right after the remove, so the for-each iterator is never advanced over the
   * changed list. If no entry matches, nothing is emitted.
   */
  public void deleteTask(final LongTimeoutRequest request, String watchId, final String habitId) {
    String url = "https://tpwatch.openspeech.cn/watch/deltask";
    Map<String, String> params = new HashMap<>();
    params.put("watchid", watchId);
    params.put("taskid", habitId);

    request.url = url;
    request.params = params;
    request.method = OurRequest.ResRequestMethod.Post;
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        applyResult((OurRequest) request);
        if (request.statusCode == 10000) {
          List<HabitInfo> habitList = getHabitList();
          for (HabitInfo listItem : habitList) {
            if (listItem.getId().equals(habitId)) {
              habitList.remove(listItem);
              setHabitList(habitList);
              return;
            }
          }
        }
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }

  /**
   * The paging wrappers differ only in the start_id and signed count they send. latest sends
   * start_id -2 with count -20, before sends maxId with -20, and after sends minId with 20.
   */
  public void loadLatestRecords(LongTimeoutRequest request) {
    loadRecords(request, -2L, -20);
  }

  public void loadRecordsBefore(LongTimeoutRequest request, long maxId) {
    loadRecords(request, maxId, -20);
  }

  public void loadRecordsAfter(LongTimeoutRequest request, long minId) {
    loadRecords(request, minId, 20);
  }

  /**
   * The watch id comes from the currently selected watch, not from a parameter. The parsed records
   * go into request.extras under "list" for the caller to read after completion. Model state is
   * never changed, and on a non-10000 status no "list" entry is added.
   */
  public void loadRecords(final LongTimeoutRequest request, long startId, int count) {
    String url = "https://tpwatch.openspeech.cn/watch/GoodHabitRecord";
    Map<String, String> params = new HashMap<>();
    String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
    params.put("watchid", watchId);
    params.put("start_id", String.valueOf(startId));
    params.put("count", String.valueOf(count));

    request.url = url;
    request.params = params;
    request.method = OurRequest.ResRequestMethod.Get;
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        applyResult((OurRequest) request);
        if (request.statusCode == 10000) {
          JSONObject json = JSON.parseObject(request.response);
          List<HabitRecordInfo> recordInfoList = new ArrayList<HabitRecordInfo>();
          JSONArray recordListJSONArray = json.getJSONArray("list");
          if (recordListJSONArray != null && !recordListJSONArray.isEmpty()) {
            for (int i = 0; i < recordListJSONArray.size(); i++) {
              HabitRecordInfo habitRecordInfoItem = new HabitRecordInfo(recordListJSONArray.getJSONObject(i));
              recordInfoList.add(habitRecordInfoItem);
            }
          }
          request.extras.put("list", recordInfoList);
        }
      }
    });

    AppManager.getInstance().getRequestManager().enqueue(request);
  }

  public void saveLastRecordId(String watchId, long recordId) {
    // The key joins the logged-in user's id and the watch id, so each user and watch pair keeps
    // its own last record id.
    String key = "APP_SP_KEY_LAST_HABIT_RECORD_ID_" + AppManager.getInstance().getUserModel().getUserInfo().getId() + "_" + watchId;
    PrefsHelper.putLong(key, recordId);
  }

  public long getLastRecordId(String watchId) {
    String key = "APP_SP_KEY_LAST_HABIT_RECORD_ID_" + AppManager.getInstance().getUserModel().getUserInfo().getId() + "_" + watchId;
    // Returns -1 when no id has been saved for this user and watch.
    return PrefsHelper.getLong(key, -1L);
  }

  /** Whether the habit list already holds a habit of this name. */
  public boolean isHabitAdded(String name) {
    for (HabitInfo habit : habitList) {
      // Compares the exact content string, case-sensitive; a null name throws here unless the list
      // is empty.
      if (name.equals(habit.getContent())) return true;
    }
    return false;
  }

  public boolean isRecordEnabled(String watchId) {
    return false;
  }
}
