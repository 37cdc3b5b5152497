/*
 * Shows details of the currently selected watch: bind code, model, firmware version, child name
 * and phone, and head image. Two streams from the watch manager model, one for changes to the
 * watch info and one for a switch to another watch, both call refreshWatchInfo, which also runs
 * once at creation. Both subscriptions share this instance's toString as their key and are removed
 * together in onDestroy. The row click handlers open related screens.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import rx.Subscription;
import rx.functions.Action1;

//手表详情界面
public class AboutWatchActivity extends BaseActivity {
    private TextView bindCodeView;
    private TextView firmwareVersionView;
    private TextView modelNumberView;
    private TextView childNameView;
    private TextView childPhoneView;
    private RoundImageView headImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abouy_watch_activity);

        setToolbarTitle(R.string.watch_info);

        bindCodeView = (TextView) findViewById(R.id.tv_bind_code);
        firmwareVersionView = (TextView) findViewById(R.id.tv_firmware_version);
        modelNumberView = (TextView) findViewById(R.id.tv_model_number);
        childNameView = (TextView) findViewById(R.id.tv_child_name);
        childPhoneView = (TextView) findViewById(R.id.tv_child_phone);
        headImageView = (RoundImageView) findViewById(R.id.iv_head_image);

        Subscription subscription = AppManager.getInstance().getWatchManagerModel().getWatchInfoChangedObservable()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshWatchInfo();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), subscription);

        subscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchChangedObservable()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshWatchInfo();
                    }
                });
        // Reusing the same key as above lets the single removeSubscriptions call in onDestroy drop
        // both subscriptions.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        refreshWatchInfo();
    }

    private void refreshWatchInfo() {
        // A null current watch leaves every view as it was.
        WatchInfo info = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if (info != null) {
            // Empty fields are skipped rather than cleared, so a view keeps its previous text,
            // from the layout or an earlier watch, when the new value is empty.
            if (!TextUtils.isEmpty(info.getId())) {
                bindCodeView.setText(info.getId());
            }

            // The product model from ProductManager takes precedence over the watch's own product
            // type. The reported type is shown only when none of the three checks match, and only
            // if it is non-empty.
            ProductModel productModel = ProductManager.getCurrentModel();
            if (ProductManager.isSafeKidModel(productModel)) {
                modelNumberView.setText("Safe-Kid-Two");
            } else if (ProductManager.isL1Model(productModel)) {
                modelNumberView.setText("Lovme-L1");
            } else if (ProductManager.isF1Model(productModel)) {
                modelNumberView.setText("F1");
            } else if (!TextUtils.isEmpty(info.getProductType())) {
                modelNumberView.setText(info.getProductType());
            }

            if (!TextUtils.isEmpty(info.getFirmwareVersion())) {
                firmwareVersionView.setText(info.getFirmwareVersion());
            }

            if (!TextUtils.isEmpty(info.getName())) {
                childNameView.setText(info.getName());
            }

            // The phone row is the one text field that is always rewritten: an empty number shows
            // the not-set string instead of keeping old text.
            if (!TextUtils.isEmpty(info.getWatchPhoneNum())) {
                childPhoneView.setText(info.getWatchPhoneNum());
            } else {
                childPhoneView.setText(R.string.watch_phone_not_set);
            }

            // A remote image shows a placeholder while loading and falls back to a bundled face
            // drawable on error. Without a URL, that same drawable is loaded directly.
            if (!TextUtils.isEmpty(info.getHeadImageUrl())) {
                ImageLoader.with(AboutWatchActivity.this).load(info.getHeadImageUrl())
                        .placeholder(R.drawable.headimage_default).error(R.drawable.face_01)
                        .into(headImageView);
            } else {
                ImageLoader.with(AboutWatchActivity.this)
                        .load(Integer.valueOf(R.drawable.face_01)).into(headImageView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    public void onClickLlWatchBindCode(View view) {
        startActivity(new Intent(AboutWatchActivity.this, WatchQrCodeActivity.class));
    }

    public void onClickLlBindAndUnBind(View view) {
        startActivity(new Intent(AboutWatchActivity.this, WatchBindAndUnbindActivity.class));
    }

    public void onClickLlMoreSetting(View view) {
        Intent intent = new Intent(AboutWatchActivity.this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward,
        // the activities above it are closed, and it receives this intent with the more-setting
        // flag instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_KEY_IS_MORE_SETTING", true);
        startActivity(intent);
    }

    public void onClickLlChildInfo(View view) {
        // Opens the child info screen only when a current watch exists; otherwise the tap does
        // nothing.
        if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo() != null) {
            startActivity(new Intent(AboutWatchActivity.this, WatchInfoActivity.class));
        }
    }
}
