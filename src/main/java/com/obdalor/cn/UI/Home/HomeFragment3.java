/*
 * Shows the home screen as a list of menu entries that open watch and app screens, or run watch
 * commands. onCreate builds every MenuItem once and hands one shared list to HomeAdapter.
 * rebuildItems clears and refills that list depending on whether a watch is selected, and on what
 * its product model and the extra model allow. The view subscribes to watch and message changes so
 * the list and the message badge follow them. These subscriptions end in onDestroyView. Two
 * entries send requests from here: unbinding the watch, which reports through a request callback,
 * and a password-reset command posted over OkHttp on a background thread.
 */
package com.obdalor.cn.UI.Home;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.Msg.MsgNotificationActivity;
import com.obsalin.watch2.Iflytek.UI.Schedule.ScheduleActivity;
import com.obdalor.cn.UI.Setting.AppSetActivity;
import com.obdalor.cn.UI.Setting.FeedBackActivity;
import com.obdalor.cn.UI.Setting.HelpActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Stat.StatActivity;
import com.obdalor.cn.UI.Temperature.TemperatureActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.ClassTimeActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.SetVolumeActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.SetWifiActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.TimingSwitchActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.WatchAlertModeActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.WatchQuickSwitchActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.WatchSyncActivity;
import com.obdalor.cn.UI.WatchManager.AboutWatchActivity;
import com.obdalor.cn.UI.WatchManager.CallChargeManagerActivity;
import com.obdalor.cn.UI.WatchManager.CaptureActivity;
import com.obdalor.cn.UI.voice.RNPageActivity;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.functions.Action1;

/**
 * 首页Fragment 列表
 */
public class HomeFragment3 extends BaseFragment {
    /**
     * This one instance is added at several positions by rebuildItems. That works because spacer
     * rows bind no data.
     */
    private MenuItem spacerItem;
    private MenuItem appSettingItem;
    private MenuItem scanItem;
    private MenuItem rnPageItem;
    private MenuItem aboutWatchItem;
    private MenuItem quickSwitchItem; //快速切换手表
    private MenuItem wifiItem;
    /**
     * The only entry whose checked state, and so its badge, changes while the screen is shown.
     * markMsgItemRead and refreshMsgBadge find its row with indexOf.
     */
    private MenuItem msgItem; //消息通知
    private MenuItem statItem; //使用统计
    private MenuItem classTimeItem; //上下课时间设置
    private MenuItem watchSyncItem;
    private MenuItem alertModeItem; //提醒方式
    private MenuItem volumeItem; //音量设置
    private MenuItem timingSwitchItem; //定时开关机
    private MenuItem unbindItem; //解除绑定
    private MenuItem helpItem; //使用帮助
    private MenuItem feedbackItem; //反馈意见
    private MenuItem resetAlipayItem; //重置支付宝密码
    private MenuItem callChargeItem; //资费查询
    private MenuItem scheduleItem; //日程
    private MenuItem temperatureItem; //温度

    /**
     * The same list instance the adapter reads, so every change here must be followed by an
     * adapter notify call.
     */
    private List<MenuItem> items = new ArrayList<>();
    /**
     * Created in initItems during onCreate and kept when the view is recreated, so onCreateView
     * attaches the same adapter to each new RecyclerView.
     */
    private HomeAdapter adapter;
    /**
     * Kept between calls of the unbind callback, so the dialog shown while the request runs can be
     * dismissed once it finishes.
     */
    private LoadingDialog loadingDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so the adapter exists when the list is attached. getString
        // works here because the fragment is already attached in onCreate.
        initItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home3, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, false));


        // All three subscriptions are stored under this fragment's toString() key, the same key
        // onDestroyView passes to unsubscribeAll, so they last only as long as the view. A change
        // of the current watch or of the watch list rebuilds the whole menu.
        SubscriptionManager.addSubscription(toString(), AppManager.getInstance().getWatchManagerModel().getCurrentWatchSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                rebuildItems();
            }
        }));

        SubscriptionManager.addSubscription(toString(), AppManager.getInstance().getWatchManagerModel().getWatchListSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                rebuildItems();
            }
        }));

        // A message change only turns on the message badge; it doesn't rebuild the list.
        SubscriptionManager.addSubscription(toString(), AppManager.getInstance().getSharedDataModel().msgChangeSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                markMsgItemRead();
            }
        }));


        // Fills the list for the current watch right away, replacing the starter list from
        // initItems.
        rebuildItems();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same toString() key as the subscriptions made in onCreateView; a different key
        // would leave them running after the view is gone.
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up watch or product changes made while another screen was in
        // front. The badge is refreshed after the rebuild, because it only acts when msgItem is in
        // the new list.
        rebuildItems();
        refreshMsgBadge();
    }

    /**
     * Turns the message badge on without looking at counts and sets the activity's phone badge to
     * 1. When no watch is selected, msgItem is not in the list, so nothing happens.
     */
    private void markMsgItemRead() {
        if (items.contains(msgItem)) {
            msgItem.setChecked(true);
            adapter.notifyItemChanged(items.indexOf(msgItem));
            ((MainActivity) getActivity()).updatePhoneBadge(1);
        }
    }

    /**
     * Decides the message badge in two steps: unread messages first, and only if there are none,
     * pending bind requests newer than the last read time. The activity's phone badge follows the
     * result.
     */
    private void refreshMsgBadge() {
        if (items.contains(msgItem)) {
            boolean isChecked = false;
            int msgCount = AppManager.getInstance().getSharedDataModel().getUnreadMsgCount();
            if (msgCount > 0) {
                isChecked = true;
            } else {
                List<BindRequestInfo> list = AppManager.getInstance().getMsgModel().getBindRequests();

                if (list != null && list.size() > 0) {
                    for (BindRequestInfo info : list) {
                        // Only bind requests with state 0 count, and the first one whose time is
                        // later than the stored last-read time ends the search.
                        if (info.getBindState() == 0) {
                            // The last-read time defaults to 0 when it was never stored.
                            long lastReadTime = PrefsHelper.getLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0);
                            // The request's time string is parsed with BindRequestInfo.TIME_SDF
                            // before being compared with the stored value.
                            if (DateUtils.toUnixTime(info.getTime(), BindRequestInfo.TIME_SDF) > lastReadTime) {
                                isChecked = true;
                                break;
                            }
                        }
                    }
                }
            }

            msgItem.setChecked(isChecked);
            // The row is found by indexOf, which works because msgItem appears at most once in the
            // list.
            adapter.notifyItemChanged(items.indexOf(msgItem));
            // The phone badge shows the unread count when there is one, and otherwise 1 for new
            // bind requests alone. For example, 3 unread gives 3; 0 unread with a newer pending
            // request gives 1; neither gives 0.
            if (isChecked) {
                ((MainActivity) getActivity()).updatePhoneBadge(msgCount > 0 ? msgCount : 1);
            } else {
                ((MainActivity) getActivity()).updatePhoneBadge(0);
            }
        }
    }

    /**
     * Creates every menu item and its click action once. rebuildItems later only picks among these
     * instances, so titles, icons and listeners are set only here.
     */
    private void initItems() {
        spacerItem = new MenuItem();
        // Display mode 4 picks the spacer row in HomeAdapter; no other item here calls
        // setDisplayMode.
        spacerItem.setDisplayMode(4);

        scanItem = new MenuItem();
        scanItem.setIconResId(R.mipmap.about_icon);
        scanItem.setTitle(getString(R.string.fragment_setting_scan_qr_title));
        scanItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera permission check and the scanner launch happen in scanQrCode.
                scanQrCode();
            }
        });

        rnPageItem = new MenuItem();
        rnPageItem.setIconResId(R.mipmap.about_icon);
        rnPageItem.setTitle(getString(R.string.android_rn_name));
        rnPageItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RNPageActivity.class);
                getActivity().startActivity(intent);
            }
        });

        aboutWatchItem = new MenuItem();
        aboutWatchItem.setIconResId(R.mipmap.setting_about);
        aboutWatchItem.setTitle(getString(R.string.fragment_setting_about_watch));
        aboutWatchItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no current watch, the tap is ignored.
                if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo() == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), AboutWatchActivity.class);
                startActivity(intent);
            }
        });

        quickSwitchItem = new MenuItem();
        quickSwitchItem.setIconResId(R.mipmap.setting_watch_switch);
        quickSwitchItem.setTitle(getString(R.string.fragment_setting_quick_switch));
        quickSwitchItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WatchQuickSwitchActivity.class);
                startActivity(intent);
            }
        });

        wifiItem = new MenuItem();
        wifiItem.setIconResId(R.mipmap.setting_wifi);
        wifiItem.setTitle(getString(R.string.fragment_setting_set_wifi));
        wifiItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetWifiActivity.class);
                startActivity(intent);
            }
        });

        msgItem = new MenuItem();
        msgItem.setIconResId(R.mipmap.setting_msg_notification);
        msgItem.setTitle(getString(R.string.fragment_notification_msg_center_title));
        msgItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MsgNotificationActivity.class);
                startActivity(intent);
            }
        });

        statItem = new MenuItem();
        statItem.setIconResId(R.mipmap.setting_stat);
        statItem.setTitle(getString(R.string.fragment_setting_stat));
        statItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StatActivity.class);
                startActivity(intent);
            }
        });

        classTimeItem = new MenuItem();
        classTimeItem.setIconResId(2131231421);
        classTimeItem.setTitle(getString(R.string.fragment_setting_class_time));
        classTimeItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ClassTimeActivity.class);
                startActivity(intent);
            }
        });

        // 温度测量
        temperatureItem = new MenuItem();
        temperatureItem.setIconResId(2131231421);
        temperatureItem.setTitle("温度");
        temperatureItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TemperatureActivity.class);
                startActivity(intent);
            }
        });

        watchSyncItem = new MenuItem();
        watchSyncItem.setIconResId(R.mipmap.setting_sync);
        watchSyncItem.setTitle(getString(R.string.fragment_setting_watch_sync));
        watchSyncItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WatchSyncActivity.class);
                startActivity(intent);
            }
        });

        alertModeItem = new MenuItem();
        alertModeItem.setIconResId(R.mipmap.setting_alert_mode);
        alertModeItem.setTitle(getString(R.string.fragment_setting_alert_mode));
        alertModeItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WatchAlertModeActivity.class);
                startActivity(intent);
            }
        });

        volumeItem = new MenuItem();
        volumeItem.setIconResId(R.mipmap.setting_volume);
        volumeItem.setTitle(getString(R.string.fragment_setting_set_volume));
        volumeItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetVolumeActivity.class);
                startActivity(intent);
            }
        });

        timingSwitchItem = new MenuItem();
        timingSwitchItem.setIconResId(R.mipmap.setting_auto_power);
        timingSwitchItem.setTitle(getString(R.string.fragment_setting_timing_switch));
        timingSwitchItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TimingSwitchActivity.class);
                startActivity(intent);
            }
        });

        unbindItem = new MenuItem();
        unbindItem.setIconResId(R.mipmap.setting_unbind);
        unbindItem.setTitle(getString(R.string.fragment_setting_unbind));
        unbindItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinding starts only from the positive button, and the dialog is dismissed
                // before the request is sent; the negative button just closes it.
                new CustomDialog.Builder(getActivity()).setTitle(R.string.OURLOCALIZED_DIALOG_MESSAGE_TITLE).setMessage(R.string.REMOVE_WATCH_ALERT).setNegativeButton(R.string.OURLOCALIZED_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.OURLOCALIZED_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unbindWatch();
                    }
                }).show();
            }
        });

        appSettingItem = new MenuItem();
        appSettingItem.setIconResId(R.mipmap.setting_app_set);
        appSettingItem.setTitle(getString(R.string.fragment_setting_app_set_title));
        appSettingItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AppSetActivity.class);
                startActivity(intent);
            }
        });

        helpItem = new MenuItem();
        helpItem.setIconResId(R.mipmap.setting_help);
        helpItem.setTitle(getString(R.string.fragment_setting_help_title));
        helpItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        feedbackItem = new MenuItem();
        feedbackItem.setIconResId(R.mipmap.setting_advice_feedback);
        feedbackItem.setTitle(getString(R.string.fragment_setting_advice_feed_title));
        feedbackItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                startActivity(intent);
            }
        });

        resetAlipayItem = new MenuItem();
        resetAlipayItem.setIconResId(R.mipmap.setting_reset_alipay);
        resetAlipayItem.setTitle(getString(R.string.fragment_setting_reset_alipay_title));
        resetAlipayItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset command is sent only after the positive button, and the dialog is
                // dismissed first.
                new CustomDialog.Builder(getActivity()).setTitle(R.string.OURLOCALIZED_DIALOG_MESSAGE_TITLE).setMessage(R.string.RESET_ALIPAY_ALERT).setNegativeButton(R.string.OURLOCALIZED_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.OURLOCALIZED_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        resetAlipayPassword();
                    }
                }).show();
            }
        });

        callChargeItem = new MenuItem();
        callChargeItem.setIconResId(R.mipmap.setting_call_charge);
        callChargeItem.setTitle(getString(R.string.fragment_setting_call_charge));
        callChargeItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The imsi falls back to an empty string when no watch is selected, so the extra
                // is set even then.
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();

                String imsi = "";
                if (watchInfo != null) {
                    imsi = watchInfo.getImsi();
                }
                Intent intent = new Intent(getActivity(), CallChargeManagerActivity.class);
                intent.putExtra("imsi", imsi);
                startActivity(intent);
            }
        });

        scheduleItem = new MenuItem();
        scheduleItem.setIconResId(R.mipmap.setting_schedule);
        scheduleItem.setTitle(getString(R.string.fragment_setting_schedule));
        scheduleItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                startActivity(intent);
            }
        });

        // The starter list shown until rebuildItems runs: app settings, scan, and the RN page only
        // when WatchApplication reports isChinese.
        items.clear();
        items.add(appSettingItem);
        items.add(scanItem);

        if (WatchApplication.getInstance().isChinese()) {
            items.add(rnPageItem);
        }

        // The adapter gets this same list object, and rebuildItems later clears and refills it in
        // place.
        adapter = new HomeAdapter(getActivity(), items);
    }

    /**
     * Rebuilds the menu from scratch for the current watch, in a fixed order. With no watch it is
     * spacer, app settings, spacer, scan and, for Chinese, the RN page. With a watch and a null
     * product model, the stat, class time, schedule, Alipay and call-charge entries are left out.
     * Wifi, alert mode, volume and timing switch then depend on the extra model alone.
     */
    private void rebuildItems() {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();

        items.clear();
        if (watchInfo == null) {
            items.add(spacerItem);
            items.add(appSettingItem);
            items.add(spacerItem);
            items.add(scanItem);
            if (WatchApplication.getInstance().isChinese()) {
                items.add(rnPageItem);
            }
        } else {
            items.add(spacerItem);
            items.add(aboutWatchItem);
            items.add(spacerItem);
            // productModel may be null. Wifi, alert mode, volume and timing switch then fall back
            // to the extra model's flags, while the other product checks leave their entries out.
            ProductModel productModel = ProductUtils.getCurrentProductModel();
            // Usage statistics need both the extra model's support and the product flag.
            if (AppManager.getInstance().getExtraModel().isStatSupported(getActivity()) && productModel != null && productModel.isUsageStatistics()) {
                items.add(statItem);
            }

            items.add(quickSwitchItem);
            if (productModel != null) {
                if (productModel.isWifiSetting()) {
                    items.add(wifiItem);
                }
            } else {
                if (AppManager.getInstance().getExtraModel().isWifiSettingShown(getActivity())) {
                    items.add(wifiItem);
                }
            }

            items.add(msgItem);
            if (productModel != null && productModel.isClassTime()) {
                items.add(classTimeItem);
            }

            // The schedule entry appears when the product has either video chat or video
            // monitoring.
            if (productModel != null && (productModel.isVideoChat() || productModel.isVideoMonitor())) {
                items.add(scheduleItem);
            }

            if (productModel != null && productModel.isAlipay()) {
                items.add(resetAlipayItem);
            }

            // The call-charge entry appears only for version prefixes starting with one of these
            // two strings, which differ only in their separator.
            if (productModel != null && productModel.getVersionPrefix() != null
                    && (productModel.getVersionPrefix().startsWith("LYS4C_1_V6") || productModel.getVersionPrefix().startsWith("LYS4C-1_V6"))) {
                items.add(callChargeItem);
            }

            AppManager.getInstance().getExtraModel().isStatSupported(getActivity());
            items.add(watchSyncItem);
            if (productModel != null) {
                if (productModel.isAlertMode()) {
                    items.add(alertModeItem);
                }
            } else {
                if (AppManager.getInstance().getExtraModel().isWatchAlertModeShown(getActivity())) {
                    items.add(alertModeItem);
                }
            }

            if (productModel != null) {
                if (productModel.isWatchVolume()) {
                    items.add(volumeItem);
                }
            } else {
                if (AppManager.getInstance().getExtraModel().isWatchVolumeShown(getActivity())) {
                    items.add(volumeItem);
                }
            }

            // Unlike the wifi, alert and volume checks, this else branch also runs when a product
            // model exists but doesn't enable timing switch, so the extra model can still add the
            // item.
            if (productModel != null && productModel.isTimeSwitching()) {
                items.add(timingSwitchItem);
            } else {
                if (AppManager.getInstance().getExtraModel().isTimingSwitchShown(getActivity())) {
                    items.add(timingSwitchItem);
                }
            }
            // Unbind comes right after the watch settings, followed by the shared help, feedback
            // and app settings group, each group separated by a spacer.
            items.add(unbindItem);
            items.add(spacerItem);
            items.add(helpItem);
            items.add(feedbackItem);
            items.add(spacerItem);
            items.add(appSettingItem);
            items.add(spacerItem);
        }

        // A full refresh, because the list was rebuilt and any item may have changed position.
        adapter.notifyDataSetChanged();
    }

    private void scanQrCode() {
        // Before Android 6.0 the camera permission is granted at install time, so the scanner
        // opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // If the user has declined before, a dialog explains why the camera is needed
                // first. Either way, this tap only asks for the permission through MainActivity
                // and doesn't open the scanner.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.CAMERA)) {
                    new CustomDialog.Builder(getActivity()).setTitle(R.string.OURLOCALIZED_DIALOG_MESSAGE_TITLE).setMessage(R.string.case_need_camera_permission)
                            .setPositiveButton(2131755428, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).requestCameraPermission();
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    ((MainActivity) getActivity()).requestCameraPermission();
                }
            } else {
                // The permission is already granted, so the scanner opens.
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivity(intent);
        }
    }


    private void unbindWatch() {
        // The request object is final so the callback can read its state and status code.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback runs as the request's state changes. While it is Getting, the
                // loading dialog is shown, reusing the stored one. Once it is finished, that
                // dialog is dismissed before the result is shown.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(getActivity(), loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Status 10000 leads to the finish-unbind message; any other code is shown
                    // with the request error text.
                    if (request.statusCode == 10000) {
                        new CustomDialog.Builder(getActivity()).setTitle(R.string.OURLOCALIZED_DIALOG_MESSAGE_TITLE).setMessage(R.string.SF_FINISH_UNBIND_REMIND_MESSAGE)
                                .setNegativeButton(2131755428, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        ErrorDialogs.showErrorCode(getActivity(), R.string.request_error, request.statusCode);
                    }
                }
            }
        });
        // Asks the watch manager to unbind the currently selected watch for the signed-in user,
        // passing 1 as given. Progress reaches the callback above.
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request,
                AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), 1,
                AppManager.getInstance().getUserModel().getUserInfo().getId());
    }

    /**
     * Sends the reset command as a form post with the user's token and the selected watch id. The
     * call runs on its own thread, and its response is only logged.
     */
    private void resetAlipayPassword() {
        OkHttpClient client = new OkHttpClient();
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        // The command travels as a JSON string in the text field, next to the target watch id.
        FormBody form = new FormBody.Builder()
                .add("text", "{\"cmd\":\"resetAlipayPwd\",\"desc\":\"reset_alipay_password\",\"platform\":\"android\"}")
                .add("watchid", watchId)
                .build();

        // The user's token goes in a header, and the endpoint is resolved through OurHttpClient
        // before the call is built.
        final Call call = client.newCall(new Request.Builder()
                .addHeader("token", AppManager.getInstance().getUserModel().getUserInfo().getToken())
                .url(OurHttpClient.resolveUrl("https://push.example/watch/PushCommonText"))
                .post(form)
                .build());
        // call.execute() blocks, and Android does not allow network calls on the main thread, so
        // the call runs on a new thread. Nothing here updates the UI with the result.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Response response = call.execute();
                    // string() reads the whole body and can be called once per response.
                    String result = response.body().string();
                    Log.d("SettingFragment", "requestResetAlipayPwd: responseString==" + result);
                    if (!TextUtils.isEmpty(result)) {
                        result.contains("10000");
                    }
                } catch (IOException e) {
                    // A network failure is only printed to the stack trace.
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
