/*
 * Shows the installed version and the latest known release info from the shared model, and starts
 * an upgrade check both on opening and from a button. The screen is filled once in onCreate and
 * again whenever the shared model's version observable emits. The subscription is registered under
 * the activity's toString key and released in onDestroy.
 */
package com.obdalor.cn.UI.Setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.tencent.bugly.beta.Beta;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Shared.AppVersionInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class AppVersionActivity extends BaseActivity {

    private TextView versionNameText;
    private TextView updateTimeText;
    private TextView appVersionText;
    private TextView versionLabelText;
    private AppVersionInfo versionInfo;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appversion);
        setTitleResId(R.string.common_title_app_version);
        appVersionText = (TextView) findViewById(R.id.app_version);
        versionNameText = (TextView) findViewById(R.id.versionName);
        versionLabelText = (TextView) findViewById(R.id.versionLabel);
        updateTimeText = (TextView) findViewById(R.id.updateTime);
        // Fills the screen from cached values before subscribing, so it shows data even if the
        // observable never emits.
        syncUserInfo();
        Subscription subscription = AppManager.getInstance()
                .getSharedModel()
                .versionObservable
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer login) {
                        // The emitted Integer is ignored; any emission simply rereads everything
                        // from the shared model.
                        syncUserInfo();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), subscription);
        // 主动检查更新
        Beta.checkUpgrade();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    public void onClickBtnUpdateVersion(View view) {
        Beta.checkUpgrade();
    }

    /**
     * Each view is overwritten only when its source is non-empty, so the layout's defaults remain
     * otherwise. The installed version name fills two views: one as is, and one through the
     * appStore format string.
     */
    private void syncUserInfo() {

        versionInfo = AppManager.getInstance().getSharedModel().getAppVersionInfo();

        if (!TextUtils.isEmpty(AppManager.getInstance().getSharedModel().getVersionName(this))) {
            appVersionText.setText(AppManager.getInstance().getSharedModel().getVersionName(this));
        }

        if (!TextUtils.isEmpty(AppManager.getInstance().getSharedModel().getVersionName(this))) {
            String versionLabel = AppManager.getInstance().getSharedModel().getVersionName(this);
            versionLabelText.setText(String.format(getString(R.string.appStore), versionLabel));
        }

        if (versionInfo != null) {
            if (!TextUtils.isEmpty(versionInfo.getVersionName())) {
                versionNameText.setText(versionInfo.getVersionName());
            }

            if (!TextUtils.isEmpty(versionInfo.getTime())) {
                // The release time is treated as a seconds value, formatted with DATE_FORMAT, and
                // then inserted into the time template.
                String time = DateUtils.formatSecondsString(String.valueOf(versionInfo.getTime()), DateUtils.DATE_FORMAT);
                updateTimeText.setText(String.format(getString(R.string.time), time));
            }
        }
    }

}
