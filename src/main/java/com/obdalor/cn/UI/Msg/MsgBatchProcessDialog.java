/*
 * Shows a confirmation dialog that cannot be cancelled and reports the user's choice to a
 * BatchProcessListener passed in at construction. The close area only dismisses the dialog. The
 * confirm and cancel texts call the matching listener method and then dismiss.
 */
package com.obdalor.cn.UI.Msg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;

public class MsgBatchProcessDialog extends Dialog {
    private BatchProcessListener listener;
    private RelativeLayout closeLayout;
    private TextView confirmText;
    private TextView cancelText;
    public MsgBatchProcessDialog(Context context, BatchProcessListener listener) {
        super(context, R.style.dialog);
        this.listener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_batch_process);
        // Back presses and outside taps cannot close the dialog, so the close area, confirm and
        // cancel are the only ways out.
        setCancelable(false);
        closeLayout = (RelativeLayout)findViewById(R.id.rl_close_msg_batch_dialog);
        // Closing calls neither listener method, so the caller gets no result on this path.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("msgBatchProcessListener", "onClose");
                dismiss();
            }
        });
        confirmText = (TextView)findViewById(R.id.tv_confirm_msg_batch_dialog);
        cancelText = (TextView)findViewById(R.id.tv_cancel_msg_batch_dialog);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, confirm does nothing and the dialog stays open; cancel
                // below behaves the same way.
                if (listener != null) {
                    listener.onConfirm();
                    dismiss();
                }
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                    dismiss();
                }
            }
        });
    }

    // 事件监听
    public interface BatchProcessListener {

        /**
         * 当确定按钮被点击时将调用该方法。
         */
        public void onConfirm();

        /**
         * 当取消按钮被点击时将调用该方法。
         */
        public void onCancel();
    }

}
