/*
 * UI of one download: showDownload and setProgress take the same dialog id, title and background
 * flag, setProgress adding received and total byte counts; the rest show install, error, or any
 * dialog, and dismiss closes it.
 */
package com.iflytek.download.display;

import android.app.Dialog;

import com.iflytek.download.DownloadObserverInfo;

/**
 * Shows a download to the user.
 */
public interface DownloadDisplay {
    void showDownload(int dlgId, String title, boolean loadToBackground);

    void setProgress(int dlgId, String title, boolean loadToBackground, long downloadLength, long allLength);

    void showInstall(String apkName);

    void showErrorTipInfo(DownloadObserverInfo info);

    void showDialog(Dialog dialog);

    void dismiss();
}
