/*
 * Plays a raw PCM byte array through an AudioTrack set up for 44100 Hz, mono, 16-bit samples in
 * streaming mode. The constructor builds the track, and playPcm feeds it from a background task.
 * Once the data runs out, stop() both stops and releases the track, so each instance serves a
 * single playback and the next one needs a fresh instance. Callers can poll getPlayState to learn
 * when playback has ended.
 */
package com.obdalor.cn.UI.voice;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.obdalor.cn.productmanager.TaskExecutor;

import java.io.ByteArrayInputStream;

public class AudioTrackPlayer {
    private AudioTrack audioTrack;
    ByteArrayInputStream inputStream = null;
    /**
     * Minimum buffer size reported for the track format; playPcm also uses it as the chunk size
     * for each write.
     */
    int bufferSize = 0;
    int channelConfig = 0;

    public AudioTrackPlayer() {
        // 创建 AudioTrack 对象
        //判断系统版本
        if (Build.VERSION.SDK_INT <= 21) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            bufferSize = AudioTrack.getMinBufferSize(44100, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);

        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            bufferSize = AudioTrack.getMinBufferSize(44100, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
                    new AudioFormat.Builder()
                            .setSampleRate(44100)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(channelConfig)
                            .build(),
                    bufferSize,
                    AudioTrack.MODE_STREAM, 0);
        }
    }

    /**
     * Null or empty input is ignored and no task starts; otherwise the work runs on TaskExecutor
     * and the call returns at once.
     */
    public void playPcm(final byte[] pcm) {
        if (pcm != null && pcm.length > 0) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        audioTrack.play();
                        // 等待准备时间再播放
                        Thread.sleep(300);
                        inputStream = new ByteArrayInputStream(pcm);
                        byte[] buffer = new byte[bufferSize];
                        int length = 0;
                        while (inputStream.available() > 0) {
                            length = inputStream.read(buffer);
                            if (length == AudioTrack.ERROR_INVALID_OPERATION ||
                                    length == AudioTrack.ERROR_BAD_VALUE ||
                                    length == AudioTrack.ERROR || length == 0) {
                                continue;
                            }
                            audioTrack.write(buffer, 0, length);
                        }
                        inputStream.close();
                        stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    public void stop() {
        // The state check skips a track that failed to initialize or was already released, because
        // this can be reached both from the playback task and from an outside stop request.
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            Log.d("AudioTrackUtil", "Stopping");
            audioTrack.stop();
            Log.d("AudioTrackUtil", "Releasing");
            audioTrack.release();
            Log.d("AudioTrackUtil", "Nulling");
        }
    }

    public int getPlayState() {
        if (audioTrack != null) {
            return audioTrack.getPlayState();
        }
        return 0;
    }

}
