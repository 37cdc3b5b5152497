/*
 * Keeps the app's list of watches and the id of the selected watch, restoring both at construction
 * from the shared data model and a preferences key. Each request method fills in a caller's
 * LongTimeoutRequest with URL, parameters and HTTP method, and adds a completion callback that
 * calls applyResult. For the status it expects, that callback then updates local state or puts
 * results into request.extras; the method finally enqueues the request on the app's request
 * manager. List changes go through updateWatchList, which saves the list, keeps the selected id on
 * a listed watch and emits on watchListSubject; selection changes emit on currentWatchSubject.
 * RefreshTask re-fetches the list and reposts itself after each finished fetch unless the status
 * is 10002.
 */
package com.obsalin.watch2.Iflytek.Model.WatchManager;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Shared.Sex;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchListManager extends ResponseParser {

    /**
     * Only the constructor and updateWatchList change which watches it holds; callers get copies
     * from getWatchList.
     */
    private List<WatchInfo> watchList = new ArrayList<>();
    /**
     * Emits 0 after each updateWatchList call, whether or not the list changed; the value carries
     * no data, so subscribers must read the new state back through the getters.
     */
    private rx.subjects.PublishSubject<Integer> watchListSubject = rx.subjects.PublishSubject.create();
    private String currentWatchId = "";
    /**
     * Emits 0 on each setCurrentWatchId call, even when the id is the same as before.
     */
    private rx.subjects.PublishSubject<Integer> currentWatchSubject = rx.subjects.PublishSubject.create();
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * manager, and RefreshTask runs there.
     */
    private Handler handler = new Handler();
    /**
     * The same instance is reposted from its own callback, so each finished fetch schedules the
     * next one.
     */
    private RefreshTask refreshTask = new RefreshTask();
    private boolean isPolling = true;

    /**
     * The restored id is not checked against the loaded watches here; it is corrected only on the
     * next updateWatchList. Each loaded watch gets the same fetchCustomConfig call that
     * updateWatchList makes for ids it has not seen before.
     */
    public WatchListManager() {
        super();
        // 恢复
        currentWatchId = PrefsHelper.getString("APP_SP_KEY_CURRENT_WATCH_ID", "");
        // 填充
        watchList = AppManager.getInstance().getSharedDataModel().loadWatches();
        for (WatchInfo info : watchList) {
            AppManager.getInstance().getExtraModel().fetchCustomConfig(info);
        }
    }

    /**
     * The copy is shallow: the returned list can be changed freely, but its WatchInfo objects are
     * the stored ones, so setters on them change the stored entries.
     */
    public List<WatchInfo> getWatchList() {
        List<WatchInfo> copy = new ArrayList<>();
        copy.addAll(watchList);

        return copy;
    }

    public void updateWatchList(List<WatchInfo> list) {
        // 新出现的手表登记到 extras
        for (WatchInfo item1 : list) {
            boolean exists = false;
            for (WatchInfo item2 : watchList) {
                if (item1.getId().equals(item2.getId())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                AppManager.getInstance().getExtraModel().fetchCustomConfig(item1);
            }
        }

        watchList.clear();
        watchList.addAll(list);
        AppManager.getInstance().getSharedDataModel().saveWatches(list);

        // Keeps the selection valid: with current "B" and list [A, C] it becomes A. An empty list
        // clears a non-empty id, and when the id is already empty no selection event is sent.
        if (!watchList.isEmpty()) {
            boolean found = false;
            for (WatchInfo item : list) {
                if (item.getId().equals(currentWatchId)) {
                    found = true;
                }
            }
            if (!found) {
                setCurrentWatchId(list.get(0).getId());
            }
        } else {
            if (!TextUtils.isEmpty(currentWatchId)) {
                setCurrentWatchId("");
            }
        }
        // Sent after any selection change above, so currentWatchSubject fires first when both
        // fire.
        watchListSubject.onNext(0);
    }

    public rx.subjects.PublishSubject<Integer> getWatchListSubject() {
        return watchListSubject;
    }

    public String getCurrentWatchId() {
        return currentWatchId;
    }

    /**
     * Does not check that the id is listed. The value is written to preferences so that the
     * constructor restores it next time.
     */
    public void setCurrentWatchId(String id) {
        currentWatchId = id;
        PrefsHelper.putString("APP_SP_KEY_CURRENT_WATCH_ID", id);
        currentWatchSubject.onNext(0);
    }

    /**
     * Returns a copy made by the copy constructor, so changes to it do not reach the list. Returns
     * null when the list is empty, no watch is selected, or the id is not listed.
     */
    public WatchInfo getCurrentWatchInfo() {
        if (watchList != null && !watchList.isEmpty() && !TextUtils.isEmpty(currentWatchId)) {
            for (WatchInfo item : watchList) {
                if (item.getId().equals(currentWatchId)) {
                    return new WatchInfo(item);
                }
            }
        }
        return null;
    }

    public rx.subjects.PublishSubject<Integer> getCurrentWatchSubject() {
        return currentWatchSubject;
    }

    /**
     * Matches with watchid.equals, so a null watchid throws NullPointerException; a found watch is
     * returned as a copy and a miss as null.
     */
    public WatchInfo findWatchById(String watchid) {
        if (getWatchList() == null) {
            return null;
        }
        for (WatchInfo info : getWatchList()) {
            if (watchid.equals(info.getId())) {
                return new WatchInfo(info);
            }
        }
        return null;
    }

    public void fetchWatchList(final LongTimeoutRequest request) {
        request.url = "https://api.example/watch/getwatchlist";
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                // Local state changes only on status 10000; any other status leaves it as it was
                // after applyResult.
                if (request.statusCode == 10000) {
                    JSONObject obj = JSON.parseObject(request.response);
                    List<WatchInfo> watchInfoArray = new ArrayList<>();
                    JSONArray listArray = obj.getJSONArray("list");
                    // A missing or empty "list" yields an empty list, and updateWatchList then
                    // clears the selection.
                    if (listArray != null && !listArray.isEmpty()) {
                        for (int i = 0; i < listArray.size(); i++) {
                            JSONObject jsonObject = listArray.getJSONObject(i);
                            WatchInfo info = new WatchInfo(jsonObject);
                            watchInfoArray.add(info);
                        }
                    }

                    updateWatchList(watchInfoArray);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The watch phone parameter is sent only when non-empty; the other three are always put, even
     * when null.
     */
    public void bindWatch(final LongTimeoutRequest request, String bindCode, String watchPhoneNum,
        String nickName, String relation) {
        Map<String, String> params = new HashMap<>();
        params.put("bindcode", bindCode);
        if (!TextUtils.isEmpty(watchPhoneNum)) {
            params.put("watchphone", watchPhoneNum);
        }
        params.put("nickname", nickName);
        params.put("relation", relation);

        request.url = "https://api.example/watch/watchbind";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject obj = JSON.parseObject(request.response);
                    // The new watch is stored in request.extras under "watchinfo" for the caller,
                    // then appended to a copy of the list, saved through updateWatchList, and
                    // selected.
                    WatchInfo info = new WatchInfo(obj.getJSONObject("watchinfo"));
                    request.extras = new HashMap<String, Object>();
                    request.extras.put("watchinfo", info);

                    List<WatchInfo> watchInfoArray = getWatchList();
                    watchInfoArray.add(info);
                    updateWatchList(watchInfoArray);

                    // Runs after updateWatchList, which may already have selected the first watch
                    // when the old selection was not listed; both selections emit, and this id
                    // wins. With current "" and list [A], binding N selects A and then N.
                    setCurrentWatchId(info.getId());
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * type is sent as its decimal string. On status 10000 the local list changes only for a type
     * other than 1 or for the current user's own id.
     */
    public void unbindWatch(final LongTimeoutRequest request, final String watchid,
        final int type, final String userid) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", watchid);
        params.put("type", String.valueOf(type));
        params.put("userid", userid);

        request.url = "https://api.example/watch/unbind";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    // 解绑其他用户时，保留本地手表列表
                    if (type == 1 && !userid.equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
                        return;
                    }
                    // Removes only the first entry with the id. The break is needed because
                    // advancing a for-each after removing from its list could throw
                    // ConcurrentModificationException.
                    List<WatchInfo> watchInfoArray = getWatchList();
                    if (watchInfoArray != null) {

                        for (WatchInfo info : watchInfoArray) {
                            if (info.getId().equals(watchid)) {
                                watchInfoArray.remove(info);
                                break;
                            }
                        }

                        // Called even when no id matched, so the list is saved and
                        // watchListSubject emits anyway.
                        updateWatchList(watchInfoArray);
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends the watch phone in its joined "a|b|c" form and the sex through toIntString. On success
     * the stored entry is updated from request.params, so the local data matches exactly what was
     * sent rather than any server reply.
     */
    public void editWatchInfo(final LongTimeoutRequest request, WatchInfo info) {
        request.url = "https://api.example/watch/editinfo";
        request.params = new HashMap<String, String>();
        request.params.put("watchid", info.getId());
        request.params.put("watchname", info.getName());
        request.params.put("sex", info.getSex().toIntString());
        request.params.put("headimageurl", info.getHeadImageUrl());
        request.params.put("height", info.getHeight());
        request.params.put("weight", info.getWeight());
        request.params.put("watchphone", info.getWatchPhone());
        request.params.put("relation", info.getRelation());
        request.params.put("birth", info.getBirth());
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    List<WatchInfo> watchInfoArray = getWatchList();
                    // This loop's info shadows the parameter. Entries from getWatchList are the
                    // stored objects, so the setters change the stored watch before
                    // updateWatchList saves it and emits.
                    for (WatchInfo info : watchInfoArray) {
                        if (info.getId().equals(request.params.get("watchid"))) {
                            info.setHeadImageUrl(request.params.get("headimageurl"));
                            info.setName(request.params.get("watchname"));
                            // Parses the sent sex string with Integer.valueOf, so toIntString must
                            // produce a decimal integer or this throws NumberFormatException.
                            info.setSex(Sex.valueOf(Integer.valueOf(request.params.get("sex")).intValue()));
                            info.setBirth(request.params.get("birth"));
                            info.setHeight(request.params.get("height"));
                            info.setWeight(request.params.get("weight"));
                            info.setWatchPhone(request.params.get("watchphone"));
                            info.setRelation(request.params.get("relation"));
                        }
                    }
                    updateWatchList(watchInfoArray);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Leaves local state untouched. The parsed entries go to request.extras under "watchbindlist",
     * as an empty list when "list" is missing or empty.
     */
    public void fetchWatchBindList(final LongTimeoutRequest request, String watchid, int type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("watchid", watchid);
        params.put("type", String.valueOf(type));

        request.url = "https://api.example/watch/getwatchbind";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject jsonObject = JSONObject.parseObject(request.response);

                    ArrayList<WatchBindInfo> watchBindInfoList = new ArrayList<WatchBindInfo>();
                    JSONArray list = jsonObject.getJSONArray("list");
                    if (list != null && !list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            WatchBindInfo info = new WatchBindInfo(obj);
                            watchBindInfoList.add(info);
                        }
                    }

                    request.extras = new HashMap<String, Object>();
                    request.extras.put("watchbindlist", watchBindInfoList);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void checkWatch(final LongTimeoutRequest request, String bindcode) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bindcode", bindcode);

        request.url = "https://api.example/watch/checkwatch";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                // The response is parsed for every status, but fields are read only for 31800
                // (watch phone and product type) and 31802 (admin phone and product type). Any
                // other status leaves request.extras unchanged.
                JSONObject obj = JSON.parseObject(request.response);
                if (request.statusCode == 31800) {
                    String product_type = obj.getString("product_type");
                    String watchphone = obj.getString("watchphone");
                    request.extras = new HashMap<String, Object>();
                    request.extras.put("watchphone", watchphone);
                    request.extras.put("product_type", product_type);
                } else if (request.statusCode == 31802) {
                    String product_type = obj.getString("product_type");
                    String adminphone = obj.getString("adminphone");
                    request.extras = new HashMap<String, Object>();
                    request.extras.put("adminphone", adminphone);
                    request.extras.put("product_type", product_type);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends updateWatchPhone on a request created here, so the caller gets nothing back and the
     * outcome only passes through applyResult.
     */
    public void reloadWatchPhone(String watchId) {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state != OurRequest.ResRequestState.Getting) {
                    request.isFinished();
                }
            }
        });
        updateWatchPhone(request, watchId);
    }

    /**
     * Changes no local watch data; the response only goes through applyResult.
     */
    public void updateWatchPhone(LongTimeoutRequest request, String watchid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("watchid", watchid);

        request.url = "https://api.example/watch/UpdateWatchPhone";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sends no parameters and changes no local watch data.
     */
    public void deleteAccount(final LongTimeoutRequest request) {
        request.url = "https://api.example/user/DeleteAccount";
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Each run fetches the list with a fresh request. Its listener is added before fetchWatchList
     * adds the one that updates the list.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            LongTimeoutRequest request = new LongTimeoutRequest();
            request.listeners.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    // Ignores callbacks while the request is still in the Getting state, so only a
                    // later callback can schedule the next run.
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        return;
                    }
                    if (request.isFinished()) {
                        // Status 10002 shows an error dialog on the top activity, if there is one,
                        // and ends polling because nothing is reposted. Any other finished status
                        // posts the next run 60000 ms, that is 60 seconds, later.
                        if (request.statusCode == 10002) {
                            if (ActivityStack.top() != null) {
                                ErrorDialogs.showErrorCode(
                                    ActivityStack.top(),
                                    R.string.connect_server_failed,
                                    request.statusCode
                                );
                            }
                        } else {
                            handler.postDelayed(refreshTask, 60000);
                        }
                    }
                }
            });
            fetchWatchList(request);
        }
    }
}
