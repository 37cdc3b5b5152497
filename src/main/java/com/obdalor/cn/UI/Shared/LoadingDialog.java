/*
 * Shows a dialog with a looping frame animation and a message. onCreate finds the views and builds
 * a FrameAnimator from the given frames, or from the defaults when none are given. The animation
 * runs only while the dialog is attached to a window. Detaching stops the animation and dismisses
 * the dialog.
 */
package com.obdalor.cn.UI.Shared;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;

public class LoadingDialog extends Dialog {
    private int[] frames;
    /**
     * setFrames uses these ids when the caller gives null or an empty array.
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
    private TextView messageView;
    private FrameAnimator animator;

    private String text;

    public LoadingDialog(Activity activity, int[] frames, String text) {
        super(activity, 2131821075);
        this.frames = frames;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492925);
        imageView = (ImageView) findViewById(2131296634);
        messageView = (TextView) findViewById(2131297114);
        // Runs after the view lookups, because both calls use the views just found.
        setFrames(this.frames);
        setMessage(this.text);
    }

    /**
     * Stops and drops the current animator before building the next one; onAttachedToWindow starts
     * it.
     */
    public LoadingDialog setFrames(int[] frames) {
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
     * A null message keeps the current text. Calling this before onCreate throws, because
     * messageView is not yet set.
     */
    public LoadingDialog setMessage(String message) {
        if (message != null) {
            this.text = message;
            messageView.setText(message);
        }
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds an animator if there is none, so start() has a target.
        if (this.animator == null) setFrames(this.frames);
        this.animator.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.animator == null) setFrames(this.frames);
        this.animator.stop();
        // Detaching also ends the dialog, once the animation has stopped.
        this.dismiss();
    }
}
