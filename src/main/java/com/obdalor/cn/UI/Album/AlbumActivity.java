package com.obdalor.cn.UI.Album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class AlbumActivity extends BaseActivity {
    private ImageView remoteAlbumIcon;
    private ImageView watchAlbumIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492894);
        setTitleResId(2131755068);
        // Looks up the badge icons that both update methods use, so it runs before the
        // subscriptions that can call them.
        syncUserInfo();
        Subscription subscription1 = AppManager.getInstance().getAlbumModel().cameraStateSubject.subscribe(
                new Action1<AlbumModel.REMOTE_CAMERA_STATE>() {
                    @Override
                    public void call(AlbumModel.REMOTE_CAMERA_STATE remoteCameraState) {
                        // Only a Success state refreshes the badge; other camera states leave it
                        // as it is.
                        if (remoteCameraState == AlbumModel.REMOTE_CAMERA_STATE.Success) {
                            updateRemoteAlbumVisibility();
                        }

                    }
                }
        );
        // Keyed by this activity's toString() so that onDestroy can drop both subscriptions with
        // the same key.
        SubscriptionManager.addSubscription(toString(), subscription1);
        Subscription subscription2 = AppManager.getInstance().getAlbumModel().integerSubject.subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer msg) {
                        // The emitted value is ignored; any emission only triggers a recount.
                        updateWatchAlbumVisibility();
                    }
                }
        );
        SubscriptionManager.addSubscription(toString(), subscription2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts on every resume, since new photos may arrive while another screen is in front.
        updateRemoteAlbumVisibility();
        updateWatchAlbumVisibility();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes before super.onDestroy so no callback touches the views of an activity
        // being torn down.
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroy();
    }

    private void syncUserInfo() {
        remoteAlbumIcon = findViewById(R.id.remote_shoot_icon);
        watchAlbumIcon = findViewById(R.id.watch_icon);
        LinearLayout layoutRemote = findViewById(R.id.layout_remote_shoot);
        LinearLayout layoutWatch = findViewById(R.id.layout_watch);
        AppManager.getInstance().getExtraModel().prefetchAllConfigs(this);
        // Either check can show the remote entry; if both fail, it keeps its layout visibility.
        if (AppManager.getInstance().getExtraModel().isRemoteCameraShown(this)) {
            layoutRemote.setVisibility(View.VISIBLE);
        }
        ProductModel priModel = ProductUtils.getCurrentProductModel();
        if (priModel != null && priModel.isRemoteTakePic()) {
            layoutRemote.setVisibility(View.VISIBLE);
        }
    }

    // album type 1: remote shoot album
    public void onClickLlRemoteShootAlbum(View view) {
        Intent intent = new Intent(this, AlbumDetailActivity.class);
        // Type 1 must match the type passed to getUnreadPictureCount for the remote badge.
        intent.putExtra("INTENT_KEY_ALBUM_TYPE", 1);
        startActivity(intent);
    }

    // album type 2: watch album
    public void onClickLlWatchAlbum(View view) {
        Intent intent = new Intent(this, AlbumDetailActivity.class);
        intent.putExtra("INTENT_KEY_ALBUM_TYPE", 2);
        startActivity(intent);
    }

    private void updateRemoteAlbumVisibility() {
        String devId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        int count = AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(devId, 1);
        // INVISIBLE rather than GONE keeps the row's layout stable when the badge hides.
        remoteAlbumIcon.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateWatchAlbumVisibility() {
        String devId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        int count = AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(devId, 2);
        watchAlbumIcon.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
    }
}
