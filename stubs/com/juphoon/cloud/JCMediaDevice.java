// Stand-in for the Juphoon JC SDK media device (camera, speaker, video renderers); it renders
// nothing, the canvases wrap plain SurfaceViews.
package com.juphoon.cloud;

import android.content.Context;
import android.view.SurfaceView;

public class JCMediaDevice {
    private final Context context;

    private JCMediaDevice(Context context) {
        this.context = context;
    }

    public static JCMediaDevice create(Context context, JCClient client) {
        return new JCMediaDevice(context);
    }

    /**
     * Nothing is kept, whereas the JC SDK applies this size and frame rate to camera capture.
     */
    public void setCameraProperty(int width, int height, int framerate) {
    }

    public void setSawtooth(boolean enable) {
    }

    public boolean enableSpeaker(boolean enable) {
        return true;
    }

    public JCMediaDeviceVideoCanvas startCameraVideo(int renderType) {
        return new JCMediaDeviceVideoCanvas(new SurfaceView(context));
    }

    public JCMediaDeviceVideoCanvas startVideo(String renderId, int renderType) {
        return new JCMediaDeviceVideoCanvas(new SurfaceView(context));
    }

    public void stopVideo(JCMediaDeviceVideoCanvas canvas) {
    }

    public boolean stopCamera() {
        return true;
    }
}
