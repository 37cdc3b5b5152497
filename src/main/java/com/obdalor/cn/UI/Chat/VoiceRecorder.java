/*
 * Records microphone audio into AMR narrowband files with random names inside one directory, and
 * reports to an optional listener whether the start succeeded. A shared instance comes from
 * getInstance, and the caller drives start, then stop to keep the file or cancel to delete it.
 * While a recording runs, getVolumeLevel turns the recorder's peak amplitude into a level from 1
 * to 7 for display.
 */
package com.obdalor.cn.UI.Chat;

import android.media.AudioManager;
import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

public class VoiceRecorder{

    public RecordListener listener;

    private MediaRecorder recorder = null;
    private String fileName;
    private String directory;
    private String outputPath;

    private boolean recording;

    private int volumeLevel;

    private static VoiceRecorder instance;

    /**
     * The instance is created lazily, once. Later calls return the same recorder and ignore their
     * directory argument.
     */
    public static VoiceRecorder getInstance(String directory) {
        if (instance == null) {
            synchronized (AudioManager.class) {
                if (instance == null) {
                    instance = new VoiceRecorder(directory);
                }
            }
        }
        return instance;
    }

    public VoiceRecorder(String directory) {
        this.directory = directory;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }


    public void start() {
        // The flag is cleared first, so a failed start leaves getVolumeLevel returning 1.
        recording = false;

        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // If a recorder already exists, no new file is started and only onRecordStart fires again.
        if(recorder == null) {
            fileName = generateFileName();
            File file = new File(dir, fileName);
            outputPath = file.getAbsolutePath();

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // The bit rate is 8 bits per second and the sample rate is 8000 Hz. setMaxDuration is
            // in milliseconds, so recording stops on its own after 10 seconds.
            recorder.setAudioEncodingBitRate(8);// Low quality
            recorder.setAudioSamplingRate(8000);

            recorder.setMaxDuration(10000);// MAX 10s

            recorder.setOutputFile(outputPath);

            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                System.out.print(e.getMessage());
                // The recorder is dropped on failure, which skips the start notice below and lets
                // the next start try again from scratch.
                recorder = null;

                if(listener != null)
                    listener.onRecordError();
            }
        }

        if (recorder != null) {
            recording = true;
            if(listener != null)
                listener.onRecordStart();
        }
    }

    private String generateFileName() {
        String uuid = UUID.randomUUID().toString();
        String audioName = uuid + ".amr";
        return audioName;
    }

    public int getVolumeLevel(int maxLevel) {
        if (recording) {
            // maxLevel must be non-zero while recording, or this division throws
            // ArithmeticException.
            int base = 49 / maxLevel;

            // The peak since the last call is divided by 3000 and clamped to [1, 7]. For example,
            // 9000 gives 3, 1500 gives 1, and 30000 gives 7.
            double radio = recorder.getMaxAmplitude() / 3000.0;

            if (radio > 7) {
                radio = 7;
                volumeLevel = 7;
            }
            if (radio < 1) {
                radio = 1;
            }
            return (int) radio;
        }

        return 1;
    }

    public void stop() {
        recording = false;
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws if no valid audio was captured, for example right
                // after start. The recorder is still released afterwards.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    public void cancel() {
        stop();
        // Clearing the path makes a second cancel do nothing. fileName still holds the deleted
        // file's name.
        if (outputPath != null) {
            File file = new File(outputPath);
            file.delete();
            outputPath = null;
        }
    }

    /**
     * Returns only the file name, not the full path, for the most recent start that created a
     * recorder.
     */
    public String getFileName() {
        return fileName;
    }

    public interface RecordListener {
        void onRecordStart();

        void onRecordError();
    }
}
