/*
 * Runs the app settings screen. It shows the user's avatar and the current map type, and keeps
 * both current by subscribing to user changes and map-type changes. Both subscriptions are stored
 * under this activity's toString() key and dropped together in onDestroy. Click handlers open
 * other settings screens, or ask for confirmation before clearing caches, logging out or deleting
 * the account. Logout and deletion send a long-timeout request whose listener shows a loading
 * dialog while it runs and, once it is done, closes every activity. Picking a different language
 * on the selection screen restarts the app.
 */
package com.obdalor.cn.UI.Setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.JCCall.VideoCallPresenter;
import com.obdalor.cn.UI.Map.OffLineMapActivity;
import com.obdalor.cn.UI.Map.SetMapTypeActivity;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.PreferenceSettingActivity;
import com.obdalor.cn.UI.Shared.SelectActivity;
import com.obdalor.cn.UI.Shared.glide.GlideApp;
import com.obdalor.cn.UI.User.UserInfoActivity;
import com.obdalor.cn.UI.User.UserLoginActivity;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.WatchFaceUrls;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;

import rx.Subscription;
import rx.functions.Action1;

public class AppSetActivity extends BaseActivity {

    /**
     * This field is shared by clearCache, logout and deleteAccount. LoadingDialogHelper.show takes
     * the current instance and returns the one to keep, so the same field is later passed to
     * dismiss.
     */
    private LoadingDialog loadingDialog;

    private LinearLayout offlineMapLayout;// 离线地图布局
    private TextView languageText;// 地图类型文字
    /**
     * This is an index into languageOptions: 0 follow system, 1 Chinese, 2 English.
     * onActivityResult compares the returned position with it to decide whether to restart.
     */
    private int selectedLanguageIndex;// 选中语言位置
    private RoundImageView avatarView;//用户头像
    private ArrayList<String> languageOptions;// 语言选项

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_set);
        setTitleResId(R.string.title_app_setting);
        languageText = (TextView) findViewById(R.id.tv_map_language);
        //语言选择
        initLanguageView();
        avatarView = (RoundImageView) findViewById(R.id.riv_parents_avatar);
        //同步用户信息
        syncUserInfo();
        Subscription userSubscription = AppManager
                .getInstance()
                .getUserModel()
                .userChanges
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                       // The emitted integer is ignored. The avatar URL is read again from the
                       // user model.
                       syncUserInfo();
                    }
                });
        // Both subscriptions use the same toString() key, which is the key onDestroy passes to
        // unsubscribeAll. This keeps the callbacks from running after the activity is gone.
        SubscriptionManager.addSubscription(toString(), userSubscription);
        //更新地图类型
        Subscription mapSubscription = AppManager
                .getInstance()
                .getMapModel()
                .mapTypeSubject
                .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // The emitted value is ignored. updateLanguageText reads the map type again from
                // the map model.
                updateLanguageText();
            }
        });
        SubscriptionManager.addSubscription(toString(), mapSubscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is refreshed on every return to this screen, not only when the map-type
        // subject emits.
        updateLanguageText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(toString());
    }
    /**同步用户信息*/
    private void syncUserInfo() {
        int defaultImageUrl = 2131231042;
        int errorImageUrl = R.mipmap.ic_default_avatar;
        // If there is no head image URL, the first parent face URL is loaded instead. The
        // placeholder shows while loading and the error image shows if loading fails.
        if (avatarView != null) {
            String imageUrl = AppManager.getInstance().getUserModel().getUserInfo().getHeadImage();
            if (!TextUtils.isEmpty(imageUrl)) {
                GlideApp.with(this)
                        .load(imageUrl)
                        .placeholder(defaultImageUrl)
                        .error(errorImageUrl)
                        .into(avatarView);
            } else {
                GlideApp.with(this)
                        .load(WatchFaceUrls.parentFaceUrls[0])
                        .placeholder(defaultImageUrl)
                        .error(errorImageUrl)
                        .into(avatarView);
            }
        }
    }

    private void updateLanguageText() {
        // Map type 0 shows the domestic-map label and 1 the high-seas label. Any other value
        // leaves the text as it was.
        switch(AppManager.getInstance().getMapModel().getMapType()) {
            case 0:
                languageText.setText(R.string.svm_Domestic_Map);
                break;
            case 1:
                languageText.setText(R.string.highSeas_map);
        }
    }

    private void initLanguageView() {
        offlineMapLayout = (LinearLayout) this.findViewById(R.id.ll_offline_map);
        // The order of options must match the index mapping in the switch below and in
        // onActivityResult.
        this.languageOptions = new ArrayList();
        this.languageOptions.add(this.getString(R.string.shared_follow_system));
        this.languageOptions.add(this.getString(R.string.shared_lang_zh));
        this.languageOptions.add(this.getString(R.string.shared_lang_en));
        // The stored code defaults to "zh", giving index 1. A stored code not listed here leaves
        // the index at its int default of 0, which is follow system.
        String selectedLanguage = PrefsHelper.getString("language", "zh");
        switch (selectedLanguage) {
            case "zh":
                this.selectedLanguageIndex = 1;
                break;
            case "en":
                this.selectedLanguageIndex = 2;
                break;
            case "follow_system":
                this.selectedLanguageIndex = 0;
        }
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        // The offline-map row is hidden when the app is not in Chinese. Otherwise it is shown only
        // if the product model reports offline maps. With a null product model, the layout's own
        // visibility stays.
        if (!WatchApplication.getInstance().isChinese()) {
            offlineMapLayout.setVisibility(View.GONE);
        } else if (productModel != null) {
            if (productModel.isOfflineMap() != true) {
                offlineMapLayout.setVisibility(View.GONE);
            }else {
                offlineMapLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onClickLlOffLineMap(View view) {
        startActivity(new Intent(this, OffLineMapActivity.class));
    }

    public void onClickSetMapType(View view) {
        startActivity(new Intent(this, SetMapTypeActivity.class));
    }

    public void onClickLlChooseLanguage(View view) {
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.title_setting_language);
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", true);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", languageOptions);
        intent.putExtra("INTENT_KEY_SELECTED_POSITION", selectedLanguageIndex);
        // Request code 0 is the only code onActivityResult accepts. The selected position is
        // passed so the selection screen can mark the current language.
        startActivityForResult(intent, 0);
    }

    public void onClickLlAbout(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onClickLlMyAccount(View view) {
        startActivity(new Intent(this, UserInfoActivity.class));
    }

    public void onClickLlClearCache(View view) {
        new CustomDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(R.string.would_you_like_to_clear_cache)
                .setNegativeButton(R.string.shared_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.shared_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearCache();
                    }
                }).show();
    }

    public void onClickLlAppVersion(View view) {
        startActivity(new Intent(this, AppVersionActivity.class));
    }

    public void onClickLlLogout(View view) {
        new CustomDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(R.string.is_logout)
                .setNegativeButton(R.string.shared_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.shared_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logout();
                    }
                }).show();
    }

    public void onClickTvPrivacyPolicy(View view) {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    public void onClickLlAppPreferences(View view) {
        startActivity(new Intent(this, PreferenceSettingActivity.class));
    }

    public void onClickDeleteAccount(View view) {
        new CustomDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(R.string.is_delete_account)
                .setNegativeButton(R.string.shared_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.shared_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteAccount();
                    }
                }).show();
    }

    private void clearCache() {
        // The three cleanup calls run between showing and dismissing the dialog on the calling
        // thread, so the success toast appears only after they return.
        loadingDialog = LoadingDialogHelper.show(this, loadingDialog);
        AppManager.getInstance().getSharedDataModel().clearCacheFiles();
        AppManager.getInstance().getSharedDataModel().clearCacheRecords();
        AppManager.getInstance().getSharedDataModel().deleteOrphanWatchData();
        LoadingDialogHelper.dismiss(loadingDialog);
        Toast.makeText(this, getString(R.string.clear_success), Toast.LENGTH_LONG).show();
    }


    private void logout() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // The listener is added before the request is sent, so it sees every state change. The
        // Getting state shows the loading dialog, and any finished state dismisses it.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(AppSetActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Logout does not check the status code here. Any finished request closes
                    // every activity, ends the video-call session and opens login with the
                    // "logout" flag set to true.
                    ActivityStack.finishAll();
                    VideoCallPresenter.getInstance().logoutFromJuphoon();
                    Intent intent = new Intent(AppSetActivity.this, UserLoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("logout", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        AppManager.getInstance().getUserModel().requestLogout(request);
    }

    private void deleteAccount() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(AppSetActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Only status 10000 is handled as a successful deletion. Any other code shows
                    // an error dialog with that code and leaves this screen open.
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(AppSetActivity.this, R.string.sub_call_delete_account_fail, request.statusCode);
                    } else {
                        ActivityStack.finishAll();
                        VideoCallPresenter.getInstance().logoutFromJuphoon();
                        startActivity(new Intent(AppSetActivity.this, UserLoginActivity.class));
                        // This activity is finished after finishAll so that it does not stay in
                        // the back stack.
                        finish();
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().deleteAccount(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理语言选择结果
        if (resultCode == RESULT_OK) {
            // A result without data, or with a request code other than the language request 0, is
            // ignored.
            if (data == null) {
                return;
            }

            if (requestCode != 0) {
                return;
            }

            // A missing position defaults to 0, which is follow system. Picking the current index
            // does nothing. For example, with "zh" stored (index 1), picking 2 passes "en" to
            // applyLanguage and then restarts.
            int position = data.getIntExtra("INTENT_KEY_SELECTED_POSITION", 0);
            if(position != selectedLanguageIndex) {
                switch (position){
                    case 0:
                        applyLanguage("follow_system");
                        break;
                    case 1:
                        applyLanguage("zh");
                        break;
                    case 2:
                        applyLanguage("en");
                        break;
                }
                // A position outside 0 to 2 skips applyLanguage but still reaches this restart.
                // All activities are closed, MainActivity starts in a fresh cleared task, and the
                // process is killed so the app starts again from scratch.
                ActivityStack.finishAll();
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }
}
