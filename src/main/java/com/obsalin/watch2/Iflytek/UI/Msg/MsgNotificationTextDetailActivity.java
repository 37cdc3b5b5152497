/*
 * Shows a text message notification. The toolbar title follows the message category, and the time,
 * the title and, for type 1 messages, the formatted message data are filled in. The MsgInfo comes
 * from saved state when the activity is recreated, or from the launching intent otherwise, and is
 * stored again under the same key in onSaveInstanceState.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class  MsgNotificationTextDetailActivity extends BaseActivity {
    private TextView timeView;
    private TextView titleView;
    private TextView contentView;

    private MsgInfo msgInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_notification_text_detail_activity);
        timeView = findViewById(R.id.tv_msg_time);
        titleView = findViewById(R.id.tv_msg_title);
        contentView = findViewById(R.id.tv_msg_content);
        if (savedInstanceState != null) {
            msgInfo = (MsgInfo) savedInstanceState.getSerializable("INTENT_KEY_MSG_INFO");
        } else {
            msgInfo = (MsgInfo) getIntent().getSerializableExtra("INTENT_KEY_MSG_INFO");
        }
        if (msgInfo != null) {
            refreshUserInfo();
        }

    }

    /**
     * The category-to-title mapping is the same as on the position detail screen; unknown
     * categories keep the default title.
     */
    private void refreshUserInfo(){
        switch (msgInfo.getCategory()) {
            case 0:
                setToolbarTitle(R.string.msg_notification_sos);
                break;
            case 10:
                setToolbarTitle(R.string.msg_notification_short_message);
                break;
            case 20:
                setToolbarTitle(R.string.msg_notification_hardware);
                break;
            case 50:
                setToolbarTitle(R.string.msg_notification_function);
                break;
            default:
                break;
        }
        timeView.setText(msgInfo.getTime());
        titleView.setText(msgInfo.getTitle());
        // Only type 1 gets content: the data is formatted into short_msg_content and the content
        // view is made visible. Other types leave that view as the layout defines it.
        if (msgInfo.getType() == 1) {
            String text = String.format(getString(R.string.short_msg_content), msgInfo.getData());
            contentView.setText(text);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_MSG_INFO", msgInfo);
    }
}
