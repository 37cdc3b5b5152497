/*
 * Delivers download observer events to the main thread. The constructor builds an anonymous
 * DownloadObserver that wraps each event's info in a Message, and UIHandler, bound to the main
 * looper, passes it to the matching abstract method that a subclass implements. The what codes are
 * 1 for added, 2 for removed, 3 for status changed and 4 for progress. The handler holds the
 * callback only through a weak reference, so messages still queued after the callback is collected
 * are dropped. getObserver exposes the observer within the package.
 */
package com.iflytek.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.download.api.DownloadObserver;
import com.iflytek.util.log.Logger;

import java.lang.ref.WeakReference;

/**
 * DownloadTaskCallBack notify the download task status to the ui layer
 */
public abstract class DownloadTaskCallBack {
    private DownloadObserver observer;
    private UIHandler handler;

    protected DownloadTaskCallBack() {
        // The observer methods may run on any thread; they only post messages, so the subclass
        // callbacks never run on the caller's thread.
        observer = new DownloadObserver() {
            @Override
            public void onAdded(DownloadObserverInfo info) {
                if (Logger.isDebugging()) {
                    Logger.debug("APP", "DownloadTaskCallBack onAdded" + info.getType());
                }
                // The what code here must match the case in handleMessage: 1 leads to onAdded.
                handler.sendMessage(handler.obtainMessage(1, info));
            }

            @Override
            public void onProgress(DownloadObserverInfo info) {
                handler.sendMessage(handler.obtainMessage(4, info));
            }

            @Override
            public void onRemoved(DownloadObserverInfo info) {
                handler.sendMessage(handler.obtainMessage(2, info));

            }

            @Override
            public void onStatusChanged(DownloadObserverInfo info) {
                if (Logger.isDebugging()) {
                    Logger.debug("APP", "DownloadTaskCallBack onStatusChanged" + info.getType());
                }
                handler.sendMessage(handler.obtainMessage(3, info));
            }
        };

        // The observer reads this field when an event arrives, so the handler must exist before
        // any event is delivered.
        handler = new UIHandler(this);
    }

    public abstract void onAdded(DownloadObserverInfo info);

    public abstract void onRemoved(DownloadObserverInfo info);

    public abstract void onStatusChanged(DownloadObserverInfo info);

    public abstract void onProgress(DownloadObserverInfo info);

    DownloadObserver getObserver() {
        return observer;
    }

    private static class UIHandler extends Handler {
        private WeakReference<DownloadTaskCallBack> callbackRef;

        public UIHandler(DownloadTaskCallBack callback) {
            // Binding to the main looper makes handleMessage run on the UI thread no matter which
            // thread sent the message.
            super(Looper.getMainLooper());
            // A weak reference lets the callback object be collected while messages are still
            // queued.
            callbackRef = new WeakReference<DownloadTaskCallBack>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the callback has been collected, the message is ignored rather than dispatched.
            if (callbackRef.get() == null) {
                return;
            }

            DownloadTaskCallBack callBack = callbackRef.get();
            int msgType = msg.what;
            DownloadObserverInfo info = (DownloadObserverInfo) msg.obj;
            // A what value outside 1 to 4 matches no case and is silently ignored.
            switch (msgType) {
                case 1:
                    callBack.onAdded(info);
                    if (Logger.isDebugging()) {
                        Logger.debug("APP", "DownloadTaskCallBack callBack.onAdded" + info.getType());
                    }
                    break;
                case 2:
                    callBack.onRemoved(info);
                    break;
                case 3:
                    callBack.onStatusChanged(info);
                    if (Logger.isDebugging()) {
                        Logger.debug("APP", "DownloadTaskCallBack callBack.onStatusChanged" + info.getType());
                    }
                    break;
                case 4:
                    callBack.onProgress(info);
                    break;
            }
        }
    }
}
