/*
 * Sets the watch volume within 1 to 6 using a seek bar and down and up buttons, all of which share
 * the volume field. The value is first taken from the cached watch config, then read again each
 * time the model's config subject emits. requestWatchConfig asks the model to reload the config
 * when a watch is selected. The subscription is stored under this activity's toString key and
 * dropped in onDestroy. Saving sends the current volume through a long-timeout request, showing a
 * loading dialog while it runs and closing the screen on status 10000.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class SetVolumeActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    /**
     * Kept between 1 and 6 by the buttons and by loadVolume; the seek bar listener enforces only
     * the lower bound.
     */
    private int volume = 1;
    private SeekBar volumeSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_volume);
        setTitleResId(R.string.txt_title_volume_setting);
        ImageView ivSave = (ImageView) findViewById(R.id.iv_send_message);
        volumeSeekBar = (SeekBar) findViewById(R.id.sb_volume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is pushed back to 1, so the bar never shows zero volume; setProgress
                // calls this listener again with 1.
                if (progress <= 1) {
                    seekBar.setProgress(1);
                }
                // Math.max keeps volume at 1 even during the call that reported 0.
                volume = Math.max(progress, 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Each emission re-reads the cached config, so volume follows later loads; the emitted
        // integer itself is ignored.
        Subscription loadVolumeEvent = AppManager.getInstance().getWatchConfigModel().getConfigSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                loadVolume();
            }
        });
        // Keyed by this.toString() so that onDestroy cancels exactly this screen's subscriptions.
        SubscriptionManager.addSubscription(this.toString(), loadVolumeEvent);
        loadVolume();
        // Loading from the cache first shows a value at once; this request then asks for fresh
        // config.
        requestWatchConfig();
        ivSave.setVisibility(View.VISIBLE);
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVolume();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    /**
     * The buttons change volume by one within 1 to 6 and move the bar to match; a press at a limit
     * does nothing.
     */
    public void onClickIvVolumeDown(View v) {
        if (volume > 1) {
            volume--;
            syncUserInfo();
        }
    }

    public void onClickIvVolumeUp(View v) {
        if (volume < 6) {
            volume++;
            syncUserInfo();
        }
    }

    /**
     * 更新UI
     */
    private void syncUserInfo() {
        // Setting the progress also runs the listener, which writes the same value back to volume.
        volumeSeekBar.setProgress(volume);
    }

    /**
     * 从手表配置Model中获取音量数据并更新到本地volume
     */
    private void loadVolume() {
        WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (watchConfigInfo != null) {
            int volume = watchConfigInfo.getVolume();
            // Stored volumes out of range are clamped, so 0 shows as 1 and 9 shows as 6.
            if (volume < 1) {
                this.volume = 1;
            } else if (volume > 6) {
                this.volume = 6;
            } else {
                this.volume = volume;
            }
            syncUserInfo();
        }
    }

    private void requestWatchConfig() {
        // With no current watch id, no reload is requested and the cached value stays.
        if (TextUtils.isEmpty(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
            return;
        }
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(SetVolumeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Only failures are reported; on success the screen stays open.
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(SetVolumeActivity.this, R.string.txt_volume_setting, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
    }

    /**
     * 保存音量
     */
    private void saveVolume() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(SetVolumeActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(SetVolumeActivity.this, R.string.txt_error_volume_setting, request.statusCode);
                    }
                }
            }
        });
        // Sends the value held in volume at the moment of saving.
        AppManager.getInstance().getWatchConfigModel().setVolume(request, volume);
    }
}
