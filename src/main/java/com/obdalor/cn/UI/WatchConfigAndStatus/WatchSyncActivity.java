/*
 * Lets the user choose between two picture sync modes for the current watch and save the choice.
 * onCreate first wires the views, then requests the watch config. It also subscribes to the config
 * model, so each update copies the stored mode into picSyncMode and redraws the two check boxes.
 * Clicks on either row or either box only change picSyncMode locally. The save icon sends that
 * value with the current watch id, and the screen closes once the save reports status 10000.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class WatchSyncActivity extends BaseActivity {

	/**图片同步方式**/
	private CheckBox picSyncModeOneBox;
	private CheckBox picSyncModeTwoBox;

	/**
	 * Mode 2 is shown until a config arrives; updateCheckBoxes also treats any value other than 1
	 * as mode 2.
	 */
	private int picSyncMode = 2;

	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_config);
		// Views must be bound before loadData, because the request callbacks and the config
		// subscription both call updateCheckBoxes on these check boxes.
		syncUserInfo();
		loadData();
		Subscription rxSubscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject()
				.subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer t) {
						refreshSyncMode();
					}
				});
		// The subscription is stored under this activity's toString() key. onDestroy uses the same
		// key to unsubscribe everything, so config updates stop reaching a destroyed screen.
		SubscriptionManager.addSubscription(toString(), rxSubscription);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SubscriptionManager.unsubscribeAll(toString());
	}

	private void syncUserInfo() {
		setTitleResId(R.string.pic_sync_mode);

		picSyncModeTwoBox = (CheckBox) findViewById(R.id.pic_sync_mode_two_box);
		picSyncModeTwoBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox click has already toggled the box's own checked state.
				// updateCheckBoxes then resets both boxes, so tapping the already-checked box does
				// not leave it unchecked.
				picSyncMode = 2;
				updateCheckBoxes();
			}
		});

		picSyncModeOneBox = (CheckBox) findViewById(R.id.pic_sync_mode_one_box);
		picSyncModeOneBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				picSyncMode = 1;
				updateCheckBoxes();
			}
		});

		//保存
		ImageView saveIcon = (ImageView) findViewById(R.id.btnSave_TitleBar);
		saveIcon.setVisibility(View.VISIBLE);
		saveIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSyncMode(picSyncMode);
			}
		});

		RelativeLayout item2 = (RelativeLayout) findViewById(R.id.pic_sync_mode_two);
		item2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// callOnClick runs the box's listener without toggling it, so a tap on the row
				// acts like choosing that mode.
				picSyncModeTwoBox.callOnClick();
			}
		});

		RelativeLayout item1 = (RelativeLayout) findViewById(R.id.pic_sync_mode_one);
		item1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				picSyncModeOneBox.callOnClick();
			}
		});
	}

	private void loadData(){
		requestSyncMode();
	}

	private void refreshSyncMode() {
		WatchConfigInfo watchConfigInfo = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
		// With no config in the model yet, the current choice and check boxes are left unchanged.
		if(watchConfigInfo != null){
			picSyncMode = watchConfigInfo.getPicSyncMode();
			updateCheckBoxes();
		}
	}

	private void updateCheckBoxes(){
		switch (picSyncMode) {
			case 1:
				picSyncModeOneBox.setChecked(true);
				picSyncModeTwoBox.setChecked(false);
				break;
			case 2:
			default:
				picSyncModeOneBox.setChecked(false);
				picSyncModeTwoBox.setChecked(true);
				break;
		}
	}

	private void requestSyncMode(){
		final LongTimeoutRequest request = new LongTimeoutRequest();
		request.listeners.add(new RequestCallback() {
			@Override
			public void onComplete() {
				// The same callback handles both the in-progress state and the finished state. The
				// in-progress state shows the loading dialog, reusing the one already held, and
				// the finished state dismisses it.
				if (request.state == OurRequest.ResRequestState.Getting) {
					loadingDialog = LoadingDialogHelper.show(WatchSyncActivity.this, loadingDialog);
				} else if (request.isFinished()) {
					LoadingDialogHelper.dismiss(loadingDialog);
					// Any status other than 10000 redraws the boxes from the current picSyncMode
					// and shows the error together with its code.
					if(request.statusCode != 10000){
						updateCheckBoxes();
						ErrorDialogs.showErrorCode(WatchSyncActivity.this, R.string.request_watch_info_error, request.statusCode);
					}
				}
			}
		});
		AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
	}

	private void saveSyncMode(final int picSyncMode){
		final LongTimeoutRequest request = new LongTimeoutRequest();
		request.listeners.add(new RequestCallback() {
			@Override
			public void onComplete() {
				if (request.state == OurRequest.ResRequestState.Getting) {
					loadingDialog = LoadingDialogHelper.show(WatchSyncActivity.this, loadingDialog);
				} else if (request.isFinished()) {
					LoadingDialogHelper.dismiss(loadingDialog);
					// Only status 10000 closes the screen; for any other status the error is shown
					// and the screen stays open, so the user can save again.
					if(request.statusCode == 10000){
						finish();
					}else{
						ErrorDialogs.showErrorCode(WatchSyncActivity.this, R.string.config_picture_sync_mode, request.statusCode);
					}
				}
			}
		});
		String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
		// The mode sent is the parameter captured when the save icon was tapped, paired with the
		// watch id read at that moment.
		AppManager.getInstance().getWatchConfigModel().setPicSyncMode(request, watchId, picSyncMode);
	}
}
