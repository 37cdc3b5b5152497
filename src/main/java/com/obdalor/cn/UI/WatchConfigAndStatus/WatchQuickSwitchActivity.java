/*
 * Shows the watch's on/off quick settings as a list, and each row has a switch and a tap action.
 * syncUserInfo builds every row object once with its listeners. refreshItems then rebuilds the
 * visible list from the cached config, keeps only the rows the current product model allows, and
 * runs again whenever the config, current-watch or extra-model subject emits. A switch tap calls
 * changeSetting with the row's type code and current state, and changeSetting sends the opposite
 * state; the row only changes when refreshItems next reads the config. Tapping a row opens
 * WatchQuickSwitchDetailActivity with the same type code, or DataLimitActivity for the data limit
 * row.
 */
package com.obdalor.cn.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Watch quick settings interface
 */
public class WatchQuickSwitchActivity extends BaseActivity {
    /**
     * The same list object the adapter holds; refreshItems clears and refills it in place and then
     * passes it to setItems.
     */
    private List<SettingItem> items = new ArrayList<>();
    private ItemListAdapter adapter;
    private LoadingDialog loadingDialog;

    /**
     * Row objects created once in syncUserInfo. refreshItems only updates their state and decides
     * which ones to add, so their listeners survive every rebuild.
     */
    private SettingItem accurateStepItem;
    private SettingItem autoAnswerItem;
    private SettingItem disallowShutdownItem;
    private SettingItem callPositionItem;
    private SettingItem noDisturbItem;
    private SettingItem powerSaveItem;
    private SettingItem strangeCallItem;
    private SettingItem reservePowerItem;
    private SettingItem volteItem;
    private SettingItem dataLimitItem;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493146);
        setTitleResId(2131755718);
        //Initialization UI
        syncUserInfo();

        final RecyclerView recyclerView = (RecyclerView) findViewById(2131296931);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            /*Setting this value to true, you can improve performance*/
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            // The adapter gets the list while it is still empty; rows appear on the first
            // refreshItems.
            adapter = new ItemListAdapter(items);
            recyclerView.setAdapter(adapter);
        }
        // Three sources trigger a rebuild: this config subject, the current-watch subject and the
        // extra model's refresh subject. All three are stored under this activity's toString key,
        // so onDestroy drops them together.
        Subscription subscription = AppManager.getInstance().getWatchConfigModel().getConfigSubject().
                subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshItems();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), subscription);

        Subscription statusSubscription = AppManager
                .getInstance()
                .getWatchManagerModel()
                .getCurrentWatchSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshItems();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), statusSubscription);

        Subscription extraSubscription = AppManager .getInstance()
                .getExtraModel()
                .getRefreshSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshItems();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), extraSubscription);

        // Shows the cached config at once; loadConfig then asks the watch for fresh data.
        refreshItems();
        loadConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows with their current state objects each time the screen returns, for
        // example from the detail screen.
        adapter.notifyDataSetChanged();
    }

    private void syncUserInfo() {
        // Each row's type code goes both to the detail-screen extra and to changeSetting. The
        // codes must match the cases in WatchQuickSwitchDetailActivity: strange call 0, no disturb
        // 1, reserve power 2, call position 3, disallow shutdown 4, auto answer 5, power save 6,
        // accurate step 8 and VoLTE 9. The data limit row uses 10, and only for changeSetting.
        strangeCallItem = new SettingItem();
        strangeCallItem.setIconRes(2131231389);
        strangeCallItem.setTextRes(2131755922);
        strangeCallItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 0);
                startActivity(intent);
            }
        });

        strangeCallItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the state that refreshItems last set; changeSetting sends its opposite.
                changeSetting(0, strangeCallItem.getState());
            }
        });
        noDisturbItem = new SettingItem();
        noDisturbItem.setIconRes(2131231382);
        noDisturbItem.setTextRes(2131755622);
        noDisturbItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 1);
                startActivity(intent);
            }
        });

        noDisturbItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(1, noDisturbItem.getState());
            }
        });
        reservePowerItem = new SettingItem();
        reservePowerItem.setIconRes(2131231387);
        reservePowerItem.setTextRes(2131755776);
        reservePowerItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 2);
                startActivity(intent);
            }
        });

        reservePowerItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(2, reservePowerItem.getState());
            }
        });
        powerSaveItem = new SettingItem();
        powerSaveItem.setIconRes(2131231384);
        powerSaveItem.setTextRes(2131755701);
        powerSaveItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 6);
                startActivity(intent);
            }
        });

        powerSaveItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(6, powerSaveItem.getState());
            }
        });
        callPositionItem = new SettingItem();
        callPositionItem.setIconRes(2131231376);
        callPositionItem.setTextRes(2131755137);
        callPositionItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 3);
                startActivity(intent);
            }
        });

        callPositionItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(3, callPositionItem.getState());
            }
        });
        autoAnswerItem = new SettingItem();
        autoAnswerItem.setIconRes(2131231374);
        autoAnswerItem.setTextRes(2131755089);
        autoAnswerItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 5);
                startActivity(intent);
            }
        });

        autoAnswerItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(5, autoAnswerItem.getState());
            }
        });
        disallowShutdownItem = new SettingItem();
        disallowShutdownItem.setIconRes(2131231380);
        disallowShutdownItem.setTextRes(2131755308);
        disallowShutdownItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 4);
                startActivity(intent);
            }
        });

        disallowShutdownItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(4, disallowShutdownItem.getState());
            }
        });
        accurateStepItem = new SettingItem();
        accurateStepItem.setIconRes(2131231372);
        accurateStepItem.setTextRes(2131755050);
        accurateStepItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 8);
                startActivity(intent);
            }
        });

        accurateStepItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(8, accurateStepItem.getState());
            }
        });
        volteItem = new SettingItem();
        volteItem.setIconRes(2131231391);
        volteItem.setTextRes(2131756018);
        volteItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchQuickSwitchActivity.this,
                        WatchQuickSwitchDetailActivity.class);
                intent.putExtra("INTENT_KEY_QUICK_SWITCH_TYPE", 9);
                startActivity(intent);
            }
        });

        volteItem.setSwitchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSetting(9, volteItem.getState());
            }
        });

            // Unlike the other rows, a tap opens DataLimitActivity with no type extra. Its switch
            // goes through the three-argument changeSetting and also sends the cached config's
            // current limit number as text.
            dataLimitItem = new SettingItem();
            dataLimitItem.setIconRes(2131231378);
            dataLimitItem.setTextRes(2131755284);
            dataLimitItem.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WatchQuickSwitchActivity.this,
                            DataLimitActivity.class);
                    startActivity(intent);
                }
            });

            dataLimitItem.setSwitchListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSetting(10,
                            dataLimitItem.getState(),
                            String.valueOf(AppManager.getInstance().getWatchConfigModel().getWatchConfig()
                                    .getDataLimitNumber()));
                }
            });
    }

    private void refreshItems() {
        // The list is rebuilt from scratch on each call, so rows that are now hidden drop out and
        // the row order stays fixed. With no cached config, the list is left empty.
        items.clear();
        WatchConfigInfo info = AppManager.getInstance().getWatchConfigModel().getWatchConfig();
        if (info != null) {
            // A null product model shows every row; otherwise each row checks a capability flag.
            // For example, a product with isHasRobot true loses strange call, reserve power, auto
            // answer, disallow shutdown and data limit, whatever its other flags are.
            ProductModel productModel = ProductUtils.getCurrentProductModel();
            //Watches that support robots have no stranger call setting
            if (productModel == null || !productModel.isHasRobot()) {
                strangeCallItem.setState(info.getStrangeCall());
                items.add(strangeCallItem);
            }
            if (productModel == null || productModel.isNoDisturb()) {
                noDisturbItem.setState(info.getNoDisturb());
                items.add(noDisturbItem);
            }
            if (productModel == null || (productModel.isReservedPower() && !productModel.isHasRobot())) {
                reservePowerItem.setState(info.getReservePower());
                items.add(reservePowerItem);
            }
            if (productModel == null || productModel.isPowerSaveMode()) {
                powerSaveItem.setState(info.getPowerSaveMode());
                items.add(powerSaveItem);
            }
            // Call position has no product check and is listed whenever a config exists.
            callPositionItem.setState(info.getCallPosition());
            items.add(callPositionItem);
            //Robot watch has no automatic answer function
            if (productModel == null || !productModel.isHasRobot()) {
                autoAnswerItem.setState(info.getAutoAnswer());
                items.add(autoAnswerItem);
            }
            //Robot watch does not have high security mode DisallowShutdownItem function
            if (productModel == null || !productModel.isHasRobot()) {
                disallowShutdownItem.setState(info.getDisAllowShutdown());
                items.add(disallowShutdownItem);
            }
            if (productModel == null || productModel.isAccurateStep()) {
                accurateStepItem.setState(info.getAccurateWalkNumMode());
                items.add(accurateStepItem);
            }
            if (productModel == null || productModel.isVolte()) {
                volteItem.setState(info.getVoLTEMode());
                items.add(volteItem);
            }
            if (productModel == null || (productModel.isDataControl() && !productModel.isHasRobot())) {
                dataLimitItem.setState(info.getDataLimitMode());
                items.add(dataLimitItem);
            }
            // setItems receives the same list object the adapter already holds, and then the whole
            // list is redrawn.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadConfig() {
        // Without a current watch id, no request is made and the list keeps showing only cached
        // data.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (TextUtils.isEmpty(watchId)) {
            return;
        }
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // While Getting, the loading dialog is shown and kept for the later dismiss. Once
        // finished, it is dismissed, and any status other than 10000 shows the load error with
        // that code.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchQuickSwitchActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(WatchQuickSwitchActivity.this,
                                2131755412,
                                request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchConfig(request);
    }

    /**
     * Overload for switches that carry no extra value; it passes null.
     */
    private void changeSetting(int type, int open) {
        changeSetting(type, open, null);
    }

    private void changeSetting(final int type, int open, final String value) {
        // Sends the flipped state: open 0 gives 1, and any nonzero state, such as 1 or 2, gives 0.
        final int s = open == 0 ? 1 : 0;
        final LongTimeoutRequest request = new LongTimeoutRequest();
        // A failure only shows an error; no row is reset here, so the row shows whatever
        // refreshItems last read.
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WatchQuickSwitchActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode != 10000) {
                        ErrorDialogs.showErrorCode(WatchQuickSwitchActivity.this,
                                2131755843,
                                request.statusCode);
                    }
                }
            }
        });
        // Arguments are the request, the new state, the type code and the optional value, which is
        // null for every row except data limit.
        AppManager.getInstance().getWatchConfigModel().setSwitchWithData(request, s, type, value);
    }
}
