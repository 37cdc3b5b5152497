/*
 * The app's home screen hosts four bottom tabs in a paged view with swiping turned off, plus a
 * header that shows the current watch's name, head image and battery level. Watch-list,
 * current-watch and watch-status streams from AppManager drive the header, the tab visibility, the
 * tab badges and the empty-content view. Those subscriptions are stored under this activity's
 * toString() key and released in onDestroy. EventBus delivers video-call events to onEvent on the
 * main thread. Camera and phone-call permission requests use codes 206 and 205, and
 * onRequestPermissionsResult acts on them.
 */
package com.obdalor.cn.UI.Home;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Chat.ChatActivity;
import com.obdalor.cn.UI.Chat.GroupListFragment;
import com.obdalor.cn.UI.CustomView.CustomViewPager;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.JCCall.VideoCallPresenter;
import com.obdalor.cn.UI.Msg.MsgNotificationActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.UI.WatchManager.AboutWatchActivity;
import com.obdalor.cn.UI.WatchManager.CaptureActivity;
import com.obdalor.cn.UI.voice.ReactManagerHolder;
import com.obdalor.cn.UI.webpage.BackPressHandler;
import com.obdalor.cn.UI.webpage.FragmentListener;
import com.obdalor.cn.productmanager.OnFinishListener;
import com.obdalor.cn.productmanager.ProductHelper;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.cydetra.juphoonvideolib.util.LogUtils;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.JCEvent;
import com.cydetra.juphoonvideolib.Push.HMSPushHelper;
import com.cydetra.juphoonvideolib.Push.PushContent;
import com.tencent.bugly.beta.Beta;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.functions.Action1;

public class MainActivity extends BaseActivity implements FragmentListener {
    /**
     * Battery drawables indexed directly by the watch's electricity value; any value at or above
     * the array length is clamped to the last entry (index 4).
     */
    protected static final int[] batteryIcons = new int[]{ R.drawable.bettery0, R.drawable.bettery25, R.drawable.bettery50, R.drawable.bettery75, R.drawable.bettery100};
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private RoundImageView headImage;
    private TextView nameText;
    private RelativeLayout currentDeviceLayout;
    private LinearLayout emptyLayout;
    private TitlePopMenu deviceDialog;
    private ImageView batteryImage;
    private LoadingDialog loadingDialog;
    private PushContent pushContent;
    /**
     * Number saved by requestCallPermission and dialed only after the CALL_PHONE grant arrives in
     * onRequestPermissionsResult.
     */
    private String pendingPhoneNum;
    /**
     * Set after the first watch-list emission, so the prompt to set the watch's phone number is
     * raised at most once per activity instance.
     */
    private boolean phoneAsked = false;
    /**
     * Runs on the main looper, so scheduleRefresh can be called from request callbacks and still
     * touch views safely; message 10 is the only one handled.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    ProductModel productModel = ProductUtils.getCurrentProductModel();
                    WatchInfo currentWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                    // The empty-content layout replaces the pager only when a watch is selected
                    // but no product model is known; every other combination, including no watch
                    // at all, shows the pager.
                    if (productModel == null && currentWatch != null) {
                        viewPager.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }else{
                        emptyLayout.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);
                    }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Filled by onFragmentAttached/onFragmentDetached; the copy-on-write list lets onBackPressed
     * iterate a snapshot even if a fragment attaches or detaches meanwhile.
     */
    private List<Fragment> fragments = new CopyOnWriteArrayList<>();

    /**
     * Handles the launch intent before inflating the layout, so an incoming-call launch or a
     * notification redirect starts its target and pushContent is stored before any call event can
     * arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleLaunchIntent();
        setContentView(R.layout.activity_main);
        // Registration comes before the video-call login below, so events posted from then on
        // reach onEvent.
        EventBus.getDefault().register(this);

        // 执行react请求初始化
        ReactManagerHolder.init(this);

        initViews();

        //主动检查更新
        Beta.checkUpgrade(false, false);
        //登录juphoon服务器
        VideoCallPresenter.getInstance().loginToJuphoon();

        // Logs the Wi-Fi MAC address for debugging; any failure while reading it is printed and
        // ignored so that creation goes on.
        try {
            WifiManager wifiMan = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            String macAddr = wifiInf.getMacAddress();
            Log.d(logTag, "onCreate: macAddress = " + macAddr);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the header on every return to the foreground and starts the shared poller, which
     * onStop stops again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateDeviceInfo();
        ReqPoller.getInstance().start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReqPoller.getInstance().stop();
    }

    /**
     * Drops all subscriptions registered under this instance's toString() key so the streams stop
     * calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribeAll(toString());
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Used when the activity is brought back with a new intent; the flag jumps straight to the
     * fourth tab and is removed so it is not acted on again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("INTENT_KEY_IS_MORE_SETTING", false)) {
            viewPager.setCurrentItem(3);
            intent.removeExtra("INTENT_KEY_IS_MORE_SETTING");
        }
    }

    /**
     * Returns true once it has started another screen (an incoming call, the notification list or
     * a group chat) and false otherwise. An incoming-call launch returns at once, before the push
     * content is read.
     */
    private boolean handleLaunchIntent() {
        if(getIntent() != null && getIntent().hasExtra("HAS_CALL_INCOMING")){
            if(getIntent().getBooleanExtra("HAS_CALL_INCOMING", false)){
                VideoCallPresenter.getInstance().handleIncomingCall(this, null);
                return true;
            }
        }

        // Kept for onEvent, which passes it along when a CALL_ADD event arrives.
        if(getIntent() != null && getIntent().hasExtra("key_push_content")){
            pushContent = getIntent().getParcelableExtra("key_push_content");
        }

        // A message notification needs a group id; without one no chat is opened and false is
        // returned.
        String type = getIntent().getStringExtra("INTENT_KEY_NOTIFICATION_TYPE");
        if (type == null) {
            return false;
        }

        switch (type) {
            case "INTENT_VALUE_NOTIFICATION_NOTIFY":
                Intent notify_intent = new Intent(this, MsgNotificationActivity.class);
                startActivity(notify_intent);
                break;
            case "INTENT_VALUE_NOTIFICATION_MSG":
                String groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
                if (groupId == null) {
                    return false;
                }

                Intent group_intent = new Intent(this, ChatActivity.class);
                group_intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
                startActivity(group_intent);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Binds views, wires the header click, subscribes to the three model streams and then builds
     * the tabs. setupTabs must run before updateTabVisibility, which reads the pager's adapter.
     */
    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout_native);
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        headImage = (RoundImageView) findViewById(R.id.img_head);
        nameText = (TextView) findViewById(R.id.tv_name);
        currentDeviceLayout = (RelativeLayout) findViewById(R.id.rl_current_device);
        batteryImage = (ImageView) findViewById(R.id.img_battery);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_layout_empty_content);

        // With no watch bound the head image opens the scanner, asking for camera permission on
        // API 23 and later; with a watch bound it opens the watch details.
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23+ the scanner opens directly only when camera permission is already
                // granted; otherwise a rationale dialog or the system request runs first, and code
                // 206 opens the scanner after a grant.
                if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo() == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // 检测是否有相机权限
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                            startActivity(intent);
                        } else {    //申请相机权限
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA)) {

                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                CustomDialog.Builder callBuilder = new CustomDialog.Builder(MainActivity.this);
                                callBuilder.setTitle(R.string.notice)
                                        .setMessage(R.string.request_camera)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestCameraPermission();
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                // No explanation needed, we can request the permission.
                                requestCameraPermission();
                            }
                        }
                    } else {
                        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                        startActivity(intent);
                    }


                } else {
                    Intent intent = new Intent(MainActivity.this, AboutWatchActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Each watch-list change re-evaluates tab visibility, the header and the second tab's
        // icon, because the list may have become empty or the current product may differ.
        Subscription subscription = AppManager.getInstance().getWatchManagerModel().getWatchListSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                updateTabVisibility();
                updateDeviceInfo();
                updateCallTabIcon();


                // phoneAsked is set even when no watch is selected yet, so the first emission
                // consumes the single chance to prompt.
                if (!phoneAsked) {  // 只提醒一次
                    WatchInfo info = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                    if (info != null) {
                        if (TextUtils.isEmpty(info.getWatchPhoneNum())) {
                            promptSetPhoneNum(info.getId());
                        }
                    }
                    phoneAsked = true;
                }
            }
        });
        // Every subscription is filed under the same key so onDestroy can release them together.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        // Switching watches reloads that watch's config and re-runs the empty-content check for
        // the new product model.
        Subscription subscription2 = AppManager.getInstance().getWatchManagerModel().getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                updateDeviceInfo();
                fetchConfig();
                updateCallTabIcon();
                scheduleRefresh();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), subscription2);

        // Status updates only touch the battery icon; the header name and image stay as
        // updateDeviceInfo left them.
        Subscription subscription3 = AppManager.getInstance().getWatchConfigModel().getStatusSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                updateBattery();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), subscription3);

        // Created once and reused; onClickRlCurrentDevice shows it only when it is not already
        // added.
        deviceDialog = TitlePopMenu.newInstance();

        // Records whether the device locale's language code is exactly "zh" on the application
        // object.
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.equals("zh")) {
            WatchApplication.getInstance().setChinese(true);
        } else {
            WatchApplication.getInstance().setChinese(false);
        }

        // Order matters: tabs and adapter exist before updateTabVisibility reads
        // getAdapter().getCount().
        setupTabs();
        updateDeviceInfo();
        updateTabVisibility();
        fetchConfig();
        scheduleRefresh();
    }


    /**
     * Layout click handler that shows a loading dialog, reloads the product list and, once it
     * finishes, re-checks whether the empty-content layout should show.
     */
    public void onClickBtnGetConfig(View v){
        loadingDialog = LoadingDialogHelper.show(this, loadingDialog);
        ProductHelper.getInstance().fetchProductList(new OnFinishListener() {
            @Override
            public void onFinish() {
                LoadingDialogHelper.dismiss(loadingDialog);
                scheduleRefresh();
            }
        });
    }

    /**
     * Posts message 10 instead of updating views inline, so callers on any thread end up on the
     * main looper.
     */
    private void scheduleRefresh(){
        refreshHandler.sendEmptyMessage(10);
    }

    /**
     * Builds one custom tab view per adapter page, in adapter order, so tab position i always maps
     * to page i.
     */
    private void setupTabs() {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Selecting a tab moves the pager without animation and recolors the title; entering the
        // third tab (index 2) reloads the group list, which then chains to contacts.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), false);
                setTabTextSelected(tab, true);

                if (tab.getPosition() == 2) {
                    fetchGroupList();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextSelected(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Tabs are added before the pager is attached, so each tab already has its custom view
        // when TabLayoutOnPageChangeListener syncs the selection.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabPagerAdapter.TabItem item = pagerAdapter.getTabItem(i);
            View tabView = createTabView(item.getTitle(), item.getIcon());
            TabLayout.Tab tab = tabLayout.newTab().setCustomView(tabView);
            tabLayout.addTab(tab);
        }
        // Paging happens only by tapping tabs; the offscreen limit equal to the page count keeps
        // all four fragments alive between switches.
        viewPager.setScrollEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

    }

    /**
     * Inflates the bottom-tab layout with a null parent; the returned view supplies the tv_text,
     * img_icon and iv_dot_count views that the badge and icon methods look up later.
     */
    private View createTabView(String titleText, int iconResId) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_bottom_tab, null);

        TextView title = (TextView) view.findViewById(R.id.tv_text);
        title.setText(titleText);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        icon.setImageResource(iconResId);
        return view;
    }

    /**
     * Layout click handler that opens the device-switch menu anchored to the current-device row.
     */
    public void onClickRlCurrentDevice(View v) {
        // Flushing pending transactions first makes isAdded() and the tag lookup reflect committed
        // state, so two quick taps cannot show the menu twice.
        getSupportFragmentManager().executePendingTransactions();
        if (deviceDialog != null && !deviceDialog.isAdded() && getSupportFragmentManager().findFragmentByTag(logTag) == null) {
            deviceDialog.show(getSupportFragmentManager(), logTag, currentDeviceLayout);
        }
    }

    /**
     * 更新设备信息
     */
    private void updateDeviceInfo() {
        // Fills the header from the current WatchInfo, or with an add-watch prompt, grey head and
        // transparent battery when none is selected.
        WatchInfo info = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if (info != null) {
            // The watch name is followed by a bracket string taken from resources.
            String name = info.getName() + getString(R.string.watch_left_bracket);
            nameText.setText(name);
            if (!TextUtils.isEmpty(info.getHeadImageUrl())) {
                GlideImageLoader
                        .with(this)
                        .load(info.getHeadImageUrl())
                        .placeholder(R.drawable.img_head_grey_off)
                        .error(R.drawable.default_head)
                        .into(headImage);
            } else {
                GlideImageLoader.with(this).load(Integer.valueOf(R.drawable.default_head)).into(headImage);
            }

            // Example: electricity 3 shows bettery75; electricity 9 is clamped to 4 and shows
            // bettery100.
            int bettery = info.getElectricity();
            if (bettery >= batteryIcons.length) {
                bettery = batteryIcons.length - 1;
            }
            batteryImage.setImageResource(batteryIcons[bettery]);
        } else {
            nameText.setText(R.string.add_watch);
            headImage.setImageResource(R.drawable.img_head_grey);
            batteryImage.setImageResource(R.color.transparent);
        }
    }


    /**
     * 改变tab页状态
     */
    private void updateTabVisibility() {
        // Hides the tab bar when the watch list is null or empty and shows it otherwise.
        if (AppManager.getInstance().getWatchManagerModel().getWatchList() == null ||
                AppManager.getInstance().getWatchManagerModel().getWatchList().size() == 0) {
            // getCount() is one past the last index; ViewPager clamps it, so with four pages this
            // selects index 3.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount());
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新电量图标
     */
    private void updateBattery() {
        // Battery from the latest status report; when no status is loaded yet the icon keeps
        // whatever updateDeviceInfo set. The clamp matches updateDeviceInfo.
        WatchStatusInfo info = AppManager.getInstance().getWatchConfigModel().getWatchStatus();
        if (info != null) {
            int bettery = info.getElectricity();
            if (bettery >= batteryIcons.length) {
                bettery = batteryIcons.length - 1;
            }
            batteryImage.setImageResource(batteryIcons[bettery]);
        }
    }

    /**
     * Visible BackPressHandler fragments are asked first; the first one whose handleBackPress
     * returns false ends the back press here, otherwise the quit confirmation is shown.
     */
    @Override
    public void onBackPressed() {
        for (Fragment fragment : fragments) {
            if ((fragment instanceof BackPressHandler) && fragment.isHidden() == false) {
                if (!((BackPressHandler) fragment).handleBackPress()) {
                    return;
                }
            }
        }
        // Confirming finishes this activity; cancelling just closes the dialog.
        CustomDialog.Builder callBuilder = new CustomDialog.Builder(this);
        callBuilder.setTitle(R.string.notice)
                .setMessage(getString(R.string.quit_app) + getString(R.string.app_name) + "?")
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * 获取设备配置信息
     */
    private void fetchConfig() {
        // Nothing to load until a watch is selected; results arrive through the watch-config
        // model's status stream, not through this request's listener.
        if (TextUtils.isEmpty(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
            return;
        }

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
    }

    /**
     * Callbacks from the hosted fragments keep the list that onBackPressed walks.
     */
    @Override
    public void onFragmentAttached(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public void onFragmentDetached(Fragment fragment) {
        fragments.remove(fragment);
    }

    /**
     * Four pages in a fixed order; the fragment list and tabItems must stay the same length and
     * order, since setupTabs pairs them by index.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        private List<TabItem> tabItems;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            List<Fragment> tmpFragments = new ArrayList<>();
            tmpFragments.add(new HomeFragment());
            tmpFragments.add(new HomeFragment4());
            tmpFragments.add(new GroupListFragment());
            tmpFragments.add(new HomeFragment3());
            fragments = tmpFragments;


            // Picks the second tab's icon and title from the product model current at construction
            // time; updateCallTabIcon rewrites that tab later when the product changes.
            ProductModel productModel = ProductUtils.getCurrentProductModel();
            List<TabItem> tmpItems = new ArrayList<>();
            tmpItems.add(new TabItem(R.drawable.tab_contact, getString(R.string.tab_measure)));

            if (productModel != null && productModel.isTuringH5()) {
                tmpItems.add(new TabItem(R.drawable.tab_video_turing, getString(R.string.tab_video)));
            } else {
                tmpItems.add(new TabItem(R.drawable.tab_video_normal, getString(R.string.tab_if_call)));
            }

            tmpItems.add(new TabItem(R.drawable.tab_group, getString(R.string.tab_group)));
            tmpItems.add(new TabItem(R.drawable.tab_call_me, getString(R.string.tab_advance)));
            tabItems = tmpItems;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public TabItem getTabItem(int postion) {
            return tabItems.get(postion);
        }

        /**
         * Pairs a drawable resource id with a display title for one bottom tab.
         */
        class TabItem {
            private Integer icon;
            private String title;

            public TabItem(Integer icon, String title) {
                this.icon = icon;
                this.title = title;
            }

            public Integer getIcon() {
                return icon;
            }

            public String getTitle() {
                return title;
            }
        }
    }


    /**
     * Expects the custom view built by createTabView; a tab without one would have no tv_text to
     * recolor.
     */
    private void setTabTextSelected(TabLayout.Tab tab, boolean isSelected) {

        TextView tvTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_text);
        if (isSelected) {
            tvTitle.setTextColor(getResources().getColor(R.color.home_main_color));
        } else {
            tvTitle.setTextColor(getResources().getColor(R.color.text_color_hint_9E9E9E));
        }
    }

    /**
     * Badge on the first tab: unread picture counts for kinds 1 and 2 of the current watch are
     * summed, e.g. 0 + 2 = 2 shows the dot and 0 + 0 hides it. All badge methods act only when all
     * four tabs exist.
     */
    public void syncUserInfo() {
        if (tabLayout.getTabCount() == 4) {
            // tab 的总的的角标数.
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            int state = AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(watchId, 1);
            state += AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(watchId, 2);
            ImageView img = (ImageView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.iv_dot_count);
            img.setVisibility(state > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Badge on the third tab, shown when the unread counts over all chat groups add up to more
     * than zero.
     */
    public void updateGroupBadge() {
        if (tabLayout.getTabCount() == 4) {
            int unreadGroupCount = 0;
            List<GroupInfo> groups = AppManager.getInstance().getChatModel().getGroups();
            for (GroupInfo group : groups) {
                unreadGroupCount += AppManager.getInstance().getSharedDataModel().getUnreadCount(group.getId());
            }
            ImageView img = (ImageView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.iv_dot_count);
            img.setVisibility(unreadGroupCount > 0 ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Badge on the fourth tab, driven by a count supplied by the caller.
     */
    public void updatePhoneBadge(int count) {
        if (tabLayout.getTabCount() == 4) {
            ImageView img = (ImageView) tabLayout.getTabAt(3).getCustomView().findViewById(R.id.iv_dot_count);
            img.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * 通过产品型号来更新第二个tab的图标和文字
     */
    public void updateCallTabIcon() {
        // Keeps the second tab in step with the current product: one product type gets the video
        // icon and title, every other case, including no product model, gets the normal call ones.
        if (tabLayout.getTabCount() == 4) {
            // 需要根据产品型号来区分.
            ProductModel productModel = ProductUtils.getCurrentProductModel();
            if (productModel != null && productModel.isTuringH5()) {
                View view = tabLayout.getTabAt(1).getCustomView();
                ImageView imageView = (ImageView) view.findViewById(R.id.img_icon);
                TextView textView = (TextView) view.findViewById(R.id.tv_text);
                imageView.setImageResource(R.drawable.tab_video_turing);
                textView.setText(R.string.tab_video);
            } else {
                View view = tabLayout.getTabAt(1).getCustomView();
                ImageView imageView = (ImageView) view.findViewById(R.id.img_icon);
                TextView textView = (TextView) view.findViewById(R.id.tv_text);
                imageView.setImageResource(R.drawable.tab_video_normal);
                textView.setText(R.string.tab_if_call);
            }
        }
    }


    /**
     * Asks whether to set the watch's phone number; only "yes" calls reloadWatchPhone for the
     * given watch id.
     */
    public void promptSetPhoneNum(final String watchId) {
        CustomDialog.Builder callBuilder = new CustomDialog.Builder(MainActivity.this);
        callBuilder.setTitle(R.string.notice)
                .setMessage(getString(R.string.tip_set_watch_phone_num))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.getInstance().getWatchManagerModel().reloadWatchPhone(watchId);
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Stores the number first because the system reports the grant asynchronously in
     * onRequestPermissionsResult under code 205.
     */
    public void requestCallPermission(String phoneNum) {
        pendingPhoneNum = phoneNum;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 205);
    }

    /**
     * The result arrives under code 206, which opens the scanner when granted.
     */
    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 206);
    }

    /**
     * An empty result array means the request was cancelled, so nothing happens; each request asks
     * for one permission, so only grantResults[0] is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 205: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!TextUtils.isEmpty(pendingPhoneNum)) {
                        // The stored number becomes a tel: URI dialed directly with ACTION_CALL.
                        Uri uri = Uri.parse("tel:" + pendingPhoneNum);
                        Intent intent = new Intent(Intent.ACTION_CALL, uri);

                        // ACTION_CALL needs CALL_PHONE at launch time, so the grant is checked
                        // again just before starting it.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intent);
                        }
                    }
                } else {
                    // On denial an explanatory dialog is shown; both of its buttons only log.
                    PermissionHelper.showPermissionDialog(this,
                            getString(R.string.phone_call_permission_request),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            });
                }
                break;
            }
            case 206: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                    startActivity(intent);
                } else {
                    PermissionHelper.showPermissionDialog(this,
                            getString(R.string.camera_permission_request),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            });
                }
                break;
            }
        }
    }


    /**
     * 请求群组列表
     */
    public void fetchGroupList() {

        // Runs when the group tab is selected; a completion with status code 10000 goes on to
        // fetch contacts.
        final LongTimeoutRequest request = new LongTimeoutRequest();

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // 有任务进行, 本次不触发.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                // Callbacks that fire while the request is still in the Getting state are ignored;
                // only a finished request is acted on.
                if (request.isFinished()) {
                    if (request.statusCode == 10000) {
                        fetchContacts();
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestGroups(request);
    }

    /**
     * 请求通讯录
     */
    public void fetchContacts() {
        // Requests the contacts list; the model holds the result, and the completion listener here
        // only reads the status code.
        final LongTimeoutRequest request = new LongTimeoutRequest();

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // 有任务进行, 本次不触发.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isFinished()) {
                    int code = request.statusCode;
                }
            }
        });
        AppManager.getInstance().getContactsModel().fetchContacts(request);
    }

    /**
     * 处理视频通话事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(JCEvent event) {
        // CALL_ADD hands the incoming call to the presenter together with any push content from
        // the launch intent. LOGIN connects the push helper only on one device maker. CALL_REMOVE
        // clears notification id 10012.
        if (event.getEventType() == JCEvent.EventType.CALL_ADD) {
            LogUtils.debug(logTag, "onEvent: CALL_ADD");
            VideoCallPresenter.getInstance().handleIncomingCall(this, pushContent);

        } else if (event.getEventType() == JCEvent.EventType.LOGIN) {
            LogUtils.debug(logTag, "onEvent: LOGIN");
            //华为手机
            if (android.os.Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                HMSPushHelper.connect(this);
            }
        } else if (event.getEventType() == JCEvent.EventType.CALL_REMOVE) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(10012);
        }
    }


}
