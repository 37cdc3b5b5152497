/*
 * Shows one message without location as text: its time, its title and, for type 1 messages, a
 * formatted data line. The MsgInfo comes from saved state or the launch intent and is saved back
 * under the same key so it survives recreation.
 */
package com.obdalor.cn.UI.Msg;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;

public class MsgNotificationTextDetailActivity extends BaseActivity {
    private MsgInfo msgInfo;
    private TextView timeText;
    private TextView titleText;
    private TextView dataText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_msg_detail_text);
        timeText = (TextView)findViewById(R.id.tv_time);
        titleText = (TextView)findViewById(R.id.tv_notice_text_title);
        dataText = (TextView)findViewById(R.id.tv_notice_title);
        if (savedInstanceState != null) {
            msgInfo = (MsgInfo) savedInstanceState.getSerializable("INTENT_KEY_MSG_INFO");
        } else {
            msgInfo = (MsgInfo) getIntent().
                    getSerializableExtra("INTENT_KEY_MSG_INFO");
        }
        // Without a MsgInfo, the views keep their layout contents and the title stays at its
        // default.
        if (msgInfo != null) {
            syncUserInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_MSG_INFO", msgInfo);
    }

    private void syncUserInfo() {
        // Same category-to-title mapping as the other message screens; unknown categories keep the
        // default title.
        switch(msgInfo.getCategory())
        {
            case 0:
                setTitleResId(2131755593);
                break;
            case 10:
                setTitleResId(2131755592);
                break;
            case 20:
                setTitleResId(2131755591);
                break;
            case 50:
                setTitleResId(2131755590);
                break;
            default:
                break;
        }
        timeText.setText(msgInfo.getTime());
        titleText.setText(msgInfo.getTitle());
        // Only type 1 fills in and reveals the data line, using push_custom_content_format; for
        // other types it keeps the visibility set in the layout.
        if (msgInfo.getType() == 1) {
            String dataInfo = String.format(getString(R.string.push_custom_content_format), msgInfo.getData());
            dataText.setText(dataInfo);
            dataText.setVisibility(View.VISIBLE);
        }

    }

}
