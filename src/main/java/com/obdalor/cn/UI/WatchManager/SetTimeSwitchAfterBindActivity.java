/*
 * Lets the user set the watch's timed on and off settings right after binding, then saves them and
 * moves on to the watch info screen. onCreate restores the WatchInfo, fills timingSwitchInfo with
 * default times, subscribes to the watch config subject and starts a config load. Every redraw
 * goes through syncUserInfo, which copies timingSwitchInfo into the two switch images and the two
 * time labels. The time rows open TimingSwitchSetTimeActivity for a result that updates
 * timingSwitchInfo. The switch images hold the enable flags until onClickNextStep copies them back
 * and saveTimingSwitch sends the object to the watch config model.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.WatchConfigAndStatus.TimingSwitchSetTimeActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.TimingSwitchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import rx.Subscription;
import rx.functions.Action1;

public class SetTimeSwitchAfterBindActivity extends BaseActivity {
    private TextView onTimeText;
    private TextView offTimeText;
    private ImageView onSwitchImage;
    private ImageView offSwitchImage;
    private LoadingDialog loadingDialog;
    private TimingSwitchInfo timingSwitchInfo = new TimingSwitchInfo();
    /**
     * Restored from the saved state or the launching intent, and only passed on to
     * WatchInfoActivity after a successful save.
     */
    private WatchInfo watchInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_bind_set_time);

        // A recreated activity takes the WatchInfo from the bundle written in onSaveInstanceState,
        // so both must use the same key; a fresh start reads it from the intent.
        if (savedInstanceState != null)
            watchInfo = (WatchInfo) savedInstanceState.get("INTENT_KEY_WATCH_INFO");
        else
            watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");

        onTimeText = (TextView) findViewById(R.id.tv_on_time);
        offTimeText = (TextView) findViewById(R.id.tv_off_time);
        onSwitchImage = (ImageView) findViewById(R.id.iv_on_switch);
        offSwitchImage = (ImageView) findViewById(R.id.iv_off_switch);
        // Default times are built in local time on 2 January 1970 and stored as epoch seconds. The
        // day-2 date keeps the value positive for any zone offset under a day: in UTC+8, 06:30
        // local is 22:30 UTC on 1 January, which is 81000 seconds, while 1 January would give a
        // negative number.
        long onTime = new GregorianCalendar(1970,0,2,6,30).getTimeInMillis()/1000l;
        long offTime = new GregorianCalendar(1970,0,2,23,0).getTimeInMillis()/1000l;
        timingSwitchInfo = new TimingSwitchInfo();
        timingSwitchInfo.setOnEnable(true);
        timingSwitchInfo.setOffEnable(true);
        timingSwitchInfo.setOnTime(onTime);
        timingSwitchInfo.setOffTime(offTime);
        // The emitted change type is ignored; each config change just re-renders the screen from
        // the local timingSwitchInfo.
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer changeType) {
                syncUserInfo();
            }
        });

        // Keyed by this.toString(), the same key onDestroy unsubscribes with; if the keys differ,
        // the subscription outlives the activity.
        SubscriptionManager.addSubscription(this.toString(), subscription);
        syncUserInfo();
        loadTimingSwitch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
    }

    /**
     * Back is swallowed, so the user moves on from this screen by saving through onClickNextStep.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Until this point the user's toggles live only in the images' selected state, so the flags
     * are copied from them right before the save.
     */
    public void onClickNextStep(View view){
        timingSwitchInfo.setOnEnable(onSwitchImage.isSelected());
        timingSwitchInfo.setOffEnable(offSwitchImage.isSelected());
        saveTimingSwitch(timingSwitchInfo);
    }

    /**
     * Each image's selected state mirrors its enable flag, and both times are formatted from epoch
     * seconds as 24-hour HH:mm with the device locale.
     */
    private void syncUserInfo() {
        if(timingSwitchInfo.isOnEnable())
            onSwitchImage.setSelected(true);
        else
            onSwitchImage.setSelected(false);
        if(timingSwitchInfo.isOffEnable())
            offSwitchImage.setSelected(true);
        else
            offSwitchImage.setSelected(false);

        onTimeText.setText(DateUtils.formatSecondsString(String.valueOf(timingSwitchInfo.getOnTime()),new SimpleDateFormat("HH:mm", Locale.getDefault())));
        offTimeText.setText(DateUtils.formatSecondsString(String.valueOf(timingSwitchInfo.getOffTime()),new SimpleDateFormat("HH:mm", Locale.getDefault())));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker can return null data, and getLongExtra below would then fail.
        if(data == null)
            return;
        // Request codes 21 and 22 pair with onClickLlOnTime and onClickLlOffTime; a result lacking
        // the time extra sets that time to 0.
        if(requestCode == 21){
            if(resultCode == RESULT_OK){
                long onTime = data.getLongExtra("INTENT_KEY_TIMING_SWITCH_TIME",0);
                timingSwitchInfo.setOnTime(onTime);
                syncUserInfo();
            }
        }else if(requestCode ==22){
            if(resultCode == RESULT_OK){
                long offTime = data.getLongExtra("INTENT_KEY_TIMING_SWITCH_TIME",0);
                timingSwitchInfo.setOffTime(offTime);
                syncUserInfo();
            }
        }
    }
    public void onClickIvOnSwitch(View view){
        view.setSelected(!view.isSelected());
    }
    public void onClickIvOffSwitch(View view){
        view.setSelected(!view.isSelected());
    }
    public void onClickLlOnTime(View view){
        Intent intent = new Intent(this, TimingSwitchSetTimeActivity.class);
        intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME",timingSwitchInfo.getOnTime());
        // Type 0 marks the on time, and 1 the off time in onClickLlOffTime; the current value is
        // sent so the picker starts from it.
        intent.putExtra("INTENT_KEY_TIMING_SWITCH_TYPE",0);
        intent.putExtra("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT",true);
        startActivityForResult(intent,21);
    }
    public void onClickLlOffTime(View view){
        Intent intent = new Intent(this, TimingSwitchSetTimeActivity.class);
        intent.putExtra("INTENT_KEY_TIMING_SWITCH_TIME",timingSwitchInfo.getOffTime());
        intent.putExtra("INTENT_KEY_TIMING_SWITCH_TYPE",1);
        intent.putExtra("INTENT_KEY_IS_START_ACTIVITY_FOR_RESULT",true);
        startActivityForResult(intent,22);
    }
    /**
     * The callback runs on each state change, showing the loading dialog while the request is
     * Getting and closing it once finished. A status other than 10000 shows an error, and on 10000
     * nothing more happens here.
     */
    private void loadTimingSwitch(){
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // show returns the dialog it displays, and storing it lets the later dismiss
                    // close that same instance; both requests share this field.
                    loadingDialog = LoadingDialogHelper.show(SetTimeSwitchAfterBindActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(SetTimeSwitchAfterBindActivity.this, R.string.requestTimingSwitch, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
    }
    private void saveTimingSwitch(final TimingSwitchInfo timingSwitchInfo){
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(SetTimeSwitchAfterBindActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Only a 10000 status moves on to WatchInfoActivity, with the back-to-main
                    // flag set, and this activity is not finished. Any other status leaves the
                    // user here with an error dialog.
                    if (request.statusCode == 10000) {
                        Intent intent = new Intent(SetTimeSwitchAfterBindActivity.this, WatchInfoActivity.class);
                        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        intent.putExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", true);
                        startActivity(intent);
                    } else{
                        ErrorDialogs.showErrorCode(SetTimeSwitchAfterBindActivity.this, R.string.switch_set_error, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().setTimingSwitch(request,timingSwitchInfo);
    }
}
