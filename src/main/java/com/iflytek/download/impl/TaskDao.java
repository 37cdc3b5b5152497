/*
 * Keeps each URL's task as a single row by replacing it rather than updating it in place, and
 * checks file paths so that a task whose file another URL already uses can be refused.
 */
package com.iflytek.download.impl;

import com.iflytek.cache.BaseDao;
import com.iflytek.cache.Condition;

import java.util.List;

/**
 * The stored download tasks, one row per URL. Called from the download worker thread.
 */
public class TaskDao extends BaseDao<DownloadTaskRecord> {

    /** A task may not write into a file that another stored task (another URL) writes into. */
    public boolean isAllowed(DownloadTaskRecord task) {
        // A task without a file path cannot clash with another, so it is allowed without querying.
        if (task.getFilePath() == null) {
            return true;
        }
        List<DownloadTaskRecord> others = query(DownloadTaskRecord.class,
                new Condition("file_path = ? and url != ?", task.getFilePath(), task.getUrl()));
        // Allowed when the query finds no row, whether BaseDao answers with null or an empty list;
        // rows with the same URL are excluded, so a task may keep reusing its own path.
        return others == null || others.isEmpty();
    }

    /** Stores the task in place of the row of its URL. */
    public void update(DownloadTaskRecord task) {
        // Deleting first keeps one row per URL; when the URL has no row yet, this is just an
        // insert.
        delete(task.getUrl());
        insert(task);
    }

    public void delete(String url) {
        deleteAll(DownloadTaskRecord.class, "url = ?", url);
    }

    public void clear() {
        deleteAll(DownloadTaskRecord.class);
    }

    public List<DownloadTaskRecord> loadAll() {
        return query(DownloadTaskRecord.class, null);
    }
}
