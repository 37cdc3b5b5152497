/*
 * Tracks one current download request on a DownloadConfig manager and mirrors its progress onto an
 * optional DownloadDisplay. download splits the mode into high flag bits, kept in downloadFlags,
 * and low bits sent as the task mode. It stores the arguments in one Request, then creates the
 * task or, with bit 0x10000, waits for onConfirm. With a display set, an observer registered under
 * the request URL posts manager callbacks to a main-looper DisplayHandler, whose dispatch methods
 * drop events for other URLs, so setDownloadDisplay must come before download. Most control and
 * query methods forward to the manager, doing nothing or returning null without one.
 */
package com.iflytek.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.base.R;
import com.iflytek.util.dialog.DialogUtils;
import com.iflytek.util.log.Logger;
import com.iflytek.download.api.DownloadConfig;
import com.iflytek.download.display.DownloadDisplay;
import com.iflytek.download.api.DownloadObserver;
import com.iflytek.download.api.Downloader;
import com.iflytek.download.impl.DownloadFlags;
import com.iflytek.download.impl.DownloadStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载帮助类，通过传入的下载管理器在本类实现 download, resume, stop, remove等接口方法。
 */
public class DownloadHelperImpl implements Downloader {

    /**
     * 显示handler。辅助DownloadDisplay展示。
     *
     */
    private static class DisplayHandler extends Handler {
        /**
         * Holds the helper weakly so a message waiting in the main queue does not keep it
         * reachable; messages that arrive after it is collected are dropped.
         */
        private WeakReference<DownloadHelperImpl> helperRef;

        public DisplayHandler(DownloadHelperImpl helper) {
            // Bound to the main looper, so the dispatch methods and every display call they make
            // run on the main thread, whatever thread the manager's observer callbacks come from.
            super(Looper.getMainLooper());
            this.helperRef = new WeakReference<DownloadHelperImpl>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == helperRef.get()) {
                return;
            }
            DownloadHelperImpl helper = helperRef.get();
            switch (msg.what) {
            case DisplayHandler.ADDED:
                helper.dispatchAdded((DownloadObserverInfo) msg.obj);
                break;
            // REMOVED messages are posted by the observer but change nothing here, so a removed
            // task leaves the display as it is.
            case DisplayHandler.REMOVED:
                break;
            case DisplayHandler.STATUS_CHANGED:
                helper.dispatchStatus((DownloadObserverInfo) msg.obj);
                break;
            case DisplayHandler.PROGRESS:
                helper.dispatchProgress((DownloadObserverInfo) msg.obj);
                break;
            }
        }

        // 下载内容已经添加
        private final static int ADDED = 1;
        // 下载内容已经删除
        private final static int REMOVED = 2;
        // 下载状态改变
        private final static int STATUS_CHANGED = 3;
        // 下载进度改变
        private final static int PROGRESS = 4;
    }

    /**
     * 绑定结果回调监听器。
     */
    public interface OnDownloadBindListener {
        /**
         * 绑定结束事件
         *
         * @param result
         *            绑定结果
         */
        void onBindFinished(int result);
    }

    /**
     * Task operations go through this manager; when it is null the control methods are no-ops and
     * the fetch methods return null.
     */
    private DownloadConfig downloadManager;

    private DownloadDisplay downloadDisplay;

    private Context context;

    /**
     * Set only by onHide and not cleared anywhere in this class; once true, hideDownload returns
     * at once and isInstallShowing can report true.
     */
    private boolean hidden; // 是否已经隐藏，默认没有隐藏

    /**
     * Taken from bit 0x10000 of the flags; when true, startDownload shows a confirmation dialog
     * instead of creating the task, and onConfirm clears it before running startDownload again.
     */
    private boolean silent; // 是否需要先弹出确认框

    /**
     * High 16 bits of the caller's mode, queried through DownloadFlags for the minimized,
     * cancelable and hideable checks; onHide clears bits 0xf00000.
     */
    private int downloadFlags; // 当前下载的模式。

    /**
     * Created only when a non-null display is set; until then the observer drops every callback.
     */
    private DisplayHandler displayHandler;

    /**
     * The single current request, replaced on every download call and cleared by onCancel; its URL
     * is the key for observer registration, task deletion and event filtering.
     */
    private Request request;

    /**
     * mode holds only the low 16 bits of the caller's mode, which go to createTask; the high bits
     * go to downloadFlags instead.
     */
    class Request {
        String url;

        String title;

        String filePath;

        String description;

        int type;

        Bundle extras;

        int mode;
    }

    /**
     * Each callback forwards the info unchanged as msg.obj, so the real handling happens later on
     * the main thread in DisplayHandler.
     */
    private DownloadObserver observer = new DownloadObserver() {

        @Override
        public void onStatusChanged(DownloadObserverInfo info) {
            if (Logger.isEnabled()) {
                Logger.debug(DOWNLOAD_TAG, "onStatusChanged: " + info.getStatus());
            }
            if (null != displayHandler) {
                displayHandler.sendMessage(displayHandler.obtainMessage(DisplayHandler.STATUS_CHANGED, info));
            }
        }

        @Override
        public void onRemoved(DownloadObserverInfo info) {
            if (null != displayHandler) {
                displayHandler.sendMessage(displayHandler.obtainMessage(DisplayHandler.REMOVED, info));
            }
        }

        @Override
        public void onProgress(DownloadObserverInfo info) {
            if (null != displayHandler) {
                displayHandler.sendMessage(displayHandler.obtainMessage(DisplayHandler.PROGRESS, info));
            }
        }

        @Override
        public void onAdded(DownloadObserverInfo info) {
            if (null != displayHandler) {
                displayHandler.sendMessage(displayHandler.obtainMessage(DisplayHandler.ADDED, info));
            }
        }
    };

    private static final String DOWNLOAD_TAG = "DownloadHelper";

    public void destory() {
    }

    public DownloadHelperImpl(Context context, DownloadConfig downloadManager) {
        this.context = context;
        this.downloadManager = downloadManager;
    }

    /**
     * 开始下载
     */
    @Override
    public void download(int type, String title, String description, String url, String filePath, int mode) {
        // Supplies 0x40 when neither bit 0x20 nor bit 0x40 is set: mode 0x3 becomes 0x43, while
        // 0x23 stays 0x23; the seven-argument overload repeats the same test, which then changes
        // nothing.
        int downloadMode = mode;
        if ((downloadMode & 0x60) == 0) {
            downloadMode |= 0x40;
        }
        // This overload sends no extras.
        download(type, title, description, url, filePath, null, downloadMode);
    }

    /**
     * 设置下载界面
     *
     * @param downloadDisplay
     *            界面管理类，参见{@link DownloadDisplay}
     */
    public void setDownloadDisplay(DownloadDisplay downloadDisplay) {
        // 先关闭之前的显示
        dismissDisplay();
        this.downloadDisplay = downloadDisplay;
        // 创建用于界面显示的handler
        if (this.downloadDisplay != null) {
            displayHandler = new DisplayHandler(this);
        }
    }

    private void dismissDisplay() {
        if (null != downloadDisplay) {
            downloadDisplay.dismiss();
        }
    }

    /**
     * 开始下载
     */
    public void download(final int type, final String title, final String description, String url, String filePath,
            final Bundle extras, int mode) {
        if ((mode & 0x60) == 0) {
            mode |= 0x40;
        }
        // Splits the mode: for 0x10043, unmask is 0x10000 and becomes downloadFlags, so
        // confirmation is required, and mask is 0x43 and becomes the task mode; specifiedPath is
        // passed as null.
        int unmask = mode & ~0xffff;
        int mask = mode & 0xffff;
        startDownloadTask(type, title, description, url, filePath, null, extras, unmask, mask);
    }

    /**
     * 下载该任务
     *
     * @param type
     *            下载类型
     * @param title
     *            下载标题
     * @param description
     *            下载的描述
     * @param url
     *            下载的url
     * @param filePath
     *            下载的文件路径
     * @param specifiedPath
     *            下载的指定路径
     * @param extras
     *            附加的信息
     * @param downloadFlags
     *            下载的模式信息
     * @param netType
     *            下载的网络信息
     */
    private void startDownloadTask(final int type, final String title, final String description, String url,
            String filePath, String specifiedPath, final Bundle extras, int downloadFlags, int netType) {
        // Without a manager the call returns before touching the flags or the request, so any
        // earlier request stays current.
        if (downloadManager == null) {
            if (Logger.isEnabled()) {
                Logger.debug(DOWNLOAD_TAG, "download start but mDownloadManager == null");
            }
            return;
        }

        this.downloadFlags = downloadFlags;
        silent = (0x10000 == (this.downloadFlags & 0x10000));

        // 收集请求信息
        initRequest(title, url, description, filePath, type, specifiedPath, extras, netType);
        // 启动下载
        startDownload();
    }

    /**
     * Registers the observer before creating the task, so it is already in place when the manager
     * creates the task.
     */
    private void startDownload() {
        if (null == request) {
            if (Logger.isEnabled()) {
                Logger.debug(DOWNLOAD_TAG, "startDownload but request == null");
            }
        }

        // 注册监听器
        if (null != downloadDisplay) {
            registerObserver(request.url, observer);
        }

        // When confirmation is required nothing is created yet; onConfirm clears silent and reruns
        // this method, which registers the same observer again under the same URL.
        if (silent) {
            showConfirmDialog(request.type, request.title, request.description);
        } else {
            // 显示下载框
            if (null != downloadDisplay && !isMinimized()) {
                downloadDisplay.showDownload(request.type, request.title, isHideable());
            }

            // 发起请求
            if (null != downloadManager) {
                downloadManager.createTask(request.type, request.title, request.description, request.url,
                        request.filePath, request.extras, request.mode);
            }
        }
    }

    /**
     * Without a display no dialog appears and the request waits with silent still set, so no task
     * is created unless onConfirm is called directly.
     */
    private void showConfirmDialog(final int type, String title, final String description) {
        if (null == downloadDisplay) {
            return;
        }

        String ok = context.getString(R.string.button_text_confirm_download);

        String cancel = context.getString(R.string.button_text_cancel);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the download; the negative button's listener and
                // the cancel listener are empty, so the request stays stored and its task is never
                // created.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    onConfirm();
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        Dialog dialog = DialogUtils.createDialog(context, title, description, listener, ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, cancel, cancelListener);
        downloadDisplay.showDialog(dialog);
    }

    /**
     * Dismisses the whole display, the same as dismissDisplay, because the dialog is shown through
     * it.
     */
    private void dismissDialog() {
        if (null != downloadDisplay) {
            downloadDisplay.dismiss();
        }
    }

    /**
     * Builds a fresh Request and discards any earlier one; option carries the low 16 bits of the
     * mode.
     */
    private void initRequest(String title, String url, String description, String filePath, int type,
            String specifiedPath, Bundle extras, int option) {
        request = new Request();
        request.title = title;
        request.url = url;
        request.description = description;
        request.filePath = filePath;
        Logger.debug(DOWNLOAD_TAG, "initRequest ,mFilePath is: " + filePath);
        request.type = type;
        request.extras = extras;
        request.mode = option;
    }

    /**
     * resume through changeAllVisibility each forward to the matching manager call and do nothing
     * without a manager; callers in this class pass the request URL as the task id.
     */
    public void resume(String id) {
        if (null != downloadManager) {
            downloadManager.resumeTask(id);
        }
    }

    public void resumeAll() {
        if (null != downloadManager) {
            downloadManager.resumeAll();
        }
    }

    public void restart(String id) {
        if (null != downloadManager) {
            downloadManager.restartTask(id);
        }
    }

    /**
     * Pauses the task rather than deleting it, so resume can continue it.
     */
    public void stop(String id) {
        if (null != downloadManager) {
            downloadManager.pauseTask(id);
        }
    }

    public void stopAll() {
        if (null != downloadManager) {
            downloadManager.pauseAll();
        }
    }

    public void remove(String id) {
        if (null != downloadManager) {
            downloadManager.deleteTask(id);
        }
    }

    public void remove(int type) {
        if (null != downloadManager) {
            downloadManager.deleteByType(type);
        }
    }

    public void removeAll() {
        if (null != downloadManager) {
            downloadManager.deleteAll();
        }
    }

    public void changeVisibility(String id, boolean value) {
        if (null != downloadManager) {
            downloadManager.setVisibility(id, value);
        }
    }

    public void changeAllVisibility(boolean value) {
        if (null != downloadManager) {
            downloadManager.setAllVisibility(value);
        }
    }

    /**
     * The manager's list is cast, so it must actually be an ArrayList; without a manager the
     * result is null, not an empty list.
     */
    public ArrayList<DownloadObserverInfo> fetchAllDownloadInfos() {
        if (null != downloadManager) {
            return (ArrayList<DownloadObserverInfo>) downloadManager.getAllObserverInfos();
        }
        return null;
    }

    public ArrayList<DownloadObserverInfo> fetchDownloadInfos(int type) {
        if (null != downloadManager) {
            return (ArrayList<DownloadObserverInfo>) downloadManager.getObserverInfosByType(type);
        }
        return null;
    }

    public DownloadObserverInfo getDownloadInfo(String id) {
        if (null != downloadManager) {
            return downloadManager.getObserverInfo(id);
        }
        return null;
    }

    /**
     * Raw-typed form of fetchAllDownloadInfos, with the same null result when no manager is set.
     */
    public List getAllDownloadInfos() {
        return fetchAllDownloadInfos();
    }

    public List getDownloadInfo(final int type) {
        return this.fetchDownloadInfos(type);
    }

    /**
     * Does nothing once the request is cancelled; otherwise clearing silent makes startDownload
     * take the branch that shows the display and creates the task.
     */
    public void onConfirm() {
        if (null == request) {
            return;
        }
        silent = false;
        startDownload();
    }

    /**
     * Deletes the task by the request URL and forgets the request, so later observer events fail
     * isCurrentRequest and are ignored.
     */
    @Override
    public void onCancel() {
        if (null != downloadManager && null != request) {
            downloadManager.deleteTask(request.url);
        }
        request = null;
    }

    @Override
    public void onHide() {
        if (null == request) {
            return;
        }
        // A cancelable task is deleted and a hideable one has its visibility set before the helper
        // marks itself hidden.
        if (isCancelable()) {
            remove(request.url);
        } else if (isHideable()) {
            changeVisibility(request.url, true);
        }

        // The clear of bits 0xf00000 below covers bits 20 to 23 and leaves bit 0x20000 intact, so
        // after hiding, isInstallShowing depends only on that bit.
        hidden = true;

        // 清除 0xf00000 对应的标志位
        downloadFlags = downloadFlags & ~0xf00000;
    }

    /**
     * Install views appear only after onHide has run and the caller set bit 0x20000.
     */
    private boolean isInstallShowing() {
        return hidden && ((downloadFlags & 0x20000) == 0x20000);
    }

    private boolean isMinimized() {
        return DownloadFlags.isKindOne(downloadFlags);
    }

    private boolean isCancelable() {
        return DownloadFlags.isKindTwo(downloadFlags);
    }

    private boolean isHideable() {
        return DownloadFlags.isKindThree(downloadFlags);
    }

    /**
     * 界面按钮 返回，隐藏下载界面
     */
    public void hideDownload() {
        if (Logger.isEnabled()) {
            Logger.info(DOWNLOAD_TAG, "hideDownload");
        }
        // Nothing happens when already hidden, when there is no display or when minimized; unlike
        // onHide, this method never sets hidden.
        if (hidden || null == downloadDisplay || isMinimized()) {
            return;
        }

        if (null == request) {
            return;
        }

        // For cancelable tasks, status 6, status 5 and any status DownloadStatus reports as
        // finished keep the task, and every other status deletes it; if the manager has no record,
        // nothing is deleted.
        if (isCancelable()) {
            // 可以取消的任务。
            final DownloadObserverInfo info = downloadManager.getObserverInfo(request.url);
            if (null != info) {
                int status = info.getStatus();
                if (status == 6 || status == 5
                        || DownloadStatus.isAlreadyFinished(info.getStatus())) {
                    // 这些状态下保留任务
                } else {
                    // 其余状态的任务直接删除
                    remove(request.url);
                }
            }
        } else if (isHideable()) {
            changeVisibility(request.url, true);
        }
        // The display reference is dropped, so later dispatched events find no display and do
        // nothing, although the observer stays registered.
        downloadDisplay.dismiss();
        downloadDisplay = null;
    }

    /**
     * Same effect as dismissDisplay; the request and the observer registration are kept.
     */
    public void finish() {
        dismissDialog();
    }

    public void restartAll() {
        if (null != downloadManager) {
            downloadManager.restartAll();
        }
    }

    /**
     * Registers a caller-supplied observer under any id through the same path startDownload uses;
     * unBindObserver removes it by id through the manager.
     */
    @Override
    public void bindObserver(String id, DownloadTaskCallBack callBack) {
        registerObserver(id, callBack.getObserver());
    }

    private void registerObserver(String id, DownloadObserver observer) {
        if (null != downloadManager) {
            downloadManager.addObserver(id, observer);
        }
    }

    @Override
    public void unBindObserver(String id) {
        if (null != downloadManager) {
            downloadManager.unregisterObserver(id);
        }
    }

    /**
     * True only when the event's URL equals the current request URL; events for other downloads,
     * and every event after onCancel or an add error cleared the URL, return false.
     */
    private boolean isCurrentRequest(DownloadObserverInfo info) {
        if (null == info || null == request || null == request.url) {
            return false;
        }

        if (!request.url.equals(info.getUrl())) {
            return false;
        }

        return true;
    }

    private void handleInstallStart(DownloadObserverInfo info) {
        if (Logger.isEnabled()) {
            Logger.debug(DOWNLOAD_TAG, "handleOnInstallStart " + info.getType());
        }

        if (null != downloadDisplay && isInstallShowing()) {
            downloadDisplay.showInstall(info.getTitle());
        }
    }

    private void handleInstallFinished() {
        if (Logger.isEnabled()) {
            Logger.debug(DOWNLOAD_TAG, "handleOnInstallFinished ");
        }

        if (null != downloadDisplay && isInstallShowing()) {
            downloadDisplay.dismiss();
        }
    }

    private void handleFinished(DownloadObserverInfo info) {
        if (Logger.isEnabled()) {
            Logger.debug(DOWNLOAD_TAG, "handleOnFinished " + info.getType());
        }
        if (null != downloadDisplay) {
            downloadDisplay.dismiss();
        }
    }

    private void handleError(DownloadObserverInfo info) {
        if (Logger.isEnabled()) {
            Logger.debug(DOWNLOAD_TAG, "handleOnError " + info.getType());
        }
        // Errors are not shown while minimized, the same rule handleRunning applies to progress.
        if (null != downloadDisplay && !isMinimized()) {
            downloadDisplay.showErrorTipInfo(info);
        }
    }

    private void handleRunning(DownloadObserverInfo info) {
        if (Logger.isEnabled()) {
            Logger.debug(DOWNLOAD_TAG, "handleOnRunning " + info.getType());
        }

        if (null != downloadDisplay && !isMinimized()) {
            downloadDisplay.setProgress(info.getType(), info.getTitle(), isHideable(), info.getCurrentBytes(),
                    info.getTotleBytes());
        }
    }

    /**
     * Status codes map by behaviour: 4 dismisses the display, 6 shows the error tip, 7 shows the
     * install view and 8 dismisses it, those two only when isInstallShowing; 2 and all other codes
     * change nothing.
     */
    private void dispatchStatus(DownloadObserverInfo info) {
        if (!isCurrentRequest(info)) {
            return;
        }

        switch (info.getStatus()) {
        case 4:
            handleFinished(info);
            break;
        case 6:
            handleError(info);
            break;
        case 2:
            break;
        case 7:
            handleInstallStart(info);
            break;
        case 8:
            handleInstallFinished();
            break;
        default:
            break;
        }
    }

    private void dispatchProgress(DownloadObserverInfo info) {
        if (!isCurrentRequest(info)) {
            return;
        }
        handleRunning(info);
    }

    /**
     * An added task with a non-zero error code shows the error tip, and clearing request.url then
     * makes every later event fail isCurrentRequest.
     */
    private void dispatchAdded(DownloadObserverInfo info) {
        if (!isCurrentRequest(info)) {
            return;
        }

        if (0 != info.getErrorCode()) {
            handleError(info);
            // 出错后清除当前请求的url
            request.url = null;
        }
    }
}
