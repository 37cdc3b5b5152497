/*
 * Lists the watch's quick switches, each with an icon, a title and an on/off switch.
 * refreshUserInfo builds ten item objects once. Tapping a row opens a detail screen for that
 * switch, and the switch control sends the inverted stored state to the server. refreshItems
 * rebuilds the visible list from the model's WatchConfigInfo, filtering items by the current
 * ProductModel. It runs at creation and whenever the watch config, user or status subject emits.
 * requestQuickSwitch asks the model to reload the config, and the request callbacks never touch
 * the list themselves. Subscriptions are keyed by toString() and removed in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class WatchQuickSwitchActivity extends BaseActivity
{
    /**
     * Items are built once and kept in fields so refreshItems can re-add the same objects with
     * updated switch states.
     */
    private QuickSwitchItem strangeCallItem;
    private QuickSwitchItem noDisturbItem;
    private QuickSwitchItem reservePowerItem;
    private QuickSwitchItem powerSaveItem;
    private QuickSwitchItem callPositionItem;
    private QuickSwitchItem autoAnswerItem;
    private QuickSwitchItem disallowShutdownItem;
    private QuickSwitchItem accurateWalkItem;
    private QuickSwitchItem volteItem;
    private QuickSwitchItem dataControlItem;

    /**
     * The adapter is built with this same list, and refreshItems clears and refills it in place.
     */
    private List<QuickSwitchItem> items = new ArrayList<QuickSwitchItem>();

    private QuickSwitchAdapter adapter;

    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_config_quick_switch_activity);
        setToolbarTitle(R.string.quick_switch);

        // Must run before any refreshItems call, because refreshItems reads these item fields.
        refreshUserInfo();
        RecyclerView rv_watch_config_quick_switch = (RecyclerView)findViewById(R.id.rv_watch_config_quick_switch);
        if(rv_watch_config_quick_switch != null)
        {
            rv_watch_config_quick_switch.setLayoutManager(new LinearLayoutManager(this));
            rv_watch_config_quick_switch.setHasFixedSize(true);
            rv_watch_config_quick_switch.addItemDecoration(new DividerItemDecoration(this, 1));
            // The list is still empty here; it is filled by the refreshItems call below.
            adapter = new QuickSwitchAdapter(items);
            rv_watch_config_quick_switch.setAdapter(adapter);
        }

        // 当管理对象的手表配置信息改变，重置列表
        Subscription wconfigSubscription = AppManager.getInstance().getWatchConfigModel().getConfigChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer id) {
                refreshItems();
            }
        });
        SubscriptionManager.add(toString(), wconfigSubscription);

        // User changes trigger the same full rebuild as config changes.
        Subscription userSubscription = AppManager.getInstance().getUserModel().getUserChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer id) {
                refreshItems();
            }
        });
        SubscriptionManager.add(toString(), userSubscription);

        // Status changes also trigger the full rebuild.
        Subscription statusSubscription = AppManager.getInstance().getStatusModel().getStatusChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshItems();
            }
        });
        SubscriptionManager.add(toString(), statusSubscription);

        // Fills the list from config the model already holds, before the server request.
        refreshItems();
        requestQuickSwitch();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.removeAll(toString());
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Redraws rows when the screen comes back into view, for example after returning from a
        // detail screen.
        adapter.notifyDataSetChanged();
    }

    /**
     * Each item uses one type number for both the detail-screen extra and the request. The numbers
     * are: strange call 0, no disturb 1, reserve power 2, call position 3, disallow shutdown 4,
     * auto answer 5, power save 6, accurate walk 8 and VoLTE 9. Data control uses 10 for the
     * request and opens DataLimitActivity instead of the detail screen.
     */
    private void refreshUserInfo()
    {
        strangeCallItem = new QuickSwitchItem();
        strangeCallItem.setIconResId(R.drawable.quick_switch_strange_call);
        strangeCallItem.setTitleResId(R.string.strange_call);
        strangeCallItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 0);
                startActivity(intent);
            }
        });
        strangeCallItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the item's stored state, not the new one; sendQuickSwitch inverts it
                // before sending.
                setQuickSwitch(0, strangeCallItem.getSwitchState());
            }
        });

        // Same pattern as the strange-call item, with type 1 for both the detail screen and the
        // request.
        noDisturbItem = new QuickSwitchItem();
        noDisturbItem.setIconResId(R.drawable.quick_switch_no_disturb);
        noDisturbItem.setTitleResId(R.string.no_disturb);
        noDisturbItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 1);
                startActivity(intent);
            }
        });
        noDisturbItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(1, noDisturbItem.getSwitchState());
            }
        });

        // Type 2 for both tapping and toggling.
        reservePowerItem = new QuickSwitchItem();
        reservePowerItem.setIconResId(R.drawable.quick_switch_reserve_power);
        reservePowerItem.setTitleResId(R.string.reserve_power);
        reservePowerItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 2);
                startActivity(intent);
            }
        });
        reservePowerItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(2, reservePowerItem.getSwitchState());
            }
        });

        // Type 6 for both tapping and toggling.
        powerSaveItem = new QuickSwitchItem();
        powerSaveItem.setIconResId(R.drawable.quick_switch_power_save_mode);
        powerSaveItem.setTitleResId(R.string.power_save_mode);
        powerSaveItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 6);
                startActivity(intent);
            }
        });
        powerSaveItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(6, powerSaveItem.getSwitchState());
            }
        });

        // Type 3; this item has no product condition in refreshItems.
        callPositionItem = new QuickSwitchItem();
        callPositionItem.setIconResId(R.drawable.quick_switch_call_position);
        callPositionItem.setTitleResId(R.string.call_position);
        callPositionItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 3);
                startActivity(intent);
            }
        });
        callPositionItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(3, callPositionItem.getSwitchState());
            }
        });

        // Type 5 for both tapping and toggling.
        autoAnswerItem = new QuickSwitchItem();
        autoAnswerItem.setIconResId(R.drawable.quick_switch_auto_answer);
        autoAnswerItem.setTitleResId(R.string.auto_answer);
        autoAnswerItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 5);
                startActivity(intent);
            }
        });
        autoAnswerItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(5, autoAnswerItem.getSwitchState());
            }
        });

        // Type 4 for both tapping and toggling.
        disallowShutdownItem = new QuickSwitchItem();
        disallowShutdownItem.setIconResId(R.drawable.quick_switch_disallow_shutdown);
        disallowShutdownItem.setTitleResId(R.string.disallow_shutdown);
        disallowShutdownItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 4);
                startActivity(intent);
            }
        });
        disallowShutdownItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(4, disallowShutdownItem.getSwitchState());
            }
        });

        // Type 8 for both tapping and toggling.
        accurateWalkItem = new QuickSwitchItem();
        accurateWalkItem.setIconResId(R.drawable.quick_switch_accurate_walk_num);
        accurateWalkItem.setTitleResId(R.string.accurate_walk_num_mode);
        accurateWalkItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 8);
                startActivity(intent);
            }
        });
        accurateWalkItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(8, accurateWalkItem.getSwitchState());
            }
        });

        // Type 9 for both tapping and toggling.
        volteItem = new QuickSwitchItem();
        volteItem.setIconResId(R.drawable.quick_switch_volte);
        volteItem.setTitleResId(R.string.volte_mode);
        volteItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this, WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 9);
                startActivity(intent);
            }
        });
        volteItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickSwitch(9, volteItem.getSwitchState());
            }
        });

        // The only item whose switch also sends a value and whose row opens a different screen.
        dataControlItem = new QuickSwitchItem();
        dataControlItem.setIconResId(R.drawable.quick_switch_data_control);
        dataControlItem.setTitleResId(R.string.data_control);
        dataControlItem.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No type extra is passed; DataLimitActivity is opened directly.
                Intent intent = new Intent(WatchQuickSwitchActivity.this, DataLimitActivity.class);
                startActivity(intent);
            }
        });
        dataControlItem.setOnSwitchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit number is read from the model at click time and sent as text; for
                // example, a limit of 500 is sent as "500".
                sendQuickSwitch(10, dataControlItem.getSwitchState(),
                        String.valueOf(AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo().getDataLimitNumber()));
            }
        });
    }

    private void refreshItems()
    {
        // Cleared first so each rebuild starts empty and never shows an item twice.
        items.clear();

        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfigInfo();
        if (info != null) {
            // A null model passes every condition below, so all ten items are shown.
            ProductModel model = ProductManager.getCurrentModel();
            // Hidden when the model has a robot.
            if ((model==null) || (!model.isHasRobot()) ) {
                strangeCallItem.setSwitchState(info.getStrangeCall());
                items.add(strangeCallItem);
            }

            // Needs the model's no-disturb flag.
            if ( (model==null) || model.isNoDisturb()) {
                noDisturbItem.setSwitchState(info.getNoDisturb());
                items.add(noDisturbItem);
            }
            // Needs the reserved-power flag and no robot.
            if ( (model==null) || (model.isReservedPower() && !model.isHasRobot()) ) {
                reservePowerItem.setSwitchState(info.getReservePower());
                items.add(reservePowerItem);
            }
            // Needs the power-save flag.
            if ((model==null) || model.isPowerSaveMode()) {
                powerSaveItem.setSwitchState(info.getPowerSaveMode());
                items.add(powerSaveItem);
            }

            // Shown whenever config exists, whatever the model.
            callPositionItem.setSwitchState(info.getCallPosition());
            items.add(callPositionItem);

            // Auto answer, like disallow shutdown below, is hidden when the model has a robot.
            if ((model==null) || !model.isHasRobot()) {
            autoAnswerItem.setSwitchState(info.getAutoAnswer());
            items.add(autoAnswerItem);
            }
            if ((model==null) || !model.isHasRobot()) {
                disallowShutdownItem.setSwitchState(info.getDisAllowShutdown());
                items.add(disallowShutdownItem);
            }

            // Needs the accurate-step flag. For example, a robot model with only the VoLTE flag
            // set shows just call position and VoLTE.
            if ((model==null) || model.isAccurateStep()) {
            accurateWalkItem.setSwitchState(info.getAccurateWalkNumMode());
            items.add(accurateWalkItem);
            }

            if ((model==null) || model.isVolte()) {
            volteItem.setSwitchState(info.getVoLTEMode());
            items.add(volteItem);
            }

            // Needs the data-control flag and no robot.
            if ( (model==null) || (model.isDataControl() && !model.isHasRobot()) ) {
            dataControlItem.setSwitchState(info.getDataLimitMode());
            items.add(dataControlItem);
            }

            // The order of the adds above is the display order, which differs from the type
            // numbers.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 从服务器上取状态
     */
    private void requestQuickSwitch() {

        // 如果已经登录
        if (!TextUtils.isEmpty(AppManager.getInstance().getUserModel().getToken())) {
            // Only runs with a login token. This callback handles the dialog and errors only; new
            // states reach the list through the subscriptions.
            RequestTask requestTask = new RequestTask();
            requestTask.callbacks.add(new RequestCallback() {
                @Override
                public void onStateChanged() {

                    if (requestTask.state == OurRequest.ResRequestState.Getting) {
                        progressDialog = LoadingDialogs.showLoadingDialog(WatchQuickSwitchActivity.this, progressDialog);
                    } else if (requestTask.isFinished()) {
                        LoadingDialogs.dismissLoadingDialog(progressDialog);
                        // Success is silent; the rows change only when refreshItems runs.
                        if (requestTask.resultCode != 10000) {
                            ToastUtils.showError(WatchQuickSwitchActivity.this, R.string.get_sets_fail, requestTask.resultCode);
                        }

                    }
                }
            });

            AppManager.getInstance().getWatchConfigModel().requestWatchConfig(requestTask);


        }
    }


    /**
     * 切换状态
     *
     */
    private void setQuickSwitch(int type,int paramInt)
    {
        // No extra value is sent for these switches; only data control supplies one.
        sendQuickSwitch(type, paramInt, null);
    }

    /**
     * 切换状态
     *
     */
    private void sendQuickSwitch(final int type,final int paramInt,String typeValue) {
        // Inverts the stored state: 0 becomes 1, and any nonzero value becomes 0. For example, an
        // item stored as 1 sends 0, and the starting value of 1 is always overwritten.
        int num = 1;
        if(paramInt == 0)
            num = 1;
        else
            num = 0;

        final int final_num = num;
        RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.state == OurRequest.ResRequestState.Getting) {
                    progressDialog = LoadingDialogs.showLoadingDialog(WatchQuickSwitchActivity.this, progressDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismissLoadingDialog(progressDialog);
                    // Neither success nor failure changes an item here, so a row shows its new
                    // state only after refreshItems runs.
                    if (requestTask.resultCode != 10000) {
                        ToastUtils.showError(WatchQuickSwitchActivity.this, R.string.set_fail, requestTask.resultCode);
                    }
                }
            }
        });
        // Argument order is the new value, then the type number, then the optional text value.
        AppManager.getInstance().getWatchConfigModel().requestSetQuickSwitch(requestTask, final_num, type, typeValue);

    }



}
