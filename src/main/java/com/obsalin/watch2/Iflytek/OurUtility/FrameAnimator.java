/*
 * Cycles an ImageView through a list of drawable resources on a Handler, shows each frame for the
 * same delay, and calls a listener once playback ends. The constructor shows the first resource.
 * On API 11 and later it also allocates one bitmap of matching size and config, and later decodes
 * write into that bitmap through inBitmap. start() posts a Runnable that reschedules itself on
 * every tick, while stop() only clears running, so the posted Runnable ends on its next tick and
 * then calls onFinished. The view is held softly, so once it is collected the next tick also ends
 * the loop.
 */
package com.obsalin.watch2.Iflytek.OurUtility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * 給他一組 drawable id，便能透過自己的 handler，根據各 frame 的 duration 更新畫面
 * 停止後以 AnimationListener 通知調用處
 * ImageView 支援 SoftReference，讓外界若 ImageView 不存在了，此 Handler 彈到也會自己停止
 */
public class FrameAnimator {
    private SoftReference<ImageView> viewRef;
    private int[] frameResIds;
    private int[] frameDurations;
    private Handler handler;
    private AnimationListener listener;

    private int frameIndex;
    private boolean running;
    private boolean active;
    private Runnable currentFrame;

    public interface AnimationListener {
        void onFinished();
    }

    public FrameAnimator(final ImageView imgView, int[] resIds, int duration, AnimationListener listener1) {
        viewRef = new SoftReference<>(imgView);
        frameResIds = resIds;
        // Every entry gets the same duration; run() still reads it per frame by index.
        frameDurations = new int[frameResIds.length];
        for (int i = 0; i < frameDurations.length; ++i) {
            frameDurations[i] = duration;
        }
        listener = listener1;
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, and every tick runs there.
        handler = new Handler();
        // Starts at -1 so the first tick's increment lands on frame 0.
        frameIndex = -1;
        running = false;
        active = false;
        // Needs at least one resource id, because an empty array throws here; the first frame's
        // bitmap also fixes the size used for reuse below.
        imgView.setImageResource(frameResIds[0]);
        if (Build.VERSION.SDK_INT >= 11) {
            // Assumes the first resource yields a BitmapDrawable. The blank bitmap copies its
            // width, height and config so it can be the decode target for later frames.
            BitmapDrawable drawable = (BitmapDrawable) imgView.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            reusableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() , bitmap.getConfig());
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inBitmap = reusableBitmap;
            decodeOptions.inMutable = true;
            decodeOptions.inSampleSize = 1;
        }
    }
    private Bitmap reusableBitmap = null;
    private BitmapFactory.Options decodeOptions;
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Runnable playNextFrame = new Runnable() {
            public void run() {
                ImageView imgView = viewRef.get();
                // Each start() installs a new Runnable in currentFrame, so a Runnable left from an
                // earlier start() fails this check and takes the else branch: it leaves active
                // alone but still calls the listener.
                if (running && currentFrame == this && imgView != null) {
                    active = true;
                    frameIndex++;
                    // Wraps around, e.g. with 3 frames the index goes 0, 1, 2, 0.
                    if (frameIndex >= frameResIds.length) {
                        frameIndex = 0;
                    }
                    // Scheduled before drawing, so the interval is measured from this point rather
                    // than after decoding.
                    handler.postDelayed(this, frameDurations[frameIndex]);
                    // A hidden view keeps ticking and advancing the index but skips decoding.
                    if (imgView.isShown()) {
                        int resId = frameResIds[frameIndex];
                        if (reusableBitmap != null) {
                            Bitmap bitmap = null;
                            try {
                                // With inBitmap set, a successful decode writes into
                                // reusableBitmap, so the view gets the same Bitmap object each
                                // frame with new pixels; a frame that doesn't fit it throws and is
                                // caught.
                                bitmap = BitmapFactory.decodeResource(imgView.getResources(), resId, decodeOptions);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (bitmap != null) {
                                imgView.setImageBitmap(bitmap);
                            } else {
                                // After one failed reuse decode, reuse is switched off for good
                                // and every later frame goes through setImageResource.
                                imgView.setImageResource(resId);
                                reusableBitmap.recycle();
                                reusableBitmap = null;
                            }
                        } else {
                            imgView.setImageResource(resId);
                        }
                    }
                } else {
                    if (currentFrame == this) {
                        active = false;
                    }
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }
        };
        currentFrame = playNextFrame;
        handler.post(playNextFrame);
    }

    /**
     * Only clears the flag; the pending Runnable sees it on its next tick, so onFinished arrives
     * up to one frame duration later.
     */
    public synchronized void stop() {
        running = false;
    }

    public boolean isActive() {
        // True on each running tick and false once the current Runnable ends, so it lags stop() by
        // up to one frame.
        return active;
    }
}
