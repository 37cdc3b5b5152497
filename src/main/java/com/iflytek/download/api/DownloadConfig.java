/*
 * Contract between a download manager and its helpers, with the task's URL as the key throughout.
 * A task is created with a type, title, description, extra text, settings and flags. Observers are
 * attached or dropped by URL, visibility is set per URL or for all, and tasks are resumed,
 * restarted, paused or deleted singly, by type, or all together. The query methods return the
 * DownloadObserverInfo of every task, of one type, or of one URL.
 */
package com.iflytek.download.api;

import android.os.Bundle;

import com.iflytek.download.DownloadObserverInfo;

import java.util.List;

/**
 * What a download manager offers its helpers; tasks are named by their URL.
 */
public interface DownloadConfig {
    void createTask(int type, String title, String desc, String url, String extra, Bundle settings, int flags);

    void addObserver(String url, DownloadObserver observer);

    void unregisterObserver(String url);

    void setVisibility(String url, boolean visibility);

    void setAllVisibility(boolean visibility);

    void resumeTask(String url);

    void resumeAll();

    void restartTask(String url);

    void restartAll();

    void pauseTask(String url);

    void pauseAll();

    void deleteTask(String url);

    void deleteByType(int type);

    void deleteAll();

    List<DownloadObserverInfo> getAllObserverInfos();

    List<DownloadObserverInfo> getObserverInfosByType(int type);

    DownloadObserverInfo getObserverInfo(String url);
}
