package com.obdalor.cn.UI.WatchManager.preview;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the one camera the scanner uses: opens it onto the preview surface, hands single preview
 * frames to a handler for decoding, and releases it.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private final PreviewFrameCallback previewCallback;
    private Camera camera;
    private final Point cameraResolution = new Point();
    private boolean previewing;

    public static CameraManager get(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        return cameraManager;
    }

    private CameraManager() {
        previewCallback = new PreviewFrameCallback(new SizeProvider() {
            @Override
            public Point getSize() {
                return cameraResolution;
            }
        }, false);
    }

    /**
     * Opens the camera if it is not open yet, shows its preview on the surface and starts it.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            Camera.Size size = camera.getParameters().getPreviewSize();
            cameraResolution.set(size.width, size.height);
        }
        startPreview();
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setCallbackHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what (arg1 width, arg2 height, obj the
     * frame bytes); later frames are not delivered until this is called again.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setCallbackHandler(handler, what);
            camera.setPreviewCallback(previewCallback);
        }
    }
}
