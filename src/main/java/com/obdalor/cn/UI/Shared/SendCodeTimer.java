/*
 * Turns a button into a 60-second countdown. startCountdown disables the button and starts ticking
 * once a second, and each tick shows the whole seconds left. onFinish restores the button and sets
 * its label from a string resource.
 */
package com.obdalor.cn.UI.Shared;

import android.os.CountDownTimer;
import android.widget.Button;

public class SendCodeTimer extends CountDownTimer {
    private Button button;

    public SendCodeTimer(Button button) {
        super(60 * 1000, 1000);
        this.button = button;
    }

    public void startCountdown() {
        button.setClickable(false);
        button.setEnabled(false);
        button.setFocusable(false);
        this.start();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Truncates, so 59,999 ms shows 59.
        long secondsLeft = millisUntilFinished / 1000;
        button.setText(String.valueOf(secondsLeft));
    }

    @Override
    public void onFinish() {
        button.setClickable(true);
        button.setEnabled(true);
        button.setFocusable(true);
        button.setText(2131755877);
    }
}
