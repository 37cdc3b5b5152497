/*
 * Shows the current watch's profile as a RecyclerView of menu rows: avatar, nickname, sex,
 * birthday, optional height and weight, and phone. Admins can open an editor for each field. The
 * displayed WatchInfo comes from saved state or the intent first, then from editor results under
 * request code 14. Whenever either watch manager subject emits, the local copy is cleared and the
 * current watch info is reloaded from the model. syncUserInfo must run before refreshItems,
 * because it creates the reused row objects and the adapter that refreshItems fills.
 * fetchWatchInfo asks the model for the watch list and only drives the loading dialog itself.
 */
package com.obdalor.cn.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.ModifyBirthActivity;
import com.obdalor.cn.UI.Shared.ModifyHeadImageActivity;
import com.obdalor.cn.UI.Shared.ModifyHeightActivity;
import com.obdalor.cn.UI.Shared.ModifyNicknameActivity;
import com.obdalor.cn.UI.Shared.ModifySexActivity;
import com.obdalor.cn.UI.Shared.ModifyWeightActivity;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 手表信息
 */
public class WatchInfoActivity extends BaseActivity {
    private RoundImageView headImageView;
    private MenuItemAdapter adapter;

    /**
     * One list is shared with the adapter. It is cleared and refilled on every refresh.
     */
    private List<MenuItem> items = new ArrayList<>();

    /**
     * Each row object is created once in syncUserInfo and reused. refreshItems only updates
     * subtitles and arrows, then re-adds them.
     */
    private MenuItem nicknameItem;
    private MenuItem sexItem;
    private MenuItem birthItem;
    private MenuItem heightItem;
    private MenuItem weightItem;
    private MenuItem phoneItem;

    /**
     * The watch being shown. Null means the next refreshItems reloads it from the model. It is
     * handed to every editor and kept in saved state.
     */
    private WatchInfo watchInfo;
    private boolean backToMain = false;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_info);

        setTitleResId(R.string.watch_info);

        headImageView = (RoundImageView)findViewById(R.id.head_image);

        // Must precede refreshItems, which dereferences the row fields and the adapter.
        syncUserInfo();

        // Saved state wins over the intent, so a value returned by an editor survives recreation.
        if (savedInstanceState != null) {
            watchInfo = (WatchInfo) savedInstanceState.get("INTENT_KEY_WATCH_INFO");
        } else {
            watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        }

        backToMain = getIntent().getBooleanExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", false);
        // The emitted integer is ignored. Any emission drops the local copy, so refreshItems shows
        // the model's current watch.
        Subscription infoChangeSubscription = AppManager.getInstance().getWatchManagerModel().getWatchListSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        watchInfo = null;
                        refreshItems();
                    }
                });
        // Both subscriptions are filed under this instance's toString key, so onDestroy can cancel
        // them together.
        SubscriptionManager.addSubscription(toString(), infoChangeSubscription);

        Subscription imeiChangeSubscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        watchInfo = null;
                        refreshItems();
                    }
                });
        SubscriptionManager.addSubscription(toString(), imeiChangeSubscription);

        refreshItems();

        // Its callback only shows and hides the loading dialog and does not touch the list.
        fetchWatchInfo();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes before super, so later subject emissions no longer call refreshItems on
        // this destroyed activity.
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
    }

    @Override
    public void onBackPressed() {
        // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task is brought forward
        // and the activities above it are cleared, rather than a second instance being created.
        if (backToMain) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    public void onClickLlHeadImage(View view){
        // Only an admin may change the avatar. Nothing happens while watchInfo is absent.
        if (watchInfo == null || !watchInfo.isAdmin())
            return;
        Intent intent = new Intent(this, ModifyHeadImageActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
        intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
        startActivityForResult(intent, 14);
    }

    /**
     * Builds the six rows and the list view. Every editor starts with request code 14 and the
     * current watchInfo, and its result comes back through onActivityResult. The nickname row,
     * unlike the others, has no admin check and always shows its arrow.
     */
    private void syncUserInfo() {
        nicknameItem = new MenuItem();
        nicknameItem.setIconRes(R.drawable.nickname);
        nicknameItem.setTitle(getString(R.string.nickname));
        nicknameItem.setShowArrow(true);
        nicknameItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchInfoActivity.this, ModifyNicknameActivity.class);
                intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                startActivityForResult(intent, 14);
            }
        });

        sexItem = new MenuItem();
        sexItem.setIconRes(R.drawable.sex);
        sexItem.setTitle(getString(R.string.sex));
        sexItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo == null || !watchInfo.isAdmin())
                    return;
                Intent intent = new Intent(WatchInfoActivity.this, ModifySexActivity.class);
                intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                startActivityForResult(intent, 14);
            }
        });

        birthItem = new MenuItem();
        birthItem.setIconRes(R.drawable.birthday);
        birthItem.setTitle(getString(R.string.birthday));
        birthItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo == null || !watchInfo.isAdmin())
                    return;
                Intent intent = new Intent(WatchInfoActivity.this, ModifyBirthActivity.class);
                intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                startActivityForResult(intent, 14);
            }
        });

        heightItem = new MenuItem();
        heightItem.setIconRes(R.drawable.height);
        heightItem.setTitle(getString(R.string.height));
        heightItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo == null || !watchInfo.isAdmin())
                    return;
                Intent intent = new Intent(WatchInfoActivity.this, ModifyHeightActivity.class);
                intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                startActivityForResult(intent, 14);
            }
        });

        weightItem = new MenuItem();
        weightItem.setIconRes(R.drawable.weight);
        weightItem.setTitle(getString(R.string.weight));
        weightItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo == null || !watchInfo.isAdmin())
                    return;
                Intent intent = new Intent(WatchInfoActivity.this, ModifyWeightActivity.class);
                intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                startActivityForResult(intent, 14);
            }
        });

        phoneItem = new MenuItem();
        phoneItem.setIconRes(R.drawable.phone);
        phoneItem.setTitle(getString(R.string.watch_phone));
        phoneItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo == null || !watchInfo.isAdmin())
                    return;
                // Unlike the other editors, the phone editor gets no "INTENT_KEY_MODIFY_TYPE"
                // extra.
                Intent intent = new Intent(WatchInfoActivity.this, ModifyWatchPhoneNumberActivity.class);
                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                startActivityForResult(intent, 14);
            }
        });

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);

            // 添加分隔条
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

            // The adapter is built over the same items list that refreshItems mutates.
            adapter = new MenuItemAdapter(items);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Rebuilds the rows from watchInfo, falling back to the model's current watch when the field
     * is null. If neither is available, the screen is left as it was.
     */
    private void refreshItems() {
        if (watchInfo == null) {
            watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        }
        if (watchInfo == null)
            return;

        // A non-empty URL is loaded with a placeholder while loading and the default head on
        // error. An empty URL loads the default head resource directly.
        if (!TextUtils.isEmpty(watchInfo.getHeadImageUrl())) {
            GlideImageLoader.with(this).load(watchInfo.getHeadImageUrl()).placeholder(R.drawable.plugin_camera_face_pop)
                    .error(R.drawable.default_head).into(headImageView);
        } else {
            GlideImageLoader.with(this).load(Integer.valueOf(R.drawable.default_head)).into(headImageView);
        }
        // The height and weight rows appear only when the extra model enables them, so the list
        // holds four to six rows.
        boolean isShowHeight = AppManager.getInstance().getExtraModel().isFeatureShownByAbility(this);
        boolean isShowWeight = AppManager.getInstance().getExtraModel().isWatchWeightShown(this);

        items.clear();
        nicknameItem.setSubtitle(watchInfo.getName());
        items.add(nicknameItem);

        // The sex is compared as a string: "1" shows male, "2" shows female, and anything else
        // shows unknown.
        String sex = watchInfo.getSex().toIntString();
        String sexName;
        if (sex.equals("1")) {
            sexName = getString(R.string.male);
        } else if (sex.equals("2")) {
            sexName = getString(R.string.female);
        } else {
            sexName = getString(R.string.unknow);
        }
        sexItem.setSubtitle(sexName);
        // The arrow is shown only for admins, matching the admin guard in each click listener.
        sexItem.setShowArrow(watchInfo.isAdmin());
        items.add(sexItem);

        birthItem.setSubtitle(watchInfo.getBirth());
        birthItem.setShowArrow(watchInfo.isAdmin());
        items.add(birthItem);
        if (isShowHeight) {
            // The unit is appended with no space, so a height of 120 shows as "120" followed by
            // the cm string.
            heightItem.setSubtitle(watchInfo.getHeight() + getString(R.string.cm));
            heightItem.setShowArrow(watchInfo.isAdmin());
            items.add(heightItem);
        }
        if (isShowWeight) {
            weightItem.setSubtitle(watchInfo.getWeight() + getString(R.string.kg));
            weightItem.setShowArrow(watchInfo.isAdmin());
            items.add(weightItem);
        }
        phoneItem.setSubtitle(watchInfo.getWatchPhoneNum());
        phoneItem.setShowArrow(watchInfo.isAdmin());
        items.add(phoneItem);
        // The same list is passed back and the whole adapter is redrawn, because rows may have
        // been added or removed.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An editor that returns no data leaves watchInfo untouched. resultCode is not checked, so
        // any result carrying data under code 14 replaces watchInfo.
        if (data == null)
            return;

        if (requestCode == 14) {
            watchInfo = (WatchInfo)data.getSerializableExtra("INTENT_KEY_WATCH_INFO");
            refreshItems();
        }
    }

    private void fetchWatchInfo() {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchInfoActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().fetchWatchList(request);
    }


}
