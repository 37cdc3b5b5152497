/*
 * Queues, runs, pauses, resumes and deletes file downloads keyed by URL, saves their records
 * through TaskDao, and reports their state to one observer per URL. Public calls and download
 * request callbacks only post messages. Task state, database work and network requests are handled
 * on the worker thread behind workHandler, while observer registration and the
 * DownloadObserverInfo entries are kept and delivered on the main thread through uiHandler.
 * Request callbacks find their task through a time key that startDownload stores in timeToUrl and
 * gives to the request. Saved tasks are loaded once, by message 9 from initialize or by the first
 * blocking query, and tasks that were interrupted come back paused.
 */
package com.iflytek.download.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.iflytek.download.DownloadNotification;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.IDownloadNotification;
import com.iflytek.download.api.DownloadConfig;
import com.iflytek.download.api.DownloadObserver;
import com.iflytek.http.factory.RequestFactory;
import com.iflytek.http.listener.DownloadListener;
import com.iflytek.http.request.DownloadRequest;
import com.iflytek.notify.NotificationCallback;
import com.iflytek.thread.MessageWorker;
import com.iflytek.thread.ThreadUtil;
import com.iflytek.thread.config.ThreadConstants;
import com.iflytek.util.log.Logger;
import com.iflytek.util.system.NetworkUtil;
import com.iflytek.storage.StorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Status values used throughout: 0 is queued for a free slot; 1, 2 and 3 are set as the request
 * starts, reports its length and delivers bytes, and isRunning and countActiveTasks count all
 * three as active; 4 is set on finish, 5 on pause, and 6 on failure or when a task must wait for
 * Wi-Fi.
 */
public class DownloadManager implements DownloadListener,
        DownloadConfig {

    /**
     * Persists each DownloadTaskRecord; the worker methods write changes back with update or
     * delete so that loadAllTasks can rebuild the task list on the next start.
     */
    private TaskDao taskDao;
    /**
     * One observer per URL, filled through uiHandler message 6; addObserver keeps the first
     * registration for a URL and ignores later ones until it is removed.
     */
    private HashMap<String, DownloadObserver> observers;

    /**
     * Wrapped with Collections.synchronizedMap, but iterating values() is still not atomic, so the
     * methods that remove entries inside a loop walk a copy of the values.
     */
    private Map<String, TaskHolder> downloadTasks; // 下载任务列表
    /**
     * Main-thread view of each task, keyed by URL; the handleOn methods change these entries in
     * place and hand them to observers, and the getters return them. It is first built from
     * downloadTasks by buildObserverInfos and later grows through handleOnAdded.
     */
    private Map<String, DownloadObserverInfo> observerInfos;

    /**
     * Maps the unique time key given to each DownloadRequest back to its URL; startDownload adds
     * entries and the four request-callback handlers look them up.
     */
    private TreeMap<Long, String> timeToUrl;
    private Context context;

    private MessageHandler workHandler; // 发起网络请求，访问数据库
    /**
     * Time of the last Wi-Fi recovery in onConnectivityChanged; starting from 0, it lets the first
     * Wi-Fi event recover at once.
     */
    private long lastRecoverTime;
    /**
     * Set once loadAllTasks has filled downloadTasks; ensureTasksLoaded reads it from the worker
     * or from a query thread, so later calls skip the database read.
     */
    private volatile boolean tasksLoaded;
    /**
     * Makes buildObserverInfos run once; after that, observerInfos changes only through the
     * handleOn methods.
     */
    private boolean observerInfosLoaded;
    private IDownloadNotification notification;
    /**
     * Limit read by canStartTask; a value of 0 or less means the default of 20.
     */
    private int maxConcurrentTasks;
    /**
     * Per-type limits keyed by task type; a missing map, missing key or non-positive value gives
     * the default of 20.
     */
    private SparseIntArray typeLimits;

    /**
     * Pairs the saved record with its live request. handle stays null for tasks loaded from the
     * database and for tasks queued with status 0 until startDownload creates a request, and
     * isRunning and pauseAllDownloads depend on that.
     */
    static class TaskHolder {
        DownloadTaskRecord task; // 下载信息
        DownloadRequest handle; // 下载请求本身
    }

    /**
     * Carries an onError callback over to the worker thread; case 2 of MessageHandler reads only
     * errorCode, errorMessage and timeKey from it.
     */
    static class ErrorInfo {
        int errorCode;
        String errorMessage;
        long currentBytes;
        int progress;
        long timeKey;
    }

    // UI线程，接收应用端请求，回调观察者
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        // What codes: 1 observer info added, 2 task removed (arg1 type, obj URL), 3 status change
        // (arg1 status, arg2 error code, obj a URL or a DownloadObserverInfo with new fields), 4
        // progress (arg1 percent), 5 visibility, 6 and 7 register and unregister an observer.
        // Observers are called only from these cases, on the main looper.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    handleOnAdded((DownloadObserverInfo) msg.obj);
                    break;
                case 2:
                    handleOnRemoved(msg.arg1, (String) msg.obj);
                    break;
                case 3:
                    handleOnStatusChanged(msg.arg1, msg.arg2, msg.obj);
                    break;
                case 4:
                    handleOnProgress((String) msg.obj, msg.arg1);
                    break;
                case 5:
                    handleOnVisibilityChanged((DownloadObserverInfo) msg.obj);
                    break;
                case 6:
                    addObserver((ObserverRegistration) msg.obj);
                    break;
                case 7:
                    removeObserver((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only forwards the connectivity broadcast to the worker as message 19, so
     * onConnectivityChanged reads and changes task state on the same thread as the other task
     * operations.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                workHandler.sendMessage(workHandler
                        .obtainMessage(19, context));
            }
        }
    };

    /**
     * initialize registers connectivityReceiver with this context and queues the initial load, so
     * the manager begins working as soon as it is built.
     */
    public DownloadManager(Context context) {
        this.context = context;
        initialize(new NotificationCallback());
    }

    /**
     * Runs for message 1, which postObserverInfo sends at the end of updateTask. A first info for
     * a URL is stored unless its error code is 900 or 801801, the codes checkNetworkState returns
     * for no network and unmounted storage, so a task that never got queued leaves no entry. For a
     * known URL, only extra, visibility and net type are copied onto the stored entry, and the
     * stored entry, not the new one, goes to the observer.
     */
    @SuppressWarnings("unchecked")
    private void handleOnAdded(DownloadObserverInfo info) {

        if (info == null)
            return;

        if (observerInfos == null) {
            observerInfos = new HashMap<String, DownloadObserverInfo>();
        }

        String url = info.getUrl();
        DownloadObserverInfo temp = observerInfos.get(url);
        int errorCode = info.getErrorCode();
        if (temp == null) {
            if (errorCode != 900
                    && errorCode != 801801) {
                observerInfos.put(info.getUrl(), info);
            }
        } else {
            temp.setExtra(info.getExtra());
            temp.setVisibility(info.isVisibility());
            temp.setNetType(info.getNetType());
            info = temp;
        }

        // With no observers at all, the entry is still kept, so a later query still returns it.
        if (observers == null) {
            return;
        }

        int type = info.getType(); // 上层业务类型
        DownloadObserver observerList = observers.get(url);
        if (observerList == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager",
                        "handleOnAdded " + type + " observerList = null");
            }
            return;
        }
        observerList.onAdded(info);
    }

    /**
     * tag is either the URL alone or a DownloadObserverInfo that carries fields arriving with the
     * change; either way the stored entry for that URL is updated and sent, and a URL without a
     * stored entry is dropped. Which fields are copied depends on the status: last download time
     * for 1; total bytes, path and MIME type for 2; path for 4.
     */
    @SuppressWarnings("unchecked")
    private void handleOnStatusChanged(int status, int errorCode, Object tag) {

        if (tag == null) {
            return;
        }

        String url;
        DownloadObserverInfo observerInfo = null, currentOI;

        if (tag instanceof DownloadObserverInfo) {
            currentOI = (DownloadObserverInfo) tag;
            url = currentOI.getUrl();
            observerInfo = observerInfos == null ? null : observerInfos
                    .get(url);
            if (observerInfo == null) {
                if (Logger.isEnabled()) {
                    Logger.debug(
                            "DownloadManager",
                            "handleOnStatusChanged : by url:  status" + url
                                    + status + "observerInfo == null");
                }

                return;
            }
        } else {
            currentOI = null;
            url = (String) tag;
            observerInfo = observerInfos == null ? null : observerInfos
                    .get(url);
            if (observerInfo == null) {
                if (Logger.isEnabled()) {
                    Logger.debug(
                            "DownloadManager",
                            "handleOnStatusChanged : by url:  status" + url
                                    + status + "observerInfo == null");
                }

                return;
            }
        }

        switch (status) {
            case 1:
                if (currentOI != null) {
                    observerInfo.setLastDownloadTime(currentOI
                            .getLastDownloadTime());
                }
                break;

            case 2:
                if (currentOI != null) {
                    observerInfo.setTotleBytes(currentOI.getTotleBytes());
                    observerInfo.setFilePath(currentOI.getFilePath());
                    observerInfo.setMimeType(currentOI.getMimeType());
                }
                break;
            case 4:
                if (currentOI != null) {
                    observerInfo.setFilePath(currentOI.getFilePath());
                }
                break;
            case 8:
                if (currentOI != null) {
                    // With a DownloadObserverInfo tag, status 8 changes a copy, so the stored
                    // entry keeps its old path, status and error code and only the observer sees
                    // the new values; with a plain URL tag no copy is made and the stored entry
                    // changes.
                    observerInfo = new DownloadObserverInfo(observerInfo);

                    observerInfo.setFilePath(currentOI.getFilePath());
                }
                break;

            default:
                break;
        }

        // Status and error code are written on every path that reaches this point, so an update
        // that carries only a URL and error code 0 still clears an earlier error on the entry.
        observerInfo.setStatus(status);
        observerInfo.setErrorCode(errorCode);

        if (observers == null) {
            return;
        }

        int type = observerInfo.getType(); // 上层业务类型
        DownloadObserver observerList = observers.get(observerInfo.getUrl());
        if (observerList == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "handleOnStatusChanged " + type
                        + " observerList = null");
            }
            return;
        }
        observerList.onStatusChanged(observerInfo);

    }

    /**
     * Runs for message 4, which onProgressUpdate sends only when it has recorded a new byte count.
     */
    @SuppressWarnings("unchecked")
    private void handleOnProgress(String url, int percent) {

        DownloadObserverInfo observerInfo = observerInfos == null ? null
                : observerInfos.get(url);
        if (observerInfo == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "handleOnProgress : by url " + url
                        + "observerInfo == null");
            }
            return;
        }
        observerInfo.setStatus(3);
        long totalBytes = observerInfo.getTotleBytes();
        // Bytes are rebuilt from the percent: a total of 2,000,000 at 45 percent gives 2,000,000 *
        // 45 / 100 = 900,000. The product is formed in long before the division, so no precision
        // is lost to an early integer division; a total of 0 gives 0 bytes.
        observerInfo.setCurrentBytes(totalBytes * percent / 100L);
        if (this.observers == null) {
            return;
        }

        int type = observerInfo.getType(); // 上层业务类型
        DownloadObserver observerList = this.observers.get(observerInfo
                .getUrl());
        if (observerList == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "handleOnProgress " + type
                        + " observerList = null");
            }
            return;
        }
        observerList.onProgress(observerInfo);

    }

    /**
     * Drops the stored entry first, then gives that same entry to the observer registered under
     * its URL.
     */
    @SuppressWarnings("unchecked")
    private void handleOnRemoved(int type, String url) {

        DownloadObserverInfo info = null;
        if (observerInfos != null) {
            info = observerInfos.get(url);
            observerInfos.remove(url);
        }

        if (observers == null) {
            return;
        }

        // 被动删除（类型）
        DownloadObserver observerList = observers.get(info.getUrl());
        if (observerList == null) {
            return;
        }

        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "handleOnRemoved notify 1 observers");
        }
        observerList.onRemoved(info);

    }

    /**
     * Only the stored entry's visibility changes; no observer is called for this message.
     */
    @SuppressWarnings("unchecked")
    private void handleOnVisibilityChanged(DownloadObserverInfo info) {

        if (info == null)
            return;

        String url = info.getUrl();
        boolean visibility = info.isVisibility();
        DownloadObserverInfo others = null;
        if (observerInfos != null) {
            others = observerInfos.get(url);
        }
        if (others == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "handleOnProgress : by url " + url
                        + "observerInfo == null");
            }
            return;
        }

        others.setVisibility(visibility);

    }

    /**
     * Must finish before the public methods are used, since they all post to workHandler. The task
     * map is synchronized because the blocking query methods read it on the thread that
     * ThreadUtil.execute3 runs them on while the worker changes it. Message 9 then loads saved
     * tasks and builds observerInfos on the worker.
     */
    public void initialize(NotificationCallback nc) {

        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "onCreate");
        }

        workHandler = new MessageHandler(this);
        notification = new DownloadNotification(context, nc);
        DatabaseHelper helper = new DatabaseHelper(context);
        taskDao = helper.getDao(TaskDao.class);

        downloadTasks = Collections
                .synchronizedMap(new HashMap<String, TaskHolder>());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);

        workHandler.sendEmptyMessage(9);
    }

    /**
     * Runs on the worker for message 19. On Wi-Fi it resumes each task in status 6, at most once
     * per 3,600,000 ms (one hour). Off Wi-Fi it pauses each checked task that is not finished and
     * puts it in status 6, the status the Wi-Fi branch looks for.
     */
    private void onConnectivityChanged(Context context) {

        if (NetworkUtil.isWifiConnected(context)) {
            // With lastRecoverTime still 0, the interval is the whole current time, so a first
            // Wi-Fi event passes this check.
            long interval = System.currentTimeMillis() - lastRecoverTime;
            if (interval <= 3600000L) {
                if (Logger.isEnabled()) {
                    Logger.debug("DownloadManager",
                            "CONNECTIVITY_CHANGE in wifi handleErrorRange: < half hour");
                }

                // The delayed message repeats the whole check, Wi-Fi test included, when it runs;
                // each event inside the hour queues its own recheck.
                workHandler.sendMessageDelayed(
                        workHandler.obtainMessage(19, context),
                        3600000L);
                return;
            }

            ArrayList<DownloadTaskRecord> fails = getWifiPausedTasks();
            if (fails == null || fails.isEmpty()) {
                if (Logger.isEnabled()) {
                    Logger.debug("DownloadManager",
                            "CONNECTIVITY_CHANGE in wifi handleErrorRange: empty");
                }

                return;
            }

            // The time is stamped only once tasks to resume have been found, so an empty search
            // leaves it unchanged and the next Wi-Fi event can try again at once.
            lastRecoverTime = System.currentTimeMillis();

            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager",
                        "CONNECTIVITY_CHANGE in wifi handleErrorRange: lastrecover time : "
                                + lastRecoverTime);
            }

            for (DownloadTaskRecord task : fails) {
                if (task == null)
                    continue;
                if (Logger.isEnabled()) {
                    Logger.debug("DownloadManager", "CONNECTIVITY_CHANGE in wifi resume: "
                            + task.getUrl());
                }

                // Marking the task checked puts it in the set that the branch below pauses when
                // Wi-Fi goes away.
                task.setChecked(true);
                resumeDownload(task.getUrl());
            }

        } else {
            ArrayList<DownloadTaskRecord> wifis = getWifiTasks();
            if (wifis == null || wifis.isEmpty()) {
                if (Logger.isEnabled()) {
                    Logger.debug("DownloadManager", "CONNECTIVITY_CHANGE no wifi: empty");
                }

                return;
            }

            for (DownloadTaskRecord task : wifis) {

                if (task == null) {
                    continue;
                }
                // pauseDownload sets and saves status 5 and removes a task that lacks flag eight;
                // status 6 is then set only in memory, so getWifiPausedTasks matches the task when
                // Wi-Fi returns if it is still in downloadTasks.
                if (!DownloadStatus.isAlreadyFinished(task.getStatus())) {
                    pauseDownload(task.getUrl());
                    task.setStatus(6);
                    if (Logger.isEnabled()) {
                        Logger.debug("DownloadManager",
                                "CONNECTIVITY_CHANGE not wifi set error : "
                                        + task.getUrl());
                    }
                }
            }
        }
    }

    /**
     * Collects records in status 6; returns null rather than an empty list when none match or the
     * map is missing.
     */
    public ArrayList<DownloadTaskRecord> getWifiPausedTasks() {

        ArrayList<DownloadTaskRecord> fails = null;

        if (downloadTasks == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager",
                        "getDownloadInfosInWIFImDownloadTasks == null ");
            }

            return null;
        }

        for (TaskHolder holder : downloadTasks.values()) {
            if (holder == null) {
                continue;
            }

            DownloadTaskRecord task = holder.task;
            if (task == null || task.getStatus() != 6) {
                continue;
            }

            if (fails == null) {
                fails = new ArrayList<DownloadTaskRecord>();
            }
            fails.add(task);
        }

        return fails;
    }

    /**
     * Collects records whose checked mark is set, whatever their status; returns null when none
     * are found.
     */
    public ArrayList<DownloadTaskRecord> getWifiTasks() {

        ArrayList<DownloadTaskRecord> tasks = null;

        if (downloadTasks == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager",
                        "getDownloadInfosInWIFImDownloadTasks == null ");
            }

            return null;
        }

        for (TaskHolder holder : downloadTasks.values()) {
            if (holder == null) {
                continue;
            }

            DownloadTaskRecord info = holder.task;
            if (info == null || !info.isChecked()) {
                continue;
            }

            if (tasks == null) {
                tasks = new ArrayList<DownloadTaskRecord>();
            }
            tasks.add(info);
        }

        return tasks;
    }

    /**
     * Entry for updateTask codes 0 and 907. An empty URL fails with 801701, and a record that
     * TaskDao.isAllowed rejects fails with 905; both are sent as status 6 with the URL and are
     * neither stored in downloadTasks nor saved. Otherwise startDownload decides between running
     * and queuing.
     */
    private void checkAndStartTask(DownloadTaskRecord downloadTask) {

        if (TextUtils.isEmpty(downloadTask.url)) {
            downloadTask.setStatus(6);
            downloadTask.setErrorCode(801701);

            uiHandler
                    .sendMessage(uiHandler.obtainMessage(
                            3, 6,
                            801701, downloadTask
                                    .getUrl())
                    );
            return;
        }

        // 查询数据库是否允许下载
        boolean allow = taskDao.isAllowed(downloadTask);
        if (!allow) {
            downloadTask.setStatus(6);
            downloadTask.setErrorCode(905);

            uiHandler.sendMessage(uiHandler.obtainMessage(
                    3, 6,
                    905, downloadTask.getUrl()));
            return;
        }

        startDownload(downloadTask);
    }

    /**
     * Shared by new tasks, resumes, restarts and startNextPendingTask. After the storage, network
     * and already-running checks, a task that fits under the limits gets a request and a new time
     * key. One that does not fit is queued with status 0 and no request, unless it already waits
     * in status 0. The two early failures set status 6 without saving.
     */
    private void startDownload(DownloadTaskRecord info) {

        Logger.debug("DownloadManager", "startDownload,info is: " + info.toString());
        int errorCode = checkNetworkState(context);
        int netType = info.getModeBits();
        if (errorCode != 0) {
            info.setStatus(6);
            info.setErrorCode(errorCode);
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    3, 6, errorCode,
                    info.getUrl()));
            return;
        }

        // isRunning needs a request handle and status 1 to 3, so paused tasks and tasks in status
        // 6 are not refused here.
        if (isRunning(info.url)) {
            info.setStatus(6);
            info.setErrorCode(801704);
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    3, 6,
                    801704, info.getUrl()));
            return;
        }

        // Read before canStartTask, because the branch below must know whether this URL already
        // sits in the queue.
        boolean pending = isPending(info.url);
        if (canStartTask(info)) {
            if (timeToUrl == null) {
                timeToUrl = new TreeMap<Long, String>();
            }
            // The start time in milliseconds, moved past any key already in use, is the key that
            // later request callbacks use to find this URL through timeToUrl.
            long time = System.currentTimeMillis();
            // Example: if key 1,700,000,000,000 is taken, the new key becomes 1,700,000,000,001,
            // so two tasks started in the same millisecond still get different keys.
            while (timeToUrl.containsKey(time)) {
                time++;
            }
            timeToUrl.put(time, info.getUrl());
            // The callbacks below read this key back with request.getTimeKey() to find the URL in
            // timeToUrl.
            DownloadRequest request = RequestFactory.createRequest(time, info.type, null);
            request.setListener(this);
            // The && binds before ||, so the request starts either when the visible mode bit is
            // set and Wi-Fi is up, or when the hidden bit is set. Otherwise nothing is fetched yet
            // and the task waits in status 6, which Wi-Fi's return resumes.
            boolean started = DownloadFlags.isVisible(netType)
                    && NetworkUtil.isWifiConnected(context)
                    || DownloadFlags.isHidden(netType);
            if (started) {
                request.start(info.getUrl(), info.getFilePath(),
                        info.getSpecifiedPath(), info.getFlags(), info.getEtag());
                // The download time is recorded only when the request was actually started.
                info.setLastDownloadTime(System.currentTimeMillis());
            }

            TaskHolder holder = new TaskHolder();
            holder.task = info;
            holder.handle = request;

            // A task that did not start still keeps its request in the holder; status 6 keeps it
            // out of the active count until resumeDownload runs startDownload again.
            info.status = started ? 1 : 6;
            downloadTasks.put(info.getUrl(), holder);

            // Only the URL and start time are sent; handleOnStatusChanged copies lastDownloadTime
            // onto the stored entry when the status is 1.
            DownloadObserverInfo dbInfo = new DownloadObserverInfo();
            dbInfo.setUrl(info.getUrl());
            dbInfo.setLastDownloadTime(info.getLastDownloadTime());
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    3, info.status, 0, dbInfo));

            if (info.isFlagOne()) {
                notification.updateNotification(info);
            }

        } else if (!pending) {
            // Over a limit and not yet queued: the task waits in status 0 with no request until
            // startNextPendingTask picks it up after a slot frees.
            info.status = 0;

            TaskHolder holder = new TaskHolder();
            holder.task = info;
            downloadTasks.put(info.getUrl(), holder);
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    3, 0, 0,
                    info.getUrl()));
            if (info.isFlagOne()) {
                notification.updateNotification(info);
            }
        }
        // Reached by all three branches, including the one where the URL was already queued and
        // nothing else changed.
        taskDao.update(info);
    }

    /**
     * Checks the total limit first, then the per-type limit. The type count can never exceed the
     * total count, so a type limit above the total skips the type count. Example with limits 20
     * and 2: 5 active tasks, 1 of them of this type, gives 2 > 5 false and then 2 > 1 true; with 2
     * of this type the result is false and the task is queued.
     */
    private boolean canStartTask(DownloadTaskRecord task) {

        int max = getMaxConcurrentTasks();
        int typeMax = getTypeLimit(task.type);
        int current = countActiveTasks();
        if (current >= max) {
            return false;
        }
        if (typeMax > current) {
            return true;
        }
        int typeCurrent = countActiveTasksByType(task.type);
        return typeMax > typeCurrent;
    }

    /**
     * Applies only to running or queued tasks; other tasks are left alone and nothing is saved.
     * The UI entry is updated through message 5 only when the flag actually changes, but the
     * notification is refreshed for visible or cancelled for hidden either way.
     */
    private void setTaskVisibility(String url, boolean visible) {

        if (!isRunning(url) && !isPending(url)) {
            return;
        }

        TaskHolder holder = findTaskByUrl(url);
        DownloadTaskRecord info = holder == null ? null : holder.task;
        if (info != null && info.isFlagOne() != visible) {
            info.setFlagOne(visible);
            DownloadObserverInfo observerInfo = new DownloadObserverInfo();
            observerInfo.setUrl(url);
            observerInfo.setVisibility(visible);
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    5,
                    observerInfo));
        }
        if (visible) {
            if (info != null) {
                notification.updateNotification(info);
            }
        } else {
            notification.cancelNotification(info.getUrl());
        }
        taskDao.update(info);
    }

    /**
     * Unlike setTaskVisibility, this covers every record in downloadTasks, whatever its status,
     * and saves each one; the notification is then updated once for the collected list or
     * cancelled for all.
     */
    private void setAllTasksVisibility(boolean visible) {

        ArrayList<DownloadTaskRecord> tasks = new ArrayList<DownloadTaskRecord>();
        for (TaskHolder holder : downloadTasks.values()) {
            DownloadTaskRecord info = holder.task;
            if (info == null) {
                continue;
            }
            info.setFlagOne(visible);

            tasks.add(info);
            taskDao.update(info);

            DownloadObserverInfo observerInfo = new DownloadObserverInfo();
            observerInfo.setUrl(info.getUrl());
            observerInfo.setVisibility(visible);
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    5, observerInfo));
        }

        if (visible) {
            notification.updateNotification(tasks);
        } else {
            notification.cancelAllNotification();
        }
    }

    /**
     * Cancels the request and sets status 5. A task with flag eight is kept and saved for a later
     * resume. A task without it is removed from the map and database, its file is deleted and
     * removal is sent, so the paused status sent next finds no entry on the main thread. The freed
     * slot lets startNextPendingTask start one queued task.
     */
    private void pauseDownload(String url) {

        TaskHolder holder = findTaskByUrl(url);
        if (holder == null) {
            return;
        }

        if (holder.handle != null) {
            holder.handle.cancel();
        }
        DownloadTaskRecord info = holder.task;
        info.status = 5;

        if (info.isFlagEight()) {
            taskDao.update(info);
        } else {
            downloadTasks.remove(info.getUrl());
            taskDao.delete(info.getUrl());
            deleteFile(info.filePath);

            uiHandler.sendMessage(uiHandler.obtainMessage(2,
                            info.getType(), 0, info.getUrl()));
        }

        uiHandler.sendMessage(uiHandler.obtainMessage(3,
                        5, 0, info.getUrl()));

        if (info.isFlagOne()) {
            notification.updateNotification(info);
        }

        startNextPendingTask();
    }

    /**
     * Starts a task again from zero. If the storage and network check fails, the request stays
     * cancelled and the task is left in status 6 with that check's code. Otherwise error, etag and
     * both lengths are cleared, retries go back to 3, and the partial file is deleted before
     * startDownload.
     */
    private void restartDownload(String url, boolean force) {

        TaskHolder holder = findTaskByUrl(url);
        if (holder == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "restart " + url
                        + " mDownloadTasks is empty");
            }
            return;
        }
        if (holder.handle != null) {
            holder.handle.cancel();
        }
        DownloadTaskRecord info = holder.task;
        int errorCode = checkNetworkState(context);
        if (errorCode != 0) {
            info.setStatus(6);
            info.setErrorCode(errorCode);
            uiHandler.sendMessage(uiHandler.obtainMessage(
                    3, 6, errorCode,
                    info.getUrl()));
            return;
        }

        info.errorCode = 0;
        info.etag = null;
        info.currentLength = 0L;
        info.totalLength = 0L;
        info.retryCount = 3;

        deleteFile(info.filePath);

        startDownload(info);
    }

    /**
     * A running or queued URL is answered with status 6 and code 901, and an unknown URL with 903;
     * neither changes a record. Otherwise, after the storage and network check, a task with no
     * retries left is restarted from zero. Any other task goes through startDownload with its
     * current etag, path and lengths.
     */
    private void resumeDownload(String url) {

        if (isRunning(url) || isPending(url)) {
            uiHandler.sendMessage(uiHandler.obtainMessage(3,
                    6, 901, url));
            return;
        }

        TaskHolder holder = findTaskByUrl(url);
        DownloadTaskRecord info = holder == null ? null : holder.task;
        if (info == null) {
            uiHandler.sendMessage(uiHandler.obtainMessage(3,
                    6, 903, url));
            return;
        }
        int errorCode = checkNetworkState(context);
        if (errorCode != 0) {
            info.setStatus(6);
            info.setErrorCode(errorCode);
            uiHandler.sendMessage(uiHandler.obtainMessage(3,
                    6, errorCode, info.getUrl()));
            return;
        }
        // Example: created with 3 retries, a task that fails three times before any progress
        // reaches 0, so the next resume restarts it instead.
        if (info.retryCount <= 0) {
            restartDownload(url, false);
        } else {
            startDownload(info);
        }
    }

    /**
     * Removes the task from the map and database, deletes its file, reports removal, cancels its
     * notification, and then lets one queued task take the freed slot.
     */
    private void deleteDownload(String url) {

        TaskHolder holder = findTaskByUrl(url);
        if (holder == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "deleteDownload by " + url + "item == null");
            }
            return;
        }
        if (holder.handle != null) {
            holder.handle.cancel();
        }

        DownloadTaskRecord info = holder.task;
        if (info == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "deleteDownload by " + url + " info == null");
            }
            return;
        }

        downloadTasks.remove(info.getUrl());
        taskDao.delete(info.getUrl());

        deleteFile(info.getFilePath());

        uiHandler.sendMessage(uiHandler.obtainMessage(2,
                        info.getType(), 0, info.getUrl()));

        notification.cancelNotification(holder.task.getUrl());
        startNextPendingTask();
    }

    /**
     * getTasksByType can include null records, which are skipped here; each match goes through
     * deleteDownload, so each deletion may also start a queued task.
     */
    private void removeByType(int type) {

        ArrayList<DownloadTaskRecord> infos = getTasksByType(type);
        if (infos == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "remove type: " + type + "infos == null");
            }
            return;
        }

        for (DownloadTaskRecord info : infos) {
            if (info == null) {
                continue;
            }
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "remove type: " + type + "info.mUrl "
                        + info.url);
            }
            deleteDownload(info.url);
        }
    }

    /**
     * Resets each task to status 0 with no error, etag or length and deletes its file. Each task
     * is removed from the map before startDownload, so the running and queued checks do not see
     * its old entry. retryCount is left as it was, and tasks restarted later in the loop queue
     * once the limits are reached.
     */
    private void restartAllDownloads() {

        // 遍历副本，循环中会增删任务
        for (TaskHolder holder : new ArrayList<TaskHolder>(downloadTasks.values())) {
            if (holder == null) {
                continue;
            }
            if (holder.handle != null) {
                holder.handle.cancel();
            }

            DownloadTaskRecord info = holder.task;
            if (info == null) {
                continue;
            }

            info.errorCode = 0;
            info.etag = null;
            info.currentLength = 0L;
            info.totalLength = 0L;
            info.status = 0;

            deleteFile(info.filePath);
            downloadTasks.remove(info.getUrl());
            startDownload(info);
        }
    }

    /**
     * Cancels requests and deletes files while iterating, and clears the map and database only
     * afterwards, so the loop never changes the map it walks. Queued tasks go too, and no queued
     * task is started.
     */
    private void deleteAllDownloads() {

        if (downloadTasks == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "deleteAllDownload mDownloadTasks == null");
            }
            return;
        }
        for (TaskHolder holder : downloadTasks.values()) {
            if (holder.handle != null) {
                holder.handle.cancel();
            }

            DownloadTaskRecord info = holder.task;
            if (info == null) {
                continue;
            }

            deleteFile(info.getFilePath());
            uiHandler.sendMessage(uiHandler.obtainMessage(2,
                            info.getType(), 0, info.getUrl()));
        }

        downloadTasks.clear();
        taskDao.clear();
        notification.cancelAllNotification();
    }

    /**
     * Continues tasks that are neither finished nor running and have both flags eight and one, and
     * drops each task without flag eight completely, as pauseDownload does.
     */
    private void resumeAllTasks() {
        if (downloadTasks == null || downloadTasks.isEmpty()) {
            return;
        }
        // 遍历副本，循环中会删除任务
        for (TaskHolder holder : new ArrayList<TaskHolder>(downloadTasks.values())) {
            if (holder == null) {
                continue;
            }
            DownloadTaskRecord info = holder.task;
            // Finished tasks (4) and running tasks are skipped. A task with flag eight but without
            // flag one is left as it is.
            if (info.status == 4 || isRunning(info.getUrl())) {
                continue;
            }
            if (info.isFlagEight() && info.isFlagOne()) {
                startDownload(info);
            } else if (!info.isFlagEight()) {
                downloadTasks.remove(info.getUrl());
                taskDao.delete(info.getUrl());
                deleteFile(info.filePath);

                uiHandler.sendMessage(uiHandler.obtainMessage(2,
                        info.getType(), 0, info.getUrl()));
            }
        }
    }

    /**
     * Only tasks that hold a request are touched, so tasks queued in status 0 stay queued. Unlike
     * pauseDownload, this refreshes no notification and does not start a queued task.
     */
    private void pauseAllDownloads() {

        if (downloadTasks.size() <= 0)
            return;

        // 遍历副本，循环中会删除任务
        for (TaskHolder holder : new ArrayList<TaskHolder>(downloadTasks.values())) {

            if (holder.handle == null)
                continue;

            holder.handle.cancel();
            DownloadTaskRecord info = holder.task;
            info.status = 5;
            if (info.isFlagEight()) {
                taskDao.update(info);
                uiHandler.sendMessage(uiHandler.obtainMessage(
                        3, 5, 0,
                        info.getUrl()));
            } else {
                downloadTasks.remove(info.getUrl());
                taskDao.delete(info.getUrl());
                deleteFile(info.getFilePath());

                uiHandler.sendMessage(uiHandler.obtainMessage(2,
                        info.getType(), 0, info.getUrl()));
            }
        }
    }

    /**
     * Worker side of onError; tag is the request's time key, turned into the URL through
     * timeToUrl, and an unknown key finds no holder and is ignored. retryCount drops only for
     * failures before progress (status other than 3), so a transfer that was receiving bytes keeps
     * its retries. With flag eight the record is kept and saved; without it the task is removed as
     * in pauseDownload. Either way, one queued task may then start.
     */
    private void onTaskError(int errorCode, String errorMessage, long tag) {

        String url = timeToUrl.get(tag);
        TaskHolder holder = downloadTasks.get(url);
        if (holder == null) {
            return;
        }
        DownloadTaskRecord info = holder.task;
        if (info.status != 3) {
            info.retryCount--;
        }
        info.status = 6;
        info.errorCode = errorCode;
        // The error status goes out first: a removal below drops the entry its observer is found
        // by.
        uiHandler.sendMessage(uiHandler.obtainMessage(3,
                6, errorCode, info.getUrl()));

        if (info.isFlagEight()) {
            taskDao.update(info);
        } else {
            downloadTasks.remove(url);
            taskDao.delete(info.getUrl());
            deleteFile(info.getFilePath());

            uiHandler.sendMessage(uiHandler.obtainMessage(2,
                    info.getType(), 0, info.getUrl()));

        }

        if (info.isFlagOne()) {
            notification.updateNotification(info);
        }
        reportError(info.getType(), info.getUrl(), errorCode,
                errorMessage);

        startNextPendingTask();
    }

    /**
     * Worker side of onProgress. The first progress call moves the task to status 3 and saves it;
     * later calls skip the database, so the growing byte count is saved only by later updates.
     */
    private void onProgressUpdate(long currentBytes, int percent, long tag) {

        String url = timeToUrl.get(tag);
        TaskHolder holder = downloadTasks.get(url);
        if (holder == null)
            return;

        DownloadTaskRecord info = holder.task;
        long totalBytes = info.totalLength;
        long previousDownloadBytes = info.currentLength;

        if (info.status != 3) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "downloadProgress update db");
            }

            info.status = 3;
            taskDao.update(info);

            uiHandler.sendMessage(uiHandler.obtainMessage(
                    3, 3, 0, info.getUrl()));
        }

        // Notification and UI update only once at least 1% of the total has arrived since the last
        // recorded count: with a total of 1,000,000 and 200,000 recorded, 209,000 is skipped
        // (9,000 < 10,000) and 210,000 is recorded. With a total of 0, every non-decreasing count
        // passes.
        if ((double) (currentBytes - previousDownloadBytes) >= 0.01d * (double) totalBytes) {
            info.currentLength = currentBytes;
            if (info.isFlagOne()) {
                notification.updateNotification(info);
            }
            uiHandler.sendMessage(uiHandler.obtainMessage(4,
                    percent, 0, info.getUrl()));
        }
    }

    /**
     * Saves the final path and status 4, then sends status 4 together with that path. The freed
     * slot lets one queued task start.
     */
    private void onTaskFinished(String filename, long tag) {
        String url = timeToUrl.get(tag);
        TaskHolder holder = downloadTasks.get(url);
        if (holder == null)
            return;

        DownloadTaskRecord info = holder.task;

        info.setFilePath(filename);

        info.status = 4;
        taskDao.update(info);

        if (info.isFlagOne()) {
            notification.updateNotification(info);
        }

        reportFinish(info.getType(), info.getUrl());

        DownloadObserverInfo dbInfo = new DownloadObserverInfo();
        dbInfo.setUrl(info.getUrl());
        dbInfo.setFilePath(filename);
        uiHandler.sendMessage(uiHandler.obtainMessage(3,
                4, 0, dbInfo));

        // Only a record with flag four and without flag two is dropped from the map and database,
        // and its file is not deleted. The removal is sent after the finished status, so
        // handleOnStatusChanged still finds the entry.
        if (!info.isFlagTwo() && info.isFlagFour()) {
            downloadTasks.remove(url);
            taskDao.delete(info.getUrl());

            uiHandler.sendMessage(uiHandler.obtainMessage(2,
                    info.getType(), 0, info.getUrl()));

        }

        startNextPendingTask();
    }

    /**
     * Records the total length, MIME type, the path the request reports and the etag, moves the
     * task to status 2 and saves it; length, path and MIME type also reach the UI entry so
     * handleOnStatusChanged can copy them.
     */
    private void onTaskStarted(long fileLength, String mimeType, String newFile,
            String etag, long tag) {

        String url = timeToUrl.get(tag);
        TaskHolder holder = downloadTasks.get(url);
        if (holder == null)
            return;

        DownloadTaskRecord info = holder.task;

        info.status = 2;
        info.totalLength = fileLength;
        info.mimeType = mimeType;
        info.filePath = newFile;
        info.etag = etag;
        taskDao.update(info);
        if (info.isFlagOne()) {
            notification.updateNotification(info);
        }
        reportStart(info.getType(), info.getUrl());

        DownloadObserverInfo dbInfo = new DownloadObserverInfo();
        dbInfo.setUrl(info.getUrl());
        dbInfo.setTotleBytes(info.totalLength);
        dbInfo.setFilePath(info.filePath);
        dbInfo.setMimeType(mimeType);
        uiHandler.sendMessage(uiHandler.obtainMessage(3,
                2, 0, dbInfo));
    }

    /**
     * Looks only at the first status 0 record in HashMap iteration order and stops there, starting
     * it if the limits allow, so at most one task starts per call.
     */
    private void startNextPendingTask() {

        for (TaskHolder holder : downloadTasks.values()) {
            DownloadTaskRecord info = holder.task;
            if (info != null
                    && info.getStatus() == 0) {
                if (canStartTask(holder.task)) {
                    startDownload(holder.task);
                }
                break;
            }
        }
    }

    /**
     * Null or empty paths are skipped; the result of File.delete is ignored, so a missing file is
     * not treated as an error.
     */
    private void deleteFile(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            File file = new File(filename);
            file.delete();
        }
    }

    /**
     * Rebuilds downloadTasks from the database, with no request handle on any holder. Records left
     * in status 0 to 3 were cut off mid-work: they become paused (5) with flag one cleared, and
     * these resets are not written back here.
     */
    private void loadAllTasks() {

        if (downloadTasks == null)
            downloadTasks = Collections
                    .synchronizedMap(new HashMap<String, TaskHolder>());
        downloadTasks.clear();
        List<DownloadTaskRecord> readed = taskDao.loadAll();
        if (readed == null) {
            // A null result still marks tasks as loaded, so ensureTasksLoaded does not read the
            // database again.
            tasksLoaded = true;
            return;
        }
        for (DownloadTaskRecord record : readed) {
            if (record == null) {
                continue;
            }

            TaskHolder h = new TaskHolder();
            h.task = record;
            int status = record.getStatus();
            if (status == 3
                    || status == 2
                    || status == 1
                    || status == 0) {
                // When both a total length and a path exist, the current length comes from the
                // file on disk; for example, a 300,000-byte partial file gives currentLength
                // 300,000.
                if (record.getTotalLength() > 0
                        && !TextUtils.isEmpty(record.filePath)) {
                    File file = new File(record.filePath);
                    if (file.exists()) {
                        record.setCurrentLength(file.length());
                    }
                }
                record.setStatus(5);
                record.setFlagOne(false);

                // handleOnStatusChanged applies these only to URLs that observerInfos already
                // holds when the messages arrive on the main thread.
                uiHandler.sendMessage(uiHandler.obtainMessage(
                        3,
                        5, 0,
                        record.getUrl()));
            }
            if (Logger.isEnabled()) {
                Logger.info("DownloadManager", "readAllTask " + record.getTimeKey());
            }
            downloadTasks.put(record.getUrl(), h);
        }

        tasksLoaded = true;
    }

    /**
     * Runs on the request's thread. An error code of 0 becomes -1, so a failure never carries the
     * value that checkNetworkState and updateTask read as no error; the details go to the worker
     * as message 2.
     */
    @Override
    public void onError(int errorCode, String errorMessage,
            DownloadRequest request) {
        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "onError errorCode : " + errorCode);
        }

        if (errorCode == 0) {
            errorCode = -1;
        }
        if (workHandler != null && request != null) {
            ErrorInfo info = new ErrorInfo();
            info.currentBytes = request.getBytes();
            info.timeKey = request.getTimeKey();
            info.progress = request.getProgress();
            info.errorCode = errorCode;
            info.errorMessage = errorMessage;
            workHandler.sendMessage(workHandler.obtainMessage(
                    2, info));
        }
    }

    @Override
    public void onFinish(String outFileName, DownloadRequest request) {
        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "onFinish filename : " + outFileName);
        }

        if (workHandler != null && request != null) {
            // The record is rebuilt only to carry the request's time key. All
            // task state is then changed by the worker's handler rather than inside this callback.
            DownloadTaskRecord info = new DownloadTaskRecord();
            info.setTimeKey(request.getTimeKey());
            info.filePath = outFileName;
            workHandler.sendMessage(workHandler.obtainMessage(
                    3, info));
        }
    }

    /**
     * Posted as worker message 4 with the percent in arg1; a new record carries only the time key
     * and byte count, and onProgressUpdate finds the real record by that key.
     */
    @Override
    public void onProgress(long progress, int percent, DownloadRequest request) {
        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "onProgress percent : " + percent
                    + " currentBytes : " + progress
                    + Thread.currentThread().toString());
        }

        if (workHandler != null && request != null) {
            DownloadTaskRecord info = new DownloadTaskRecord();
            info.setTimeKey(request.getTimeKey());
            info.currentLength = progress;
            workHandler.sendMessage(workHandler.obtainMessage(
                    4, percent, request.getProgress(), info));
        }
    }

    /**
     * Copies the response details into a new record, so the worker's onTaskStarted can apply them
     * to the real record found by the time key.
     */
    @Override
    public void onStart(long fileLength, String mimeType, String newFile,
            String etag, DownloadRequest request) {
        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "onStart length : " + fileLength + " mimeType : "
                    + mimeType + " newPath : " + newFile + " eTag : " + etag);
        }

        if (workHandler != null && request != null) {
            DownloadTaskRecord info = new DownloadTaskRecord();
            info.setTimeKey(request.getTimeKey());
            info.totalLength = fileLength;
            info.mimeType = mimeType;
            info.filePath = newFile;
            info.etag = etag;
            workHandler.sendMessage(workHandler.obtainMessage(
                    1, info));
        }
    }

    /**
     * True only for a record in status 0; an empty map returns false without a scan.
     */
    private boolean isPending(String url) {
        if (downloadTasks == null || downloadTasks.size() == 0)
            return false;

        TaskHolder holder = findTaskByUrl(url);
        return (holder != null)
                && (holder.task != null)
                && (holder.task.getStatus() == 0);
    }

    /**
     * Active means status 1, 2 or 3 and a request handle; records loaded from the database have no
     * handle, so they count as running only once startDownload starts them again.
     */
    private boolean isRunning(String url) {
        if (downloadTasks == null || downloadTasks.size() == 0)
            return false;

        TaskHolder holder = findTaskByUrl(url);
        if (holder == null || holder.handle == null || holder.task == null)
            return false;

        int status = holder.task.getStatus();
        return status == 1
                || status == 2 || status == 3;
    }

    /**
     * 统计正在进行中的任务数
     * 
     * @return 任务数
     */
    private int countActiveTasks() {
        // Counts the same statuses as isRunning but does not require a request handle.
        int totle = 0;
        for (TaskHolder holder : downloadTasks.values()) {
            DownloadTaskRecord task = holder.task;
            if (task == null) {
                continue;
            }

            int status = task.getStatus();
            if (status == 3
                    || status == 1
                    || status == 2) {
                totle++;
            }
        }
        return totle;
    }

    /**
     * Same count limited to one type; canStartTask uses it only when the type limit is not above
     * the total count.
     */
    private int countActiveTasksByType(int type) {
        int totle = 0;
        for (TaskHolder holder : downloadTasks.values()) {
            DownloadTaskRecord task = holder.task;
            if (task == null) {
                continue;
            }

            int status = task.getStatus();
            if (task.getType() == type
                    && (status == 3
                    || status == 1 || status == 2)) {
                totle++;
            }
        }
        return totle;
    }

    public int getMaxConcurrentTasks() {

        return maxConcurrentTasks > 0 ? maxConcurrentTasks : 20;
    }

    public int getTypeLimit(int type) {

        if (typeLimits == null) {
            return 20;
        }
        // SparseIntArray.get returns 0 for a missing key, which falls back to the default of 20
        // like any non-positive limit.
        int limit = typeLimits.get(type);
        return limit > 0 ? limit : 20;
    }

    /**
     * Storage is checked before the network, so with both missing the result is 801801; 0 means
     * both checks passed.
     */
    public int checkNetworkState(Context context) {

        if (!StorageUtil.isExternalStorageMounted()) {
            return 801801;
        }

        if (!NetworkUtil.isNetworkAvailable(context)) {
            return 900;
        }

        return 0;
    }

    /**
     * Classifies the earlier record for updateTask. null gives 0 (new URL); status 0, 1 or 3 gives
     * 901 (busy); status 4, 7 or 8 compares the file with the saved total; every other status,
     * including 2, 5 and 6, gives 902. Example: a record with totalLength 5,000 gives 907 with a
     * 5,000-byte file and 908 with a 4,000-byte file.
     */
    private int validateTaskState(DownloadTaskRecord task) {

        if (task == null) {
            return 0;
        }

        switch (task.getStatus()) {

            case 0:
            case 1:
            case 3:
                return 901;
            case 4:
            case 7:
            case 8:
                String path = task.getFilePath();
                if (TextUtils.isEmpty(path)) {
                    return 902;
                }
                File file = new File(path);
                if (file.exists() && file.length() == task.getTotalLength()) {
                    return 907;
                }
                return 908;
        }

        return 902;
    }

    /**
     * Scans the values and compares each record's URL instead of looking up the map key, so the
     * cost grows linearly with the number of tasks.
     */
    private TaskHolder findTaskByUrl(String url) {

        if (downloadTasks == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "getDownloadByUrl mDownloadTasks == null");
            }
            return null;
        }

        for (TaskHolder holder : downloadTasks.values()) {

            if (holder == null) {
                continue;
            }

            DownloadTaskRecord info = holder.task;
            if (info != null && info.getUrl().equals(url)) {
                return holder;
            }
        }

        return null;
    }

    /**
     * Runs on the main thread for message 6. The first observer for a URL is kept; registering
     * another one for the same URL does nothing until removeObserver clears the first.
     */
    public void addObserver(ObserverRegistration registration) {

        if (observers == null) {
            observers = new HashMap<String, DownloadObserver>();
        }

        DownloadObserver observerDownloads = observers.get(registration.url);
        if (observerDownloads == null) {
            observers.put(registration.url, registration.observer);
        }
    }

    public void removeObserver(String url) {

        if (observers == null) {
            return;
        }
        if (observers.size() == 0) {
            return;
        }

        observers.remove(url);
    }

    /**
     * Worker side of createTask (message 5). If storage and network are fine, the earlier record
     * decides the action through validateTaskState: 0 and 907 start the new record, 901 only
     * merges flags and extras into the busy one, 902 resumes the old one, and 908 merges and
     * restarts from zero. A storage or network code matches no case, so nothing starts. The code
     * is kept on info for postObserverInfo.
     */
    public void updateTask(DownloadTaskRecord info) {

        String url = info.getUrl();
        DownloadTaskRecord old = null;
        int errorCode = checkNetworkState(context);
        if (errorCode == 0) {
            old = getTaskByUrl(url);
            errorCode = validateTaskState(old);
        }

        info.setErrorCode(errorCode);

        switch (errorCode) {
            case 0:
                checkAndStartTask(info);
                break;
            case 901:
                mergeTaskInfo(info, old);
                break;
            case 902:
                resumeDownload(url);
                break;
            case 907:
                checkAndStartTask(info);
                break;
            case 908:
                mergeTaskInfo(info, old);
                restartDownload(url, true);
                break;
            default:
                break;
        }

        // Runs after the chosen action, so any status messages that action queued reach the main
        // thread before this added message.
        postObserverInfo(info);
    }

    /**
     * Copies only flags and extras onto the existing record; nothing is saved here, and in the 908
     * case the following restartDownload saves it through startDownload.
     */
    private void mergeTaskInfo(DownloadTaskRecord info, DownloadTaskRecord old) {

        if (info == null || old == null) {
            return;
        }

        old.setFlags(info.getFlags()); // 更新flag
        old.setExtras(info.getExtras()); // 更新业务信息
    }

    /**
     * Builds the observer view from the caller's record rather than the stored one: visibility
     * from flag one, range from flag eight, net type from the mode bits, plus the error code
     * updateTask chose.
     */
    private void postObserverInfo(DownloadTaskRecord info) {

        DownloadObserverInfo dbInfo = new DownloadObserverInfo();
        dbInfo.setTitle(info.getTitle());
        dbInfo.setDesc(info.getDescription());
        dbInfo.setType(info.getType());
        dbInfo.setUrl(info.getUrl());
        dbInfo.setExtra(info.getExtras());
        dbInfo.setSpecifiedPath(info.getSpecifiedPath());

        dbInfo.setVisibility(info.isFlagOne());
        dbInfo.setRange(info.isFlagEight());

        dbInfo.setNetType(info.getModeBits());

        dbInfo.setErrorCode(info.getErrorCode());
        uiHandler.sendMessage(uiHandler.obtainMessage(1, dbInfo));
    }

    /**
     * Returns the live stored entries rather than copies, and null when there are none.
     */
    public ArrayList<DownloadObserverInfo> getAllDownloadInfos() {

        ArrayList<DownloadObserverInfo> infos = null;
        if (observerInfos == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager",
                        "getAllDownloadInfos mDownloadTasks == null ");
            }
            return null;
        }
        for (DownloadObserverInfo info : observerInfos.values()) {
            if (info == null)
                continue;
            if (infos == null) {
                infos = new ArrayList<DownloadObserverInfo>();
            }
            infos.add(info);
        }

        return infos;
    }

    /**
     * Same live entries, filtered by type; null when no entry has that type.
     */
    public ArrayList<DownloadObserverInfo> getDownloadInfosByType(int type) {

        ArrayList<DownloadObserverInfo> infos = null;
        if (observerInfos == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "getDownloadInfo mObserverInfos == null "
                        + type);
            }
            return null;
        }
        for (DownloadObserverInfo info : observerInfos.values()) {
            if (info == null || info.getType() != type) {
                continue;
            }

            if (infos == null) {
                infos = new ArrayList<DownloadObserverInfo>();
            }
            infos.add(info);

        }

        return infos;
    }

    /**
     * Includes null records as well as records of the given type; null when nothing matches.
     */
    public ArrayList<DownloadTaskRecord> getTasksByType(int type) {

        ArrayList<DownloadTaskRecord> infos = null;
        if (downloadTasks == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "getDownloadInfo mDownloadTasks == null "
                        + type);
            }
            return null;
        }
        for (TaskHolder holder : downloadTasks.values()) {
            if (holder == null) {
                continue;
            }
            DownloadTaskRecord info = holder.task;
            if (info == null || info.getType() == type) {
                if (infos == null) {
                    infos = new ArrayList<DownloadTaskRecord>();
                }
                infos.add(info);
            }
        }

        return infos;
    }

    public DownloadObserverInfo getDownloadObserverInfo(String url) {

        if (observerInfos == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "getDownloadObserverInfo mObserverInfos == null "
                        + url);
            }
            return null;
        }

        return observerInfos.get(url);
    }

    private DownloadTaskRecord getTaskByUrl(String url) {

        if (downloadTasks == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "getDownloadInfo mDownloadTasks == null ");
            }
            return null;
        }

        TaskHolder holder = findTaskByUrl(url);
        return holder != null ? holder.task : null;
    }

    /**
     * The order matters: tasks must already be in downloadTasks before buildObserverInfos copies
     * them.
     */
    private void initObserverInfos() {

        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "initObserverInfos");
        }
        ensureTasksLoaded();
        buildObserverInfos();
    }

    /**
     * Replaces observerInfos with one DownloadObserverInfo per record. Once observerInfosLoaded is
     * set, later calls return at once, and new records reach observerInfos only through
     * handleOnAdded.
     */
    private void buildObserverInfos() {

        if (observerInfosLoaded) {
            return;
        }
        if (downloadTasks == null) {
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager",
                        "getAllDownloadInfos mDownloadTasks == null ");
            }
            return;
        }

        observerInfos = new HashMap<String, DownloadObserverInfo>();
        DownloadObserverInfo observerInfo;
        for (TaskHolder holder : downloadTasks.values()) {
            if (holder != null && holder.task != null) {
                observerInfo = toObserverInfo(holder.task);
                observerInfos.put(holder.task.getUrl(), observerInfo);
            }
        }
        observerInfosLoaded = true;
    }

    private DownloadObserverInfo toObserverInfo(DownloadTaskRecord task) {

        return task != null ? new DownloadObserverInfo(task) : null;
    }

    private void ensureTasksLoaded() {

        if (tasksLoaded) {
            return;
        }

        loadAllTasks();
    }

    /**
     * Posted to the main thread as message 6, so the observer is stored on the same thread that
     * calls it.
     */
    @Override
    public void addObserver(String url, DownloadObserver observer) {

        ObserverRegistration registration = new ObserverRegistration(url,
                observer);
        uiHandler.sendMessage(uiHandler.obtainMessage(6, 0,
                0, registration));
    }

    /**
     * 注销监听器
     */
    @Override
    public void unregisterObserver(String url) {

        uiHandler.sendMessage(uiHandler.obtainMessage(7,
                0, 0, url));
    }

    /**
     * A null URL is ignored without any report; any other input becomes a record with 3 retries,
     * handed to updateTask on the worker.
     */
    @Override
    public void createTask(int type, String title, String desc, String url,
            String extra, Bundle settings, int flags) {

        if (url == null) {
            return;
        }

        DownloadTaskRecord info = createTaskInfo(title, url, desc, extra, type,
                settings, flags);
        workHandler.sendMessage(workHandler.obtainMessage(5,
                info));
    }

    /**
     * The record only carries the URL and flag to the worker; setTaskVisibility then applies them
     * to the stored record.
     */
    @Override
    public void setVisibility(String url, boolean visibility) {

        DownloadTaskRecord info = new DownloadTaskRecord();
        info.setUrl(url);
        info.setFlagOne(visibility);
        workHandler.sendMessage(workHandler.obtainMessage(11,
                info));
    }

    @Override
    public void setAllVisibility(boolean visibility) {

        workHandler.sendMessage(workHandler.obtainMessage(10,
                Boolean.valueOf(visibility)));
    }

    @Override
    public void resumeTask(String url) {

        workHandler
                .sendMessage(workHandler
                        .obtainMessage(14, url));
    }

    @Override
    public void resumeAll() {

        workHandler.sendEmptyMessage(15);
    }

    @Override
    public void restartTask(String url) {

        workHandler
                .sendMessage(workHandler.obtainMessage(12,
                        url));
    }

    @Override
    public void restartAll() {

        workHandler.sendEmptyMessage(13);
    }

    @Override
    public void pauseTask(String url) {

        workHandler
                .sendMessage(workHandler.obtainMessage(16, url));
    }

    @Override
    public void pauseAll() {

        workHandler.sendEmptyMessage(17);
    }

    /**
     * Worker message 6 is unrelated to uiHandler's 6; each handler has its own codes.
     */
    @Override
    public void deleteTask(String url) {

        workHandler
                .sendMessage(workHandler.obtainMessage(6, url));
    }

    @Override
    public void deleteByType(int type) {

        workHandler.sendMessage(workHandler.obtainMessage(7, Integer.valueOf(type)));
    }

    @Override
    public void deleteAll() {

        workHandler.sendEmptyMessage(8);
    }

    /**
     * Blocks the caller for up to 5 seconds while a ThreadUtil.execute3 thread loads tasks if
     * needed, builds observerInfos once and collects the entries. Interruption, a failure inside
     * the task and the timeout all return null, the same value as an empty result.
     */
    @Override
    public List<DownloadObserverInfo> getAllObserverInfos() {

        Callable<List<DownloadObserverInfo>> task = new Callable<List<DownloadObserverInfo>>() {
            @Override
            public List<DownloadObserverInfo> call() throws Exception {

                return load();
            }

            public ArrayList<DownloadObserverInfo> load() throws Exception {
                DownloadManager.this.initObserverInfos();
                return DownloadManager.this.getAllDownloadInfos();
            }
        };
        FutureTask<List<DownloadObserverInfo>> future = new FutureTask<List<DownloadObserverInfo>>(
                task);
        if (Logger.isEnabled()) {
            Logger.debug("DownloadManager", "getAllDownload time" + System.currentTimeMillis());
        }
        ThreadUtil.execute3(future);
        try {
            return future.get(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getAllDownloadObserverInfo InterruptedException", e);
            }
        } catch (ExecutionException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getAllDownloadObserverInfo ExecutionException", e);
            }
        } catch (TimeoutException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getAllDownloadObserverInfo ExecutionException", e);
            }
        }
        return null;
    }

    /**
     * Same wait and null results as getAllObserverInfos, filtered by type.
     */
    @Override
    public List<DownloadObserverInfo> getObserverInfosByType(final int type) {

        Callable<List<DownloadObserverInfo>> task = new Callable<List<DownloadObserverInfo>>() {
            @Override
            public List<DownloadObserverInfo> call() throws Exception {

                return load();
            }

            public ArrayList<DownloadObserverInfo> load() throws Exception {
                DownloadManager.this.initObserverInfos();
                return DownloadManager.this.getDownloadInfosByType(type);
            }
        };
        FutureTask<List<DownloadObserverInfo>> future = new FutureTask<List<DownloadObserverInfo>>(
                task);
        ThreadUtil.execute3(future);
        try {
            return future.get(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getDownloadObserverInfo InterruptedException", e);
            }
        } catch (ExecutionException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }
        } catch (TimeoutException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }
        }
        return null;
    }

    /**
     * Same wait and null results as getAllObserverInfos, for a single URL.
     */
    @Override
    public DownloadObserverInfo getObserverInfo(final String url) {

        Callable<DownloadObserverInfo> task = new Callable<DownloadObserverInfo>() {
            @Override
            public DownloadObserverInfo call() throws Exception {

                return load();
            }

            public DownloadObserverInfo load() throws Exception {
                DownloadManager.this.initObserverInfos();
                return DownloadManager.this.getDownloadObserverInfo(url);
            }
        };
        FutureTask<DownloadObserverInfo> future = new FutureTask<DownloadObserverInfo>(
                task);
        ThreadUtil.execute3(future);
        try {
            return future.get(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getDownloadObserverInfo InterruptedException", e);
            }
        } catch (ExecutionException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }
        } catch (TimeoutException e) {
            if (Logger.isEnabled()) {
                Logger.error("DownloadManager", "getDownloadObserverInfo ExecutionException", e);
            }
        }
        return null;
    }

    /**
     * Example: extra "a/b" gives the specified path "a/b" and the file path "a/b/temp", and a null
     * extra gives "null/temp" through string concatenation; onTaskStarted later replaces the file
     * path with the one the request reports.
     */
    private DownloadTaskRecord createTaskInfo(String title, String url,
            String desc, String extra, int type, Bundle settings, int flags) {

        DownloadTaskRecord info = new DownloadTaskRecord();
        info.setUrl(url);
        info.setSpecifiedPath(extra);
        info.setFilePath(extra + "/temp");
        Logger.debug("DownloadManager", "initDownloadInfo file is " + extra);

        info.setDescription(desc);
        info.setType(type);
        info.setTitle(title);

        // 初始化重试次数
        info.setRetryCount(3);
        info.setExtras(settings);
        info.setFlags(flags);

        return info;
    }

    // 下载事件的空回调
    private void reportError(int type, String url, int errorCode, String errorMessage) {

    }

    private void reportStart(int type, String url) {

    }

    private void reportFinish(int type, String url) {

    }

    /**
     * Packs the URL and observer into one Message.obj for uiHandler message 6.
     */
    class ObserverRegistration {

        String url;
        DownloadObserver observer;

        public ObserverRegistration(String url, DownloadObserver observer) {
            this.url = url;
            this.observer = observer;
        }
    }

    /**
     * What codes: 1 start, 2 error, 3 finish, 4 progress, 5 create, 6 delete, 7 delete by type, 8
     * delete all, 9 load, 10 and 11 visibility, 12 and 13 restart, 14 and 15 resume, 16 and 17
     * pause, 19 connectivity change or its recheck.
     */
    static class MessageHandler extends MessageWorker {

        /**
         * A weak reference, so a queued message does not keep the manager alive; once the manager
         * has been collected, handleMessage drops every message.
         */
        WeakReference<DownloadManager> ownerRef;

        public MessageHandler(DownloadManager downloadManager) {
            super(ThreadConstants.INVALID_THREAD_ID, 0);
            ownerRef = new WeakReference<DownloadManager>(downloadManager);
        }

        @Override
        public void handleMessage(Message msg) {

            DownloadManager manager = ownerRef.get();
            if (manager == null) {
                return;
            }
            if (Logger.isEnabled()) {
                Logger.debug("DownloadManager", "handleMessage " + msg.what);
            }

            switch (msg.what) {

                case 1: {
                    DownloadTaskRecord info = (DownloadTaskRecord) msg.obj;
                    if (info != null)
                        manager.onTaskStarted(info.totalLength, info.mimeType,
                                info.filePath, info.etag, info.getTimeKey());
                    break;
                }
                case 2: {
                    ErrorInfo info = (ErrorInfo) msg.obj;
                    manager.onTaskError(info.errorCode, info.errorMessage,
                            info.timeKey);
                    break;
                }
                case 3: {
                    DownloadTaskRecord info = (DownloadTaskRecord) msg.obj;
                    if (info != null)
                        manager.onTaskFinished(info.filePath, info.getTimeKey());
                    break;
                }
                case 4: {
                    DownloadTaskRecord info = (DownloadTaskRecord) msg.obj;
                    if (info != null)
                        manager.onProgressUpdate(info.currentLength, msg.arg1,
                                info.getTimeKey());
                    break;
                }
                case 5:
                    manager.updateTask((DownloadTaskRecord) msg.obj);
                    break;

                case 6:
                    manager.deleteDownload((String) msg.obj);
                    break;

                case 7:
                    // Unboxes the Integer that deleteByType posted.
                    int type = (Integer) msg.obj;
                    manager.removeByType(type);
                    break;

                case 8:
                    manager.deleteAllDownloads();
                    break;

                case 9:
                    manager.initObserverInfos();
                    break;

                case 10:
                    boolean visiblity = (Boolean) msg.obj;
                    manager.setAllTasksVisibility(visiblity);
                    break;

                case 11: {
                    DownloadTaskRecord info = (DownloadTaskRecord) msg.obj;
                    manager.setTaskVisibility(info.getUrl(), info.isFlagOne());
                    break;
                }
                case 12:
                    // A restart from the public API passes true, while the restart inside
                    // resumeDownload passes false.
                    manager.restartDownload((String) msg.obj, true);
                    break;

                case 13:
                    manager.restartAllDownloads();
                    break;

                case 14:
                    manager.resumeDownload((String) msg.obj);
                    break;

                case 15:
                    manager.resumeAllTasks();
                    break;

                case 16:
                    manager.pauseDownload((String) msg.obj);
                    break;

                case 17:
                    manager.pauseAllDownloads();
                    break;

                case 19:
                    manager.onConnectivityChanged((Context) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

}
