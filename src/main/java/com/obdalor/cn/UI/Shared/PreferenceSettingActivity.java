/*
 * Shows the state of two device permissions with buttons to request them, plus a horizontal row of
 * menu entries. Below API level M both permission sections are hidden. From M on, onCreate reads
 * whether the app is exempt from battery optimization and whether it may write system settings,
 * and shows either a status text or a request button for each. The request buttons launch system
 * settings screens with request codes 101 and 102, and onActivityResult re-reads the matching
 * state for each code; granted write-settings access also starts PushManager work.
 */
package com.obdalor.cn.UI.Shared;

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
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.utils.BackgroundRunSettings;
import com.iflytek.pushclient.PushManager;

import java.util.ArrayList;
import java.util.List;

public class PreferenceSettingActivity extends BaseActivity {

    private TextView writeSettingsText;
    private  TextView batteryText;
    private Button writeSettingsButton;
    private Button batteryWhitelistButton;
    /**
     * Assigned only on API M and above, and every use sits behind the same version check.
     */
    PowerManager powerManager;

    private LinearLayout writeSettingsLayout;
    private LinearLayout batteryLayout;
    /**
     * Shared by reference with the MenuAdapter, so items added here after the adapter is built
     * appear once it is notified.
     */
    List<MenuItem> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference_settings);

        setTitleResId(R.string.preferences_settings);
        writeSettingsLayout = (LinearLayout) findViewById(R.id.write_settings_layout);
        batteryLayout = (LinearLayout) findViewById(R.id.ll_battery_check);
        writeSettingsButton = (Button) findViewById(R.id.tv_check_write_setting);
        writeSettingsText = (TextView) findViewById(R.id.tv_write_setting);
        batteryText = (TextView)findViewById(R.id.tv_battery_check);
        batteryWhitelistButton = (Button) findViewById(R.id.tv_check_battery);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            writeSettingsLayout.setVisibility(View.GONE);
            batteryLayout.setVisibility(View.GONE);
        }else {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            updateBatteryState(powerManager.isIgnoringBatteryOptimizations(getPackageName()));
            setTransparentStatusBar(Settings.System.canWrite(this));
        }

        syncUserInfo();

    }


    private void syncUserInfo() {
        RecyclerView menuView = findViewById(R.id.rvm);
        // One span with horizontal orientation lays the entries out in a single row that scrolls
        // sideways.
        GridLayoutManager glm = new GridLayoutManager(this, 1);
        glm.setOrientation(GridLayoutManager.HORIZONTAL);
        menuView.setLayoutManager(glm);
        menuView.setNestedScrollingEnabled(false);
        menuView.setHasFixedSize(false);
        menuView.setFocusable(false);

        // The adapter is created with the still-empty list; the three entries are added
        // afterwards, and notifyDataSetChanged makes the RecyclerView read them.
        MenuAdapter menuAdapter = new MenuAdapter(this, menuItems);
        menuView.setAdapter(menuAdapter);
        menuItems.add(new MenuItem(R.drawable.huawei, getString(R.string.time_huawei)));
        menuItems.add(new MenuItem(R.drawable.xiaomi, getString(R.string.time_xiaomi)));
        menuItems.add(new MenuItem(R.drawable.ov, getString(R.string.time_oppo)));
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles only the write-settings section: without permission the request button shows, and
     * with it the status text shows.
     */
    public void setTransparentStatusBar(boolean authorization) {

        if (!authorization) {
            writeSettingsButton.setVisibility(View.VISIBLE);
            writeSettingsText.setVisibility(View.GONE);
        } else {
            writeSettingsButton.setVisibility(View.GONE);
            writeSettingsText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * True (already exempt from battery optimization) shows the status text; false shows the
     * whitelist request button.
     */
    public void updateBatteryState(boolean enable) {
        if (enable) {
            batteryText.setVisibility(View.VISIBLE);
            batteryWhitelistButton.setVisibility(View.GONE);
        } else {
            batteryText.setVisibility(View.GONE);
            batteryWhitelistButton.setVisibility(View.VISIBLE);
        }
    }


    /* 修改系统权限 */
    public void onClickModifySystemSet(View v) {
        // Opens the system write-settings screen for this package only when access is not yet
        // granted; the outcome arrives in onActivityResult under code 101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 101);
            }
        }

    }

    //白名单设置
    public void onClickBatteryWhitelistSet(View v) {
        requestIgnoreBatteryOptimization(this);
    }


    //背景运行设置
    public void onClickBackgroundRunSet(View v) {
        // Delegates to BackgroundRunSettings.open; no result for this is handled here.
        BackgroundRunSettings.open(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //修改系统权限
        if (requestCode == 101) {
            // For code 101 the permission is checked again and resultCode is not used. On success
            // the status text shows and PushManager.startWork runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    setTransparentStatusBar(true);

                    Log.d(logTag, "onActivityResult: ");
                    PushManager.startWork(this);
                } else {
                    setTransparentStatusBar(false);
                }
            }
        }

        //白名单设置
        if (requestCode == 102) {
            // Code 102 re-reads the exemption from PowerManager, again without using resultCode.
            Log.d(logTag, "onActivityResult: 102");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updateBatteryState(powerManager.isIgnoringBatteryOptimizations(getPackageName()));
            }
        }
        // Runs after both request codes are handled, so every code also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Launches the system prompt only when the app is not already exempt, using code 102 so
     * onActivityResult refreshes the display. Any exception, such as no activity handling the
     * intent, is caught and printed, and the screen stays as it was.
     */
    public void requestIgnoreBatteryOptimization(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
     * Holds one menu entry's drawable resource id and label.
     */
    class MenuItem {

        int iconRes;

        String text;

        public MenuItem(int iconRes, String text) {
            this.iconRes = iconRes;
            this.text = text;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getText() {
            return text;
        }

    }

    /**
     * Binds MenuItem entries to rows inflated from R.layout.menu_pop, and reads the activity's
     * menuItems list, which it is given by reference.
     */
    private class MenuAdapter extends RecyclerView.Adapter {

        private Context context;

        private LayoutInflater inflater;

        private List<MenuItem> items = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates MenuViewHolder
            // instances.
            bindItem((PreferenceSettingActivity.MenuAdapter.MenuViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return this.inflateViewHolder(parent, viewType);
        }

        public MenuAdapter(Context context, List<MenuItem> items) {
            this.context = context;
            this.items = items;

            // The inflater is built once from the constructor's context and reused for every row.
            this.inflater = LayoutInflater.from(this.context);
        }

        @NonNull
        public PreferenceSettingActivity.MenuAdapter.MenuViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.menu_pop, null);
            return new PreferenceSettingActivity.MenuAdapter.MenuViewHolder(v);
        }

        public void bindItem(@NonNull PreferenceSettingActivity.MenuAdapter.MenuViewHolder holder, int index) {
            MenuItem item = items.get(index);
            holder.icon.setImageResource(item.getIconRes());
            holder.title.setText(item.getText());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the icon and title views once per inflated row, so bindItem only has to set
         * their contents.
         */
        class MenuViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;

            TextView title;

            public MenuViewHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.iv);
                title = (TextView) itemView.findViewById(R.id.tv);
            }
        }
    }
}
