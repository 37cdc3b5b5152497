/*
 * Shows a non-cancelable dialog with a looping frame animation and a 60-second countdown that
 * dismisses the dialog when it reaches zero. onCreate finds the views and builds both the
 * FrameAnimator and the timer. Attaching to a window starts both of them, and detaching stops both
 * and dismisses the dialog. During the last 40 seconds an optional TickListener receives periodic
 * calls.
 */
package com.obdalor.cn.UI.Shared;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;

public class AnimatedCountdownDialog extends Dialog {
    private int[] frames;
    /**
     * Drawable ids that setFrames uses when the caller passes null or an empty array.
     */
    private int[] defaultFrames =  {
            2131231102,
            2131231103,
            2131231104,
            2131231105,
            2131231106,
            2131231107,
            2131231108,
            2131231109,
            2131231110,
            2131231111,
            2131231112,
            2131231113,
            2131231114,
            2131231115,
            2131231116,
            2131231117,
            2131231118,
            2131231119,
            2131231120,
            2131231121,
            2131231122,
            2131231123,
            2131231124,
            2131231125,
    };

    private ImageView imageView;
    private TextView countdownView;
    private FrameAnimator animator;

    private String text;
    private CountdownTimer timer;
    private TickListener callback;

    public interface TickListener {
        void onPeriodicTick();
    }

    /**
     * Counts down 60 seconds in 1-second steps and writes the whole seconds left into the given
     * TextView.
     */
    class CountdownTimer extends CountDownTimer {

        public CountdownTimer(TextView textView) {
            super(60 * 1000, 1000);
            this.textView = textView;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates: 40,012 ms left gives 40, which fires the callback below,
            // while 39,998 ms gives 39, which does not.
            long secondsLeft = millisUntilFinished / 1000;
            textView.setText(String.valueOf(secondsLeft));
            // from 40 seconds left on, notify every 5 seconds
            if (secondsLeft <= 40 && secondsLeft % 5 == 0) {
                if (AnimatedCountdownDialog.this.callback != null) {
                    AnimatedCountdownDialog.this.callback.onPeriodicTick();
                }
            }
        }

        @Override
        public void onFinish() {
            finished = false;
            AnimatedCountdownDialog.this.dismiss();
        }

        private boolean finished = false;
        private TextView textView;
    }

    public AnimatedCountdownDialog(Activity activity, int[] frames, String text) {
        super(activity, 2131821075);
        this.frames = frames;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be found before setFrames and setMessage run, because those calls use
        // imageView and countdownView.
        setContentView(2131492967);
        imageView = (ImageView) findViewById(2131296634);
        countdownView = (TextView) findViewById(2131297070);
        setFrames(this.frames);
        // The message goes into the same view the timer later overwrites with the seconds, so it
        // shows only until the first tick.
        setMessage(this.text);
        setCancelable(false);
        // The timer is only created here; onAttachedToWindow starts it.
        timer = new CountdownTimer(countdownView);
    }

    /**
     * Stops any running animator before replacing it; the new animator is not started here, only
     * on attach.
     */
    public AnimatedCountdownDialog setFrames(int[] frames) {
        if (this.animator != null) {
            this.animator.stop();
            this.animator = null;
        }
        if (frames == null || frames.length == 0) {
            this.animator = new FrameAnimator(this.imageView, defaultFrames, 100, null);
        } else {
            this.animator = new FrameAnimator(this.imageView, frames, 100, null);
        }
        return this;
    }

    /**
     * A null message is ignored. countdownView is only set in onCreate, so calling this earlier
     * throws a NullPointerException.
     */
    public AnimatedCountdownDialog setMessage(String message) {
        if (message != null) {
            this.text = message;
            countdownView.setText(message);
        }
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds an animator if none exists, so start() always has a target.
        if (this.animator == null) setFrames(this.frames);
        this.animator.start();
        if (timer != null) {
            timer.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.animator == null) setFrames(this.frames);
        this.animator.stop();
        if (timer != null) {
            timer.cancel();
        }
        // Detaching therefore also dismisses the dialog, and the timer is cancelled first so no
        // later tick or onFinish runs.
        this.dismiss();
    }

    /**
     * Pass null to stop the periodic notifications; onTick checks for null on every tick.
     */
    public void setCallback(TickListener callback) {
        this.callback = callback;
    }
}
