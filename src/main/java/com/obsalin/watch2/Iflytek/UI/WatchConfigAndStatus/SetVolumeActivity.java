/*
 * Edits the watch volume as a level from 1 to 6. The level is shown on a seek bar and changed by
 * the bar or by the down/up buttons, which all write volumeLevel. The level starts from the cached
 * WatchConfigInfo and is re-read whenever the config model's config-changed observable emits. A
 * fresh config request also starts when the screen opens. The subscription is stored under this
 * activity's toString key and removed in onDestroy. The toolbar save icon sends volumeLevel and
 * closes the screen on response code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import rx.Subscription;
import rx.functions.Action1;

public class SetVolumeActivity extends BaseActivity {

    private SeekBar volumeSeekBar;
    /**
     * The buttons and loadVolume keep this between 1 and 6; the seek bar listener checks only the
     * lower bound.
     */
    private int volumeLevel = 1;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_set_volume_activity);
        setToolbarTitle(R.string.watch_volume);

        ImageView saveIcon = (ImageView) findViewById(R.id.iv_toolbar_next_step);
        volumeSeekBar = (SeekBar) findViewById(R.id.sb_volume_level);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 is pushed back to 1. setProgress calls this listener again with
                // 1, which then stores the level, so the bar never writes 0 into volumeLevel.
                if (progress < 1) {
                    seekBar.setProgress(1);
                    return;
                }
                volumeLevel = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // add rx listener
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigChangedObservable()
                .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer watchId) {
                // Re-reads the cached config on each emission, replacing any level the user has
                // not saved yet.
                loadVolume();
            }
        });
        // The key must match the one removed in onDestroy, so both use this activity's toString.
        SubscriptionManager.add(this.toString(), subscription);

        // Cached values appear at once; fetchVolumeSettings then asks the model for fresh config.
        loadVolume();
        fetchVolumeSettings();

        saveIcon.setVisibility(View.VISIBLE);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVolume();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SubscriptionManager.remove(this.toString());
    }

    public void onClickIvVolumeDown(View v) {
        // Steps down by one and stops at 1; refreshUserInfo moves the bar, whose listener stores
        // the same value back.
        if (volumeLevel > 1) {
            volumeLevel = volumeLevel - 1;
            refreshUserInfo();
        }
    }

    public void onClickIvVolumeUp(View v) {
        // Steps up by one and stops at 6, updating the bar the same way.
        if (volumeLevel < 6) {
            volumeLevel= volumeLevel + 1;
            refreshUserInfo();
        }
    }

    private void refreshUserInfo() {
        // The bar's change listener receives this value and, being at least 1, leaves volumeLevel
        // as it is.
        volumeSeekBar.setProgress(volumeLevel);
    }

    private void loadVolume() {
        WatchConfigInfo config = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (config != null) {
            int volume = config.getVolume();
            // Clamps the stored volume into 1 to 6: a stored 0 shows 1, 9 shows 6, and 4 stays 4.
            if (volume < 1) {
                volumeLevel = 1;
            } else if (volume > 6) {
                volumeLevel = 6;
            } else {
                volumeLevel = volume;
            }

            refreshUserInfo();
        }
    }

    private void fetchVolumeSettings() {
        String wid = AppManager.getInstance().getWatchModel().getCurrentWatchId();
        // Without a current watch id no request is made and the cached values stay on screen.
        if (!TextUtils.isEmpty(wid)) {
            final RequestTask task  = new RequestTask();
            task.callbacks.add(new RequestCallback() {
                @Override
                public void onStateChanged() {
                    if (task.state == OurRequest.ResRequestState.Getting)
                        loadingDialog = LoadingDialogs.show(SetVolumeActivity.this, loadingDialog);
                    else if (task.isFinished()) {
                        LoadingDialogs.dismiss(loadingDialog);
                        // Success only dismisses the dialog; any other code shows get_sets_fail
                        // with that code.
                        if (task.responseCode != 10000) {
                            ToastUtils.showError(SetVolumeActivity.this, R.string.get_sets_fail, task.responseCode);
                        }
                    }
                }
            });

            AppManager.getInstance().getWatchConfigModel().requestWatchConfig(task);
        }
    }

    private void saveVolume() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting)
                    loadingDialog = LoadingDialogs.show(SetVolumeActivity.this, loadingDialog);
                else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    // Only code 10000 closes the screen; otherwise volume_set_fail is shown and
                    // the user can retry.
                    if (task.responseCode == 10000) {
                        finish();
                    } else {
                        ToastUtils.showError(SetVolumeActivity.this, R.string.volume_set_fail, task.responseCode);
                    }
                }
            }
        });
        // Sends whatever level is current when save is tapped.
        AppManager.getInstance().getWatchConfigModel().setVolume(task, volumeLevel);
    }
}
