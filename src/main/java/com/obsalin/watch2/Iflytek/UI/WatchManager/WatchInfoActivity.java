/*
 * Shows the current watch's profile as an avatar plus a list of rows (nickname, sex, birth date,
 * optional height and weight, watch phone number), and opens a separate edit screen for each row.
 * onCreate builds the row objects once, takes the WatchInfo from the saved bundle or the launching
 * intent, subscribes to the watch manager's info-changed and current-watch-changed streams,
 * renders with refreshView and starts a watch info request whose progress drives a loading dialog.
 * Every edit screen is started with request code 14, and onActivityResult feeds the WatchInfo it
 * returns back into refreshView. The watchInfo field is the state that refreshView and every click
 * handler read.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyBirthActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeadImageActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeightActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyNicknameActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifySexActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyWeightActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.util.common.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class WatchInfoActivity extends BaseActivity {

    /**
     * Reused across request state changes: LoadingDialogs.show receives the previous instance, and
     * its return value replaces it.
     */
    private LoadingDialog loadingDialog;

    private RoundImageView avatarView;
    /**
     * The watch being shown. When it is null, refreshView falls back to the manager's current
     * watch. Every edit screen receives it as an extra.
     */
    private WatchInfo watchInfo;

    /**
     * Row models created once in refreshUserInfo and kept for the activity's lifetime. refreshView
     * only updates their content and editability and adds them to infoItems again.
     */
    private InfoItem nicknameItem;
    private InfoItem sexItem;
    private InfoItem birthItem;
    private InfoItem heightItem;
    private InfoItem weightItem;
    private InfoItem phoneItem;

    private InfoAdapter infoAdapter;
    /**
     * The list the adapter is built with. refreshView clears and refills it on every render, so
     * height or weight rows that are switched off drop out.
     */
    private List<InfoItem> infoItems = new ArrayList<>();

    /**
     * Read from the launch intent. When true, back goes to MainActivity instead of the previous
     * screen.
     */
    private boolean backToMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_info_activity);
        setToolbarTitle(R.string.child_info);

        // Looked up before refreshView runs, because it is the target of the avatar image load.
        avatarView = (RoundImageView) findViewById(R.id.iv_headimage);
        // Must run before refreshView, which fills the row objects and calls infoAdapter, both
        // created here.
        refreshUserInfo();

        // Uses the bundle when one exists, otherwise the intent extra; both use the same key.
        if (savedInstanceState != null) {
            watchInfo = (WatchInfo) savedInstanceState.get("INTENT_KEY_WATCH_INFO");
        } else {
            watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        }

        backToMain = getIntent().getBooleanExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", false);

        // Both subscriptions clear the watchInfo field and re-render. refreshView loads the manager's
        // current watch only while that field is null.
        Subscription refreshWatchInfoSub = AppManager.getInstance().getWatchManager().getWatchInfoChangeObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                watchInfo = null;
                refreshView();
            }
        });
        // Keyed by this activity's toString(), so onDestroy releases both subscriptions with one
        // call.
        SubscriptionManager.add(toString(), refreshWatchInfoSub);

        Subscription switchWatchInfoSub = AppManager.getInstance().getWatchManager().getCurrentWatchChangeObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                watchInfo = null;
                refreshView();
            }
        });

        SubscriptionManager.add(toString(), switchWatchInfoSub);

        // First render. If no WatchInfo arrived with the intent or the bundle, the manager's
        // current watch is shown.
        refreshView();
        // The callback registered there only shows and hides the loading dialog; it does not
        // rebuild the list.
        observeRequests();
    }

    @Override
    protected void onDestroy() {
        // Releases the subscriptions that onCreate registered under this activity's key.
        SubscriptionManager.unsubscribe(toString());
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward
        // and the activities above it, including this one, are finished, rather than a new
        // MainActivity being stacked.
        if (backToMain) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only an admin of the watch can change the avatar. For other users, and while watchInfo is
     * null, a tap does nothing.
     */
    public void onClickLlHeadImage(View view) {
        if (watchInfo != null && watchInfo.isAdmin()) {
            Intent intent = new Intent(this, ModifyHeadImageActivity.class);
            // Modify type 1 and request code 14 are shared by the edit screens here, so
            // onActivityResult handles every return in a single branch.
            intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
            intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
            startActivityForResult(intent, 14);
        }
    }

    /**
     * Builds the row models and their click handlers and sets up the list. It reads no watch data;
     * refreshView fills in the content later.
     */
    private void refreshUserInfo() {
        nicknameItem = new InfoItem();
        nicknameItem.setIcon(R.drawable.userinfo_nickname_icon);
        nicknameItem.setTitle(getString(R.string.nickname));
        nicknameItem.setEditable(true);
        // The nickname row is set editable unconditionally, and its handler has neither the admin
        // check nor the null check that the rows below use.
        nicknameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳到修改昵称界面
                Intent intent = new Intent(WatchInfoActivity.this, ModifyNicknameActivity.class);
                intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                startActivityForResult(intent, 14);
            }
        });

        sexItem = new InfoItem();
        sexItem.setIcon(R.drawable.info_sex);
        sexItem.setTitle(getString(R.string.sex));
        sexItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap by a non-admin gets no response; refreshView also marks this row
                // non-editable for them.
                if (watchInfo != null && watchInfo.isAdmin()) {
                    Intent intent = new Intent(WatchInfoActivity.this, ModifySexActivity.class);
                    intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                    intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                    startActivityForResult(intent, 14);
                }
            }
        });

        birthItem = new InfoItem();
        birthItem.setIcon(R.drawable.info_phone_birth);
        birthItem.setTitle(getString(R.string.birth));
        birthItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo != null && watchInfo.isAdmin()) {
                    Intent intent = new Intent(WatchInfoActivity.this, ModifyBirthActivity.class);
                    intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                    intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                    startActivityForResult(intent, 14);
                }
            }
        });

        heightItem = new InfoItem();
        heightItem.setIcon(R.drawable.info_height);
        heightItem.setTitle(getString(R.string.height));
        heightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo != null && watchInfo.isAdmin()) {
                    Intent intent = new Intent(WatchInfoActivity.this, ModifyHeightActivity.class);
                    intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                    intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                    startActivityForResult(intent, 14);
                }
            }
        });

        weightItem = new InfoItem();
        weightItem.setIcon(R.drawable.info_weight);
        weightItem.setTitle(getString(R.string.weight));
        weightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo != null && watchInfo.isAdmin()) {
                    Intent intent = new Intent(WatchInfoActivity.this, ModifyWeightActivity.class);
                    intent.putExtra("INTENT_KEY_MODIFY_TYPE", 1);
                    intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                    startActivityForResult(intent, 14);
                }
            }
        });

        phoneItem = new InfoItem();
        phoneItem.setIcon(R.drawable.info_phone_number);
        phoneItem.setTitle(getString(R.string.watch_number));
        phoneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watchInfo != null && watchInfo.isAdmin()) {
                    // The phone editor is the only one started without the modify-type extra.
                    Intent intent = new Intent(WatchInfoActivity.this, ModifyWatchPhoneNumberActivity.class);
                    intent.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                    startActivityForResult(intent, 14);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_watch_info);
        // The adapter is created only when the list view exists in the inflated layout.
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            infoAdapter = new InfoAdapter(infoItems);
            recyclerView.setAdapter(infoAdapter);
        }
    }

    private void refreshView() {
        // A null field, whether left by the subscriptions or by a missing extra, is replaced by
        // the manager's current watch. If that is null too, nothing is redrawn.
        if (watchInfo == null) {
            watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatchInfo();
        }

        if (watchInfo != null) {

            // A URL avatar shows a default placeholder while it loads and face_01 if loading
            // fails. With no URL, face_01 is loaded directly.
            if (!TextUtils.isEmpty(watchInfo.getHeadImageUrl())) {
                ImageLoader.with(this)
                        .load(watchInfo.getHeadImageUrl())
                        .placeholder(R.drawable.headimage_default)
                        .error(R.drawable.face_01)
                        .into(avatarView);
            } else {
                ImageLoader.with(this)
                        .load(Integer.valueOf(R.drawable.face_01))
                        .into(avatarView);
            }

            //是否显示身高、体重
            boolean isOpenHeight = AppManager.getInstance().getSettingManager().isHeightEnabled(this);
            // These two settings decide whether the height and weight rows are added further down.
            boolean isOpenWeight = AppManager.getInstance().getSettingManager().isWeightEnabled(this);

            //刷新列表
            infoItems.clear();
            // infoItems was cleared just above, so each render rebuilds the same order (nickname,
            // sex, birth, height, weight, phone) with no duplicates, even though the same row
            // objects are reused.
            nicknameItem.setContent(watchInfo.getName());
            infoItems.add(nicknameItem);

            String sex = watchInfo.getSex().toIntString();
            // Maps the sex code to a label: "1" gives the man text, "2" the woman text, and any
            // other value the unknown text.
            sex = sex.equals("1") ? getString(R.string.man) : sex.equals("2") ? getString(R.string.woman) : getString(R.string.unknown);
            sexItem.setContent(sex);
            // Editability follows admin rights and is set again on every render, because the watch
            // shown can change.
            sexItem.setEditable(watchInfo.isAdmin());
            infoItems.add(sexItem);

            birthItem.setContent(watchInfo.getBirth());
            birthItem.setEditable(watchInfo.isAdmin());
            infoItems.add(birthItem);

            if (isOpenHeight) {
                // The number is concatenated with the unit text; for example, a height of 120
                // becomes "120" followed by the cm label.
                heightItem.setContent(watchInfo.getHeight() + getString(R.string.cm));
                heightItem.setEditable(watchInfo.isAdmin());
                infoItems.add(heightItem);
            }

            if (isOpenWeight) {
                weightItem.setContent(watchInfo.getWeight() + getString(R.string.kg));
                weightItem.setEditable(watchInfo.isAdmin());
                infoItems.add(weightItem);
            }

            phoneItem.setContent(watchInfo.getWatchPhoneNum());
            phoneItem.setEditable(watchInfo.isAdmin());
            infoItems.add(phoneItem);

            // setItems receives the same list the adapter was built with; notifyDataSetChanged
            // then rebinds every row.
            infoAdapter.setItems(infoItems);
            infoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. Any return under code 14 that carries an intent replaces
        // watchInfo with the copy it contains; a return with no intent leaves the screen
        // unchanged.
        if (data != null && requestCode == 14) {
            watchInfo = (WatchInfo) data.getSerializableExtra("INTENT_KEY_WATCH_INFO");
            refreshView();
        }
    }

    private void observeRequests() {
        // The task's state changes drive the loading dialog: Getting shows it, a finished task
        // hides it, and any other state leaves it as it is.
        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    //Loading框显示
                    loadingDialog = LoadingDialogs.show(WatchInfoActivity.this, loadingDialog);
                } else {
                    if (task.isFinished()) {
                        //Loading框消失
                        LoadingDialogs.dismiss(loadingDialog);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManager().requestWatchInfo(task);
    }
}
