/*
 * Shows the details of the currently selected watch (id, product type, firmware version, name, SIM
 * number and head image) and links to the watch's bind code, bind/unbind, child info and the main
 * screen's more-settings page. onCreate looks up the views first, because syncUserInfo writes into
 * them whenever the current-watch or watch-list subject emits. It then subscribes to both subjects
 * and also calls syncUserInfo once directly. Both subscriptions are filed under this activity's
 * toString() key, and onDestroy releases that key.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class AboutWatchActivity	extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_watch_activity);
		setTitleResId(R.string.about_watch);

		watchIdText = (TextView) findViewById(R.id.watch_id);
		firmwareVersionText = (TextView) findViewById(R.id.tv_firm_ware_version);
		productTypeText = (TextView) findViewById(R.id.tv_product_type);
		watchNameText = (TextView) findViewById(R.id.tv_watch_name);
		watchPhoneText = (TextView) findViewById(R.id.watch_sim);
		headImageView = (RoundImageView) findViewById(R.id.tv_watch_head);

		Subscription subscription;
		subscription = AppManager.getInstance().getWatchManagerModel()
			.getCurrentWatchSubject().subscribe(new Action1<Integer>() {
			@Override
			public void call(Integer integer) {
				syncUserInfo();
			}
		});
		// The same toString() key is used for both subscriptions, so the single unsubscribeAll
		// call in onDestroy cancels both.
		SubscriptionManager.addSubscription(toString(), subscription);

		subscription = AppManager.getInstance().getWatchManagerModel()
			.getWatchListSubject().subscribe(new Action1<Integer>() {
			@Override
			public void call(Integer integer) {
				syncUserInfo();
			}
		});
		SubscriptionManager.addSubscription(toString(), subscription);

		// Fills the screen right away instead of waiting for either subject to emit.
		syncUserInfo();
	}


	private void syncUserInfo() {
		WatchInfo watchInfo = AppManager.getInstance()
			.getWatchManagerModel().getCurrentWatchInfo();
		// With no current watch, every view keeps whatever text it already shows.
		if (watchInfo == null) {
			return;
		}

		// An empty value leaves the view's existing text, so a refresh never blanks a field that
		// was set earlier.
		if (!TextUtils.isEmpty(watchInfo.getId())) {
			watchIdText.setText(watchInfo.getId());

		}
		ProductModel model = ProductUtils.getCurrentProductModel();
		// The product model recognised by ProductUtils takes priority over the watch's own data.
		// The three known models get fixed labels, and only other models fall back to the watch's
		// product type, if it is not empty.
		if(ProductUtils.isHbxenModel(model)){
			productTypeText.setText("Safe-Kid-Two");
		}else if(ProductUtils.isLoveMeModel(model)) {
			productTypeText.setText("Lovme-L1");
		}else if(ProductUtils.isMftF1Model(model)){
			productTypeText.setText("F1");
		}else{
			if(!TextUtils.isEmpty(watchInfo.getProductType())) {
				productTypeText.setText(watchInfo.getProductType());
			}
		}

		// 固件版本
		if (!TextUtils.isEmpty(watchInfo.getFirmwareVersion())) {
			firmwareVersionText.setText(watchInfo.getFirmwareVersion());
		}

		if(!TextUtils.isEmpty(watchInfo.getName())) {
			watchNameText.setText(watchInfo.getName());
		}
		// 主卡电话
		if (!TextUtils.isEmpty(watchInfo.getWatchPhoneNum())) {
			watchPhoneText.setText(watchInfo.getWatchPhoneNum());
		} else {
			watchPhoneText.setText(R.string.unknown);
		}
		// With a URL, the placeholder shows while loading and the default watch icon shows if
		// loading fails. Without a URL, the default icon is loaded directly.
		if (!TextUtils.isEmpty(watchInfo.getHeadImageUrl())) {
			GlideImageLoader.with(this).load(watchInfo.getHeadImageUrl())
				.placeholder(R.drawable.default_watch_head_icon)
				.error(R.drawable.icon_watch_default)
				.into(headImageView);
		} else {
			GlideImageLoader.with(this).load(R.drawable.icon_watch_default).into(headImageView);
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SubscriptionManager.unsubscribeAll(toString());
	}

	public void onClickLlWatchBindCode(View view) {
	    Intent intent = new Intent(this, WatchQrCodeActivity.class);
	    startActivity(intent);
	}

	public void onClickLlBindAndUnBind(View view) {
        Intent intent = new Intent(this, WatchBindAndUnbindActivity.class);
        startActivity(intent);
	}

	public void onClickLlMoreSetting(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP finishes any activities above an existing MainActivity. That
		// instance then receives this intent instead of a new one being created, and the extra
		// tells it to open more settings.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("INTENT_KEY_IS_MORE_SETTING",true);
		startActivity(intent);
	}

	public void onClickLlChildInfo(View view) {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        // WatchInfoActivity opens only when a current watch exists. No extras are passed to it.
        if (watchInfo == null) {
            return;
        }
        Intent intent = new Intent(this,WatchInfoActivity.class);
        startActivity(intent);
    }

	
	/**
	 * View references are set once in onCreate and reused by every syncUserInfo call.
	 */
	private TextView watchIdText;
	private TextView firmwareVersionText;
	private TextView productTypeText;
	private TextView watchNameText;
	private TextView watchPhoneText;
	private RoundImageView headImageView;
}
