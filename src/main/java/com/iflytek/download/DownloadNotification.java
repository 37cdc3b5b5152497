/*
 * Keeps an in-memory map of download task records keyed by URL and classifies each record from its
 * status, counting only records whose isFlagOne is true: statuses 0, 1 and 3 are active, 4
 * finished and 6 error. Updates store active records, while a batch update defers other visible
 * ones and cancels the rest. Cancellation removes records and logs how many of the matching class
 * remain. The log methods rebuild their lists from the map on every call, so counts reflect its
 * current contents. cancelAllNotification is the only method that cancels through
 * NotificationHelper, using every id the helper reports.
 */
package com.iflytek.download;

import android.content.Context;

import com.iflytek.util.log.Logger;
import com.iflytek.download.impl.DownloadFlags;
import com.iflytek.download.impl.DownloadTaskRecord;
import com.iflytek.notify.NotificationCallback;
import com.iflytek.notify.NotificationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 下载情况通知管理器，用于处理下载有关状态栏通知管理逻辑。
 */
public class DownloadNotification implements IDownloadNotification {

    static class NotificationItem {
        long startTime = 0;

        long lastUpdateTime = 0;
        int type = 0;
        String[] ids = new String[2];
        String title = null;
    }

    private static final String TAG = "DownloadNotification";

    private Context context;

    private NotificationCallback callback;

    private TreeMap<Integer, NotificationItem> notificationItems;

    private NotificationHelper notificationStore;

    /**
     * Despite its name, holds records of any status; the active, error and finished classes are
     * recomputed from each record when it is read.
     */
    private TreeMap<String, DownloadTaskRecord> activeDownloads;

    public DownloadNotification(Context context, NotificationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.notificationStore = NotificationHelper.getInstance(context);
        this.notificationItems = new TreeMap<Integer, NotificationItem>();
        activeDownloads = new TreeMap<String, DownloadTaskRecord>();
    }

    /**
     * Drops the helper's stored id for this tag, then every record of the matching class, using
     * the codes in matchesType.
     */
    public void removeNotificationType(int notifId) {
        notificationStore.removeNotificationId(TAG, notifId);
        removeNotificationsOfType(notifId);
    }

    public void removeNotificationId(String downloadId) {
        activeDownloads.remove(downloadId);
    }

    private void removeNotificationsOfType(int notifType) {
        TreeMap<String, DownloadTaskRecord> activeDownloads = this.activeDownloads;

        // 通过迭代器删除，避免遍历时修改集合
        Iterator<DownloadTaskRecord> iterator = activeDownloads.values().iterator();
        while (iterator.hasNext()) {
            DownloadTaskRecord downloadTask = iterator.next();
            if (matchesType(downloadTask, notifType)) {
                iterator.remove();
            }
        }
    }

    /**
     * 1001 matches active, 1002 error and 1003 finished records; code 1002 with a visible record
     * at status 6 gives true, and any other code gives false.
     */
    private boolean matchesType(DownloadTaskRecord downloadTask, int type) {
        if (type == 1001 && isActive(downloadTask)) {
            return true;
        } else if (type == 1002 && isError(downloadTask)) {
            return true;
        } else if (type == 1003 && isFinished(downloadTask)) {
            return true;
        }
        return false;
    }

    @Override
    public void cancelNotification(String downloadId) {
        if (Logger.isEnabled()) {
            Logger.debug(TAG, "cancelNotification id = " + downloadId);
        }
        TreeMap<String, DownloadTaskRecord> localItems = this.activeDownloads;
        if (null != localItems) {
            DownloadTaskRecord downloadTask = localItems.get(downloadId);
            localItems.remove(downloadId);
            if (isActive(downloadTask)) {
                logActiveDownloads();
            } else if (isError(downloadTask)) {
                logErrorDownloads();
            } else if (isFinished(downloadTask)) {
                logFinishedDownloads();
            }
        }
    }

    @Override
    public void cancelAllNotification() {
        if (Logger.isEnabled()) {
            Logger.debug(TAG, "cancelAllNotification");
        }
        // Cancels from a copy rather than by iterating the map the helper returned, so the loop
        // does not depend on whether cancelling changes that map.
        TreeMap<String, Integer> ids = new TreeMap<String, Integer>();
        TreeMap<String, Integer> notificationIds = notificationStore.getNotificationIds();
        if (notificationIds != null && !notificationIds.isEmpty()) {
            Set<Map.Entry<String, Integer>> entrySet = notificationIds.entrySet();
            for (Map.Entry<String, Integer> entry : entrySet) {
                ids.put(entry.getKey(), entry.getValue());
            }
        }

        if (!ids.isEmpty()) {
            Set<Map.Entry<String, Integer>> entrySet = ids.entrySet();
            for (Map.Entry<String, Integer> entry : entrySet) {
                notificationStore.cancelNotification(entry.getKey(), entry.getValue());
            }
        }
        // Only the local records are cleared; notificationItems is left as it is.
        activeDownloads.clear();
    }

    @Override
    public void updateNotification(Collection<DownloadTaskRecord> downloadTasks) {
        // Null or empty input does nothing. Records that DownloadFlags marks visible-only are
        // skipped; active ones are stored, other records with isFlagOne are handled after the
        // active count is logged, and the rest are cancelled. Example: A at status 1 is stored, B
        // at status 4 goes to the second pass, and C without isFlagOne is removed through
        // cancelNotification.
        if (downloadTasks != null && !downloadTasks.isEmpty()) {
            ArrayList<DownloadTaskRecord> finishedDownload = new ArrayList<DownloadTaskRecord>();
            // 先处理正在下载的任务，其余仍可见的任务放在最后更新
            for (DownloadTaskRecord downloadTask : downloadTasks) {
                if (downloadTask != null && !DownloadFlags.isVisibleOnly(downloadTask.getModeBits())) {
                    if (isActive(downloadTask)) {
                        activeDownloads.put(downloadTask.getUrl(), downloadTask);
                    } else {
                        if (downloadTask.isFlagOne()) {
                            finishedDownload.add(downloadTask);
                        } else {
                            cancelNotification(downloadTask.getUrl());
                        }
                    }
                }
            }
            logActiveDownloads();

            // Deferred records go through the single-record overload, which only logs for finished
            // and error records and ignores other statuses.
            for (DownloadTaskRecord downloadTask : finishedDownload) {
                updateNotification(downloadTask);
            }
        }
    }

    /**
     * Collects active records only to log their count; the loop runs even when logging is
     * disabled.
     */
    private void logActiveDownloads() {
        ArrayList<DownloadTaskRecord> activeDownloads = new ArrayList<DownloadTaskRecord>();
        for (DownloadTaskRecord downloadCursor : this.activeDownloads.values()) {
            if (isActive(downloadCursor)) {
                activeDownloads.add(downloadCursor);
            }
        }

        if (Logger.isEnabled()) {
            Logger.debug(TAG, "active download size : " + activeDownloads.size());
        }
    }

    @Override
    public void updateNotification(DownloadTaskRecord downloadTask) {

        if (Logger.isEnabled()) {
            Logger.debug(TAG, "updateNotification");
        }

        // Only active records are stored; finished and error records are logged but not added, and
        // records matching no class are ignored.
        if (isActive(downloadTask)) {
            // 1.如果当前下载为一个正在下载，记录下来
            activeDownloads.put(downloadTask.getUrl(), downloadTask);
            // 日志输出
            logErrorDownloads();
            logActiveDownloads();
        } else if (isFinished(downloadTask)) {
            // 2.如果当前下载为一个已经完成的，输出日志
            logActiveDownloads();
        } else if (isError(downloadTask)) {
            // 3.如果当前下载为一个已经错误的，输出日志
            logActiveDownloads();
            logErrorDownloads();
        }
    }

    private void logErrorDownloads() {
        ArrayList<DownloadTaskRecord> errorDownload = new ArrayList<DownloadTaskRecord>();
        for (DownloadTaskRecord downloadTask : activeDownloads.values()) {
            if (isError(downloadTask)) {
                errorDownload.add(downloadTask);
            }
        }

        if (Logger.isEnabled()) {
            Logger.debug(TAG, "error download size : " + errorDownload.size());
        }
    }

    private void logFinishedDownloads() {
        ArrayList<DownloadTaskRecord> finishedDownload = new ArrayList<DownloadTaskRecord>();
        for (DownloadTaskRecord downloadTask : activeDownloads.values()) {
            if (isFinished(downloadTask)) {
                finishedDownload.add(downloadTask);
            }
        }

        if (Logger.isEnabled()) {
            Logger.debug(TAG, "finished download size : " + finishedDownload.size());
        }
    }

    /**
     * All three checks require isFlagOne, so a record without it belongs to no class.
     */
    private boolean isFinished(DownloadTaskRecord downloadTask) {
        return downloadTask != null && downloadTask.isFlagOne()
                && (downloadTask.getStatus() == 4);
    }

    private boolean isError(DownloadTaskRecord downloadTask) {
        return downloadTask != null && downloadTask.isFlagOne()
                && (downloadTask.getStatus() == 6);
    }

    private boolean isActive(DownloadTaskRecord downloadTask) {
        if (downloadTask != null && downloadTask.isFlagOne()) {
            final int status = downloadTask.getStatus();
            return status == 0 || status == 1 || status == 3;
        }
        return false;
    }

    @Override
    public void updateFinishInstallNotification(DownloadTaskRecord downloadTask) {

        if (Logger.isEnabled()) {
            Logger.debug(TAG, "updateFinishInstallNotification");
        }

        // 类型为 3 时直接取消通知，否则更新通知后移除记录
        if (downloadTask.getType() == 3) {
            cancelNotification(downloadTask.getUrl());
        } else {
            updateNotification(downloadTask);
            removeNotificationId(downloadTask.getUrl());
        }

    }
}
