/*
 * Settings screen that shows the account avatar and current map type and opens the pages for map
 * type, offline map, language, about, account, version, privacy policy and preferences. Avatar and
 * map type stay current through two observable subscriptions, registered in onCreate under this
 * activity's toString() key and released with it in onDestroy; onResume also refreshes the map
 * type. Language is picked in SelectActivity under request code 0, and a changed choice restarts
 * the whole app in onActivityResult. Clearing caches and logging out each run only after a
 * confirmation dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.config.HeadImageConfig;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.JCCall.CallManager;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Map.OffLineMapActivity;
import com.obsalin.watch2.Iflytek.UI.Map.SetMapTypeActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.PreferenceSettingActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectActivity;
import com.obsalin.watch2.Iflytek.UI.User.UserInfoActivity;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.common.util.PrefHelper;
import com.obsalin.watch2.Iflytek.common.util.SubscriptionManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.util.ArrayList;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 应用设置页面
 */

public class AppSetActivity extends BaseActivity {

    /**
     * Avatar view, reloaded on each user info event.
     */
    private RoundImageView ivMyAccount;

    /**
     * Shared by clearCache and logout; LoadingDialogs.show receives the current value and its
     * result is stored back.
     */
    private LoadingDialog loadingDialog;

    /**
     * Compared in onActivityResult with the returned position to tell whether the language
     * changed.
     */
    private int selectLanguagePosition;//选择语言的位置
    private TextView mapType;
    private LinearLayout offlineMap;
    /**
     * Entries are fixed in the order follow system, Chinese, English; positions 0, 1 and 2 must
     * match both initLanguageAndOfflineMap and onActivityResult.
     */
    private ArrayList<String> languageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_set_activity);
        setToolbarTitle(R.string.app_setting);
        mapType = (TextView)findViewById(R.id.tv_map_type);
        initLanguageAndOfflineMap();
        ivMyAccount = (RoundImageView) findViewById(R.id.iv_my_account);
        refreshUserInfo();

        // Subscribed after mapType and ivMyAccount are found, so an emission has a view to update;
        // both subscriptions use the toString() key that onDestroy releases.
        Subscription subscription = AppManager.getInstance().getUserModel().userInfoObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshUserInfo();
            }
        });
        SubscriptionManager.add(toString(), subscription);
        Subscription mapSubscription = AppManager.getInstance().getMapModel().mapTypeObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer state) {
                refreshMapTypeText();
            }
        });
        SubscriptionManager.add(toString(), mapSubscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed here as well, so the text is current each time the screen comes back to the
        // front.
        refreshMapTypeText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribe(toString());
    }

    private void refreshUserInfo() {
        if (ivMyAccount != null) {
            // A null or empty head image falls back to the first default head image. Both loads
            // show headimage_default while loading and parent_face_01 on error.
            String headImage = AppManager.getInstance().getUserModel().getUserInfo().getHeadImage();
            if (!TextUtils.isEmpty(headImage)) {
                com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader.with(this).load(headImage)
                        .placeholder(R.drawable.headimage_default).error(R.drawable.parent_face_01).into(ivMyAccount);
            } else {
                com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader.with(this).load(HeadImageConfig.DEFAULT_HEAD_IMAGES[0])
                        .placeholder(R.drawable.headimage_default).error(R.drawable.parent_face_01).into(ivMyAccount);
            }
        }
    }


    private void refreshMapTypeText() {
        // Only 0 and 1 are mapped; any other value leaves the text as it was.
        switch (AppManager.getInstance().getMapModel().getMapType()) {
            case 0:
                mapType.setText(R.string.map_type_amap);
                break;
            case 1:
                mapType.setText(R.string.map_type_baidu);
                break;
            default:
                break;
        }
    }

    /**
     * 获取语言数据和离线地图设置
     */
    //配置语言
    private void initLanguageAndOfflineMap() {
        offlineMap = (LinearLayout) findViewById(R.id.offline_map_layout);

        languageList = new ArrayList<>();
        languageList.add(getString(R.string.language_follow_system));
        languageList.add(getString(R.string.zh_rcn));
        languageList.add(getString(R.string.en));
        // With nothing stored, the default zh gives position 1. A stored value outside the three
        // cases leaves selectLanguagePosition at its field default 0, the follow-system entry.
        String language = PrefHelper.getString("language", "zh");
        switch (language) {
            case "follow_system":
                selectLanguagePosition = 0;
                break;
            case "zh":
                selectLanguagePosition = 1;
                break;
            case "en":
                selectLanguagePosition = 2;
                break;
        }
        ProductModel model = ProductManager.getProductModel();
        // With no product model, the layout's own visibility is kept.
        if (model != null) {
            if (!model.isOfflineMap()) {
                offlineMap.setVisibility(View.GONE);
            } else {
                offlineMap.setVisibility(View.VISIBLE);
            }
        }
    }


    //点击离线地图转跳到离线地图
    public void onClickLlOffLineMap(View view) {
        startActivity(new Intent(this, OffLineMapActivity.class));
    }

    public void onClickSetMapType(View view){
        startActivity(new Intent(this, SetMapTypeActivity.class));
    }

    //转跳到选择语言
    public void onClickLlChooseLanguage(View view) {
        Intent intent = new Intent(this, SelectActivity.class);
        // The list and current position preselect the stored language; request code 0 is the one
        // onActivityResult checks.
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.choose_language);
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", true);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", languageList);
        intent.putExtra("INTENT_KEY_SELECTED_POSITION", selectLanguagePosition);
        startActivityForResult(intent, 0);
    }

    // ---------- 关于 ----------
    public void onClickLlAbout(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    // ---------- 我的账户 ----------
    public void onClickLlMyAccount(View view) {
        startActivity(new Intent(this, UserInfoActivity.class));
    }

    // ---------- 清除缓存 ----------
    public void onClickLlClearCache(View view) {
        new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint).setMessage(R.string.confirm_clear_cache)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearCache();
            }
        }).show();
    }

    // ---------- 应用版本 ----------
    public void onClickLlAppVersion(View view) {
        startActivity(new Intent(this, AppVersionActivity.class));
    }

    // ---------- 注销登录 ----------
    public void onClickLlLogout(View view) {
        new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint).setMessage(R.string.confrim_logout)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logout();
            }
        }).show();
    }

    // ------ 隐私政策 ------
    public void onClickTvPrivacyPolicy(View view) {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    public void onClickLlAppPreferences(View view) {
        startActivity(new Intent(this, PreferenceSettingActivity.class));
    }

    // ---------- private method ----------
    private void clearCache() {
        // The loading dialog is shown and dismissed within this one call, around the three clear
        // calls, before the success toast.
        loadingDialog = LoadingDialogs.show(this, loadingDialog);

        // 清除应用内临时图片缓存
        AppManager.getInstance().getCacheManager().clearTempImageCache();
        // 清除联系人图片缓存
        AppManager.getInstance().getCacheManager().clearContactImageCache();
        // 清除语音文件缓存
        AppManager.getInstance().getCacheManager().clearVoiceCache();

        // 关闭loading框
        LoadingDialogs.dismiss(loadingDialog);

        Toast.makeText(this, getString(R.string.clear_cache_success), Toast.LENGTH_LONG).show();
    }

    private void logout() {
        final RequestTask requestTask = new RequestTask();
        // The callback is added before requestLogout receives the task, so it sees the task's
        // state changes. Getting shows the loading dialog. Success finishes every tracked
        // activity, releases CallManager and opens the login screen with a logout flag set to
        // true. Any other state only hides the dialog.
        requestTask.listeners.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(AppSetActivity.this, loadingDialog);
                } else if (requestTask.isSuccess()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    ActivityTracker.finishAllActivities();
                    CallManager.getInstance().release();
                    Intent intent = new Intent(AppSetActivity.this, UserLoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("logout", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    LoadingDialogs.dismiss(loadingDialog);
                }
            }
        });
        AppManager.getInstance().getUserModel().requestLogout(requestTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to an OK result with data for request code 0; a missing position extra reads
        // as 0.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 0) {
            int seletedPos = data.getIntExtra("INTENT_KEY_SELECTED_POSITION", 0);
            // Picking the stored position does nothing. For example, stored zh (1) and picked en
            // (2) stores en through setLanguage, finishes tracked activities, starts MainActivity
            // in a new cleared task and ends the process.
            if (seletedPos != selectLanguagePosition) {
                switch (seletedPos) {
                    case 0:
                        setLanguage("follow_system");
                        break;
                    case 1:
                        setLanguage("zh");
                        break;
                    case 2:
                        setLanguage("en");
                        break;
                }
                ActivityTracker.finishAllActivities();
                Intent intent1 = new Intent(this, MainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                // The process is ended after MainActivity is started, so the restart runs in a new
                // process.
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        }
    }

}
