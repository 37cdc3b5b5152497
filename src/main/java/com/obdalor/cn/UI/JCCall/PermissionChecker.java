/*
 * Checks camera and microphone access by trying to use the hardware, not by reading granted
 * permissions. Each public method runs a private probe that opens the device, starts a preview or
 * a recording, and then releases everything in a finally block. Any Throwable from a probe turns
 * into false, so a missing device, a busy device or a refusal all read as "no permission".
 */
package com.obdalor.cn.UI.JCCall;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

public final class PermissionChecker {

    /**
     * No-op callbacks that exist only so the probe can register a holder callback and a preview
     * callback. The SurfaceView is never added to a window.
     */
    private static final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    private static final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

        }
    };

    /**
     * Returns true only when testCamera finishes without throwing. Any error or exception,
     * including one from releasing the camera, gives false.
     */
    public static boolean hasCameraPermission(Context context) {
        boolean hasPermission = true;
        try {
            hasPermission = testCamera(context);
        } catch (Throwable e) {
            hasPermission = false;
            e.printStackTrace();
            // No permission
        }
        return hasPermission;
    }

    /**
     * Builds a detached SurfaceView to act as the preview target. It opens the camera, round-trips
     * its parameters and starts a preview, so a refusal surfaces as an exception here.
     */
    private static boolean testCamera(Context context) throws Throwable {
        SurfaceView surfaceView = new SurfaceView(context);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(surfaceCallback);

        Camera camera = null;
        try {
            // Camera.open takes the first back-facing camera and returns null if there is none.
            // The next line then throws, which hasCameraPermission reports as false.
            camera = Camera.open();
            camera.setParameters(camera.getParameters());
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } finally {
            // Teardown order: stop the preview, detach the display and callback, then release the
            // camera, which frees it for other users. This runs on success and on failure.
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewDisplay(null);
                camera.setPreviewCallback(null);
                camera.release();
            }
        }
        return true;
    }

    /**
     * Returns true only when testMicrophone finishes without throwing. Any failure gives false,
     * including a failure to create the temp file.
     */
    public static boolean hasMicrophonePermission() {
        boolean hasPermission = true;
        try {
            hasPermission = testMicrophone();
        } catch (Throwable e) {
            // No permission
            hasPermission = false;
            e.printStackTrace();
        }
        return hasPermission;
    }

    private static boolean testMicrophone() throws Throwable {
        MediaRecorder recorder = new MediaRecorder();
        File saveFile = null;
        try {
            // Records AMR-NB audio from the microphone into a temp file in the default temp
            // directory. Starting the recorder is the step that actually needs the microphone.
            saveFile = File.createTempFile("permission", "test");
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(saveFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } finally {
            // Stop and release errors are swallowed because stop throws when the recorder never
            // started. A cleanup failure must not hide the real outcome, and the temp file is
            // deleted either way.
            try {
                recorder.stop();
            } catch (Exception e) {}
            try {
                recorder.release();
            } catch (Exception e) {}
            if (saveFile != null && saveFile.exists()) {
                saveFile.delete();
            }
        }
        return true;
    }
}
