/*
 * Shows the state of two system permissions, writing system settings and exemption from battery
 * optimization, and offers buttons that open the system screens to grant them. Below them is a
 * horizontal list of guidance cards. On API 23 and above, onCreate reads both states and shows
 * either a quick-set button or an "opened" label for each; below 23 both sections are hidden. The
 * handlers start the system screens with request codes 101 and 102. onActivityResult re-checks the
 * actual state under the same codes, and it starts push work once write-settings access is
 * confirmed.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.iflytek.pushclient.PushManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.utils.BackgroundRunHelper;

import java.util.ArrayList;
import java.util.List;

public class PreferenceSettingActivity extends BaseActivity {
    private TextView modifySystemOpenedText, batteryWhitelistOpenedText;
    private Button modifySystemSetButton, batteryWhitelistButton;
    private LinearLayout batteryOptLayout, modifySystemSetLayout;
    /**
     * Set only on API 23 and above, so every use sits behind the same SDK check; below 23 it stays
     * null.
     */
    PowerManager powerManager;
    /**
     * The adapter holds this same list, so items added here appear in the RecyclerView.
     */
    List<CardItem> cardItems = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_setting);
        setToolbarTitle(R.string.preferences);
        batteryOptLayout = (LinearLayout) findViewById(R.id.battery_opt_whitelist_layout);
        modifySystemSetLayout = (LinearLayout) findViewById(R.id.modify_system_set_layout);
        modifySystemSetButton = (Button) findViewById(R.id.modify_system_quick_set);
        modifySystemOpenedText = (TextView) findViewById(R.id.modify_system_opened_tv);
        batteryWhitelistOpenedText = (TextView) findViewById(R.id.battery_whitelist_opened_tv);
        batteryWhitelistButton = (Button) findViewById(R.id.battery_whitelist_quick_set);
        // Both sections rely on canWrite and isIgnoringBatteryOptimizations, which are only called
        // on API 23 and above, so on older systems the sections are hidden.
        if (Build.VERSION.SDK_INT < 23) {
            batteryOptLayout.setVisibility(View.GONE);
            modifySystemSetLayout.setVisibility(View.GONE);
        } else {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            setBatteryWhitelistStatus(powerManager.isIgnoringBatteryOptimizations(getPackageName()));
            // Passes the current canWrite state to setTranslucentStatusBar, which switches between
            // the write-settings button and its "opened" label.
            setTranslucentStatusBar(android.provider.Settings.System.canWrite(this));
        }
        refreshUserInfo();
    }

    /**
     * 初始化设置引导卡片列表
     */
    private void refreshUserInfo() {
        // Builds the guidance card list. The three cards are added after the adapter is attached,
        // and notifyDataSetChanged then makes them appear.
        RecyclerView recyclerView = (RecyclerView)
                findViewById(R.id.card_recyclerView);
        // 页面数据初始化
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setFocusable(false);
        // 适配器创建
        CardAdapter cardAdapter = new CardAdapter(this, cardItems);
        recyclerView.setAdapter(cardAdapter);
        cardItems.add(new CardItem(R.drawable.card_1, getString(R.string.app_self_start_manager)));
        cardItems.add(new CardItem(R.drawable.card_2, getString(R.string.close_self_start_switch)));
        cardItems.add(new CardItem(R.drawable.card_3, getString(R.string.setting_open_allow_switch)));
        cardAdapter.notifyDataSetChanged();
    }

    /**
     * false shows the quick-set button and hides the label; true does the reverse, marking
     * write-settings access as granted.
     */
    public void setTranslucentStatusBar(boolean canModifySystem) {
        if (!canModifySystem) {
            modifySystemSetButton.setVisibility(View.VISIBLE);
            modifySystemOpenedText.setVisibility(View.GONE);
        } else {
            modifySystemSetButton.setVisibility(View.GONE);
            modifySystemOpenedText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * true means the app is already exempt, so the label is shown and the button hidden; false
     * shows the button.
     */
    public void setBatteryWhitelistStatus(boolean ignoringBattery) {
        if (ignoringBattery) {
            batteryWhitelistOpenedText.setVisibility(View.VISIBLE);
            batteryWhitelistButton.setVisibility(View.GONE);
        } else {
            batteryWhitelistOpenedText.setVisibility(View.GONE);
            batteryWhitelistButton.setVisibility(View.VISIBLE);
        }
    }

    public void onClickModifySystemSet(View view) {
        // The settings screen opens only if write access is not yet granted, so on older systems
        // or with access already granted the tap does nothing.
        if (Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.System.canWrite(this)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 101);
        }
    }

    public void onClickBatteryWhitelistSet(View view) {
        requestBatteryWhitelist(this);
    }

    public void onClickBackgroundRunSet(View view) {
        BackgroundRunHelper.openSettings(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The system settings screen does not report whether access was granted, so the result
        // code is ignored and canWrite is checked again.
        if (requestCode == 101 && Build.VERSION.SDK_INT >= 23) {
            //由于修改系统设置无法获知是否允许，所以采用 canWrite() 判断
            if (android.provider.Settings.System.canWrite(this)) {
                setTranslucentStatusBar(true);
                //启动推送
                Log.d(logTag, "onActivityResult: ");
                // Push work starts only on this path, after access has just been confirmed. It is
                // not started in onCreate, even if access was already granted.
                PushManager.startWork(this, "YOUR_PUSH_APP_ID");
            } else {
                setTranslucentStatusBar(false);
            }
        }
        // Checked separately from 101 because each code belongs to its own request; powerManager
        // below is non-null because the same API 23 check guards it.
        if (requestCode == 102) {
            Log.d(logTag, "onActivityResult: 102");
            if (Build.VERSION.SDK_INT >= 23) {
                setBatteryWhitelistStatus(powerManager.isIgnoringBatteryOptimizations(getPackageName()));
            }
        }
        // super runs after this screen's own handling of both request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the system prompt to exempt the package from battery optimization only if it is not
     * exempt yet. The result returns to onActivityResult under code 102. Any exception from
     * starting the screen, such as no activity to handle the intent, is printed and swallowed, so
     * the status stays as shown.
     */
    public void requestBatteryWhitelist(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    startActivityForResult(intent, 102);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One guidance card: an image resource and the text shown under it.
     */
    class CardItem {
        int imageRes;
        String text;

        public CardItem(int imageRes, String text) {
            this.imageRes = imageRes;
            this.text = text;
        }

        public int getImageRes() {
            return imageRes;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Adapter that shows each CardItem with the item_settings_viewcard layout. It uses a single
     * view type and casts every holder to CardViewHolder.
     */
    private class CardAdapter extends RecyclerView.Adapter {
        private List<CardItem> items = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;

        public CardAdapter(Context context, List<CardItem> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * 创建ViewHolder
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createCardViewHolder(parent, viewType);
        }

        /**
         * RecyclerView开始绑定ViewHolder
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createCardViewHolder is the only place holders are made.
            bindCardViewHolder((CardViewHolder) holder, position);
        }

        /**
         * 功能设置 ViewHolder创建
         */
        @NonNull
        public CardViewHolder createCardViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_settings_viewcard, null);
            return new CardViewHolder(view);
        }

        /**
         * position indexes straight into items, which stays valid because getItemCount returns
         * items.size().
         */
        public void bindCardViewHolder(@NonNull CardViewHolder holder, final int position) {
            CardItem item = items.get(position);
            holder.cardImage.setImageResource(item.getImageRes());
            holder.cardDesc.setText(item.getText());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the card's image and text views when the holder is created, so binding does not
         * look them up again.
         */
        class CardViewHolder extends RecyclerView.ViewHolder {
            ImageView cardImage;
            TextView cardDesc;

            public CardViewHolder(View itemView) {
                super(itemView);
                cardImage = (ImageView) itemView.findViewById(R.id.card_iv);
                cardDesc = (TextView) itemView.findViewById(R.id.card_desc_tv);
            }
        }

    }
}
