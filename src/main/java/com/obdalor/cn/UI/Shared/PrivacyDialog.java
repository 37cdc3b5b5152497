/*
 * Shows a full-screen, non-cancelable consent dialog whose text has one tappable span between the
 * 《 and 》 marks. After onCreate inflates the layout, setupText builds the span, setupButtons wires
 * the two controls, and setupWindow makes the window fill the screen from the top on a transparent
 * background. All three user actions go to the single PrivacyListener. Every handler reads that
 * field at click time, so the listener can be set before or after showing.
 */
package com.obdalor.cn.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.R;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyDialog extends Dialog {
    private TextView agreementView;
    private TextView positiveView;
    private Button negativeButton;
    private Context context;

    public PrivacyDialog(@NonNull Context context) {
        super(context, 2131821082);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492968);
        // Neither outside taps nor the back key close the dialog, so one of the listener actions
        // has to handle closing it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setupText();
        setupButtons();
        setupWindow();
    }

    private void setupWindow() {
        // The window is anchored to the top and stretched to full size, so the layout itself
        // decides where the content appears.
        getWindow().setGravity(Gravity.TOP);

        //设置Window背景为透明
        getWindow().setBackgroundDrawable(new ColorDrawable());
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        //透明状态栏
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.KITKAT){
            //4.4以下，直接设置window参数
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    private void setupText() {
        // The views are found here, before setupButtons runs, because setupButtons uses
        // positiveView and negativeButton.
        agreementView = (TextView) findViewById(R.id.text2);
        positiveView = (TextView) findViewById(2131296430);
        negativeButton = (Button) findViewById(2131296349);

        try {
            String text = context.getResources().getString(2131755709);
            SpannableString string = new SpannableString(text);
            // The span covers both marks and the text between them: in "Read 《Policy》 now" start
            // is 5 and end is 12 + 1 = 13. If 《 is missing, start is -1 and setSpan throws, and
            // the catch leaves the view showing its layout text.
            int start = text.indexOf("《");
            int end = text.indexOf("》") + 1;
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) listener.onPolicyClick();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Colors the link text and removes its underline each time the span is drawn.
                    ds.setColor(context.getResources().getColor(2131099837));
                    ds.setUnderlineText(false);
                }
            };
            string.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            agreementView.setText(string);
            // LinkMovementMethod is what lets the span receive taps; the transparent highlight
            // hides the pressed background.
            agreementView.setMovementMethod(LinkMovementMethod.getInstance());
            agreementView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupButtons() {
        // The view held in positiveView reports onReject, and the button held in negativeButton
        // reports onAgree. Each does nothing while no listener is set.
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onReject();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAgree();
            }
        });
    }

    public interface PrivacyListener {
        void onAgree();
        void onReject();
        void onPolicyClick();
    }

    /**
     * Read at click time, so it can be assigned after onCreate.
     */
    public PrivacyListener listener;
    /**
     * Returns this so show() can be chained.
     */
    public PrivacyDialog setListener(PrivacyListener listener) {
        this.listener = listener;
        return this;
    }
}
