/*
 * Shows the installed version name, the local update time, and the latest version's name and
 * release time, all read from the setting model. refreshUserInfo fills the views once at creation
 * and again each time versionInfoChanged emits. It also starts an upgrade check on open and on
 * button tap. The subscription is stored under this activity's toString() key and released in
 * onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.tencent.bugly.beta.Beta;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.AppVersionInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class AppVersionActivity extends BaseActivity {
    private TextView currentVersionView;
    private TextView latestVersionView;
    private TextView updateTimeView;
    private TextView releaseTimeView;
    /**
     * Re-read from the setting model on every refresh; null means there is no latest-version data
     * to show.
     */
    private AppVersionInfo latestVersionInfo; // save latest version info
    private Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_version_activity);
        setToolbarTitle(R.string.app_version);

        currentVersionView = (TextView) findViewById(R.id.tv_current_version);
        latestVersionView = (TextView) findViewById(R.id.tv_latest_version);
        updateTimeView = (TextView) findViewById(R.id.tv_update_time);
        releaseTimeView = (TextView) findViewById(R.id.tv_latest_version_time);

        // Filled before subscribing so the current values appear even if the model never emits.
        refreshUserInfo();
        Subscription userInfoSubscription = AppManager.getInstance()
                .getSettingModel()
                .versionInfoChanged.subscribe(new Action1<Integer>() {
                    @Override public void call(Integer integer) {
                        refreshUserInfo();
                    }
                });
        // The key must match the one passed to unsubscribeAll in onDestroy, or the subscription
        // outlives the activity.
        SubscriptionManager.addSubscription(toString(), userInfoSubscription);

        Beta.checkUpgrade();

    }

    @Override public void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(toString());
    }

    /**
     * Runs the same upgrade check as onCreate.
     */
    public void onClickBtnUpdateVersion(View view) {
        Beta.checkUpgrade();
    }

    private void refreshUserInfo() {
        latestVersionInfo = AppManager.getInstance().getSettingModel().getLatestVersionInfo();

        // Each view is only overwritten when the model value is non-empty, so empty values leave
        // the layout's text in place.
        if (!TextUtils.isEmpty(AppManager.getInstance().getSettingModel().getCurrentVersionName(this))) {
            currentVersionView.setText(AppManager.getInstance().getSettingModel().getCurrentVersionName(this));
        }
        if (!TextUtils.isEmpty(AppManager.getInstance().getSettingModel().getUpdateTime(this))) {
            String updateTime =  AppManager.getInstance().getSettingModel().getUpdateTime(this);
            updateTimeView.setText(String.format(getString(R.string.update_time),updateTime));
        }

        if (latestVersionInfo != null) {
            if (!TextUtils.isEmpty(latestVersionInfo.getVersionName())) {
                latestVersionView.setText(latestVersionInfo.getVersionName());
            }

            if (!TextUtils.isEmpty(latestVersionInfo.getTime())) {
                // The raw time is turned into a string, formatted with DateCodec.DISPLAY_FORMAT,
                // then placed into the release_time format string.
                String releaseTime =  DateCodec.formatTime( String.valueOf(latestVersionInfo.getTime()),
                        DateCodec.DISPLAY_FORMAT);
                releaseTimeView.setText(String.format(getString(R.string.release_time),releaseTime));
            }
        }

    }
}
