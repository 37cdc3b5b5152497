/*
 * Receives whether the user hid the download display or cancelled the download.
 */
package com.iflytek.download.display;

/**
 * The user's answer to a download display.
 */
public interface DownloadDisplayListener {
    void onHide();

    void onCancel();
}
