/*
 * Forwards camera preview frames to the handler set through setCallbackHandler. Each message
 * carries the width and height from SizeProvider as arguments and the raw frame bytes as its
 * object. The handler is cleared after one delivery, so it must be set again before each frame
 * that is wanted.
 */
package com.obdalor.cn.UI.WatchManager.preview;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 相机预览帧回调
 */

final class PreviewFrameCallback implements Camera.PreviewCallback {
    private final SizeProvider sizeProvider;
    private final boolean singleShot;
    private Handler handler;
    private int what;

    PreviewFrameCallback(SizeProvider sizeProvider, boolean singleShot) {
        this.sizeProvider = sizeProvider;
        this.singleShot = singleShot;
    }

    void setCallbackHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = sizeProvider.getSize();
        if (!singleShot) {
            camera.setPreviewCallback(null);
        }
        Handler thePreviewHandler = handler;
        if (thePreviewHandler != null) {
            Message message = thePreviewHandler.obtainMessage(what, cameraResolution.x, cameraResolution.y, data);
            message.sendToTarget();
            // With the handler cleared, later frames are only logged until setCallbackHandler is
            // called again.
            handler = null;
        } else {
            Log.d("PreviewCallback", "Got preview callback, but no handler for it");
        }
    }
}
