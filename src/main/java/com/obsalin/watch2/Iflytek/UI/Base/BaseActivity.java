/*
 * Base screen that applies the saved language, a transparent status bar, analytics session hooks
 * and a shared foreground/background flag for every activity extending it. The flag lives in
 * preferences under one key, so all activities read and write the same value. onResume turns it on
 * only when it was off, and onStop turns it off when this process's importance is no longer
 * foreground. Each change posts AppStateTask to the handler, which opens the Chinese or the
 * international page depending on the application's language. A move to the foreground also
 * cancels pending requests, refreshes user info and, for MainActivity, reloads group info.
 */
package com.obsalin.watch2.Iflytek.UI.Base;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.WatchApplication;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.common.subscription.PrefHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Tag for the created and destroyed log lines.
     */
    public static final String logTag = BaseActivity.class.getSimpleName();
    /**
     * Last result of isAppInBackground; static, so all instances share it, but each call
     * overwrites it before returning.
     */
    private static boolean appInBackground = false;
    private int pendingCount = 0;
    /**
     * A Handler built with no arguments uses the creating thread's Looper, here the main thread,
     * so AppStateTask runs after the current lifecycle callback returns.
     */
    private Handler handler = new Handler();
    private AppStateTask appStateTask = new AppStateTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with ActivityTracker.unregister in onDestroy.
        ActivityTracker.register(this);

        // Defaults to "follow_system" when nothing is stored, which setLanguage maps to the device
        // default locale.
        String savedLanguage = PrefHelper.get("language", "follow_system");
        setLanguage(savedLanguage);
        // Runs inside super.onCreate, so it comes before any setContentView a subclass calls
        // afterwards.
        setTranslucentStatusBar(true);

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        Log.d(logTag, this + "created");
    }

    @TargetApi(19)
    private void setTranslucentStatusBar(boolean on) {
        // The translucent flag covers API 19 and 20; on 21 and later it is cleared again and
        // replaced by a transparent status bar that the window draws itself, with layout extending
        // beneath it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The flag is shared through preferences, so moving between this app's screens finds it
        // already true and skips the block; only a resume with the flag off (first launch, or
        // after onStop cleared it) runs it.
        if (!isFrontStage()) {
            setFrontStage(true);
            handler.post(appStateTask);
            // Cancels everything queued in the shared request manager before the fresh user info
            // request below is issued.
            AppManager.getInstance().getRequestManager().cancelAll();
            refreshUserInfo();
            if (this instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) this;
                mainActivity.loadGroupInfo();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isAppInBackground returns false when this process is not listed, and the flag then stays
        // true.
        if (isAppInBackground(this)) {
            setFrontStage(false);
            handler.post(appStateTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.unregister(this);
        Log.d(logTag, this + "destroyed");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Example: "en" selects Locale.ENGLISH; an unrecognised value such as "fr" leaves the current
     * locale unchanged but is still stored, so the next onCreate passes it back in.
     */
    protected void setLanguage(String language) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        switch (language) {
            case "follow_system":
                configuration.locale = Locale.getDefault();
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            case "zh":
                configuration.locale = Locale.CHINESE;
                break;
        }
        resources.updateConfiguration(configuration, displayMetrics);
        PrefHelper.put("language", language);
    }

    /**
     * Both overloads wire the back arrow to onBackPressed and set the title; each view is looked
     * up and skipped when absent, so layouts without a toolbar work.
     */
    protected void setToolbarTitle(int titleId) {
        ImageView backView = (ImageView) findViewById(R.id.iv_toolbar_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        if (title != null) {
            title.setText(titleId);
        }
    }

    protected void setToolbarTitle(String titleName) {
        ImageView backView = (ImageView) findViewById(R.id.iv_toolbar_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        if (title != null) {
            title.setText(titleName);
        }
    }

    /**
     * Kept in preferences rather than a field so every activity instance sees the same value;
     * false when never written.
     */
    public boolean isFrontStage() {
        return PrefHelper.get("APP_SP_KEY_IS_FRONT_STAGE", false);
    }

    public void setFrontStage(boolean isFrontStage) {
        PrefHelper.put("APP_SP_KEY_IS_FRONT_STAGE", isFrontStage);
    }

    /**
     * Finds this app's process by package name and treats any importance other than
     * IMPORTANCE_FOREGROUND as background. Returns false when the process list is null or has no
     * matching entry.
     */
    private static boolean isAppInBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        appInBackground = true;
                    } else {
                        appInBackground = false;
                    }
                    return appInBackground;
                }
            }
        }
        return false;
    }

    private void refreshUserInfo() {
        // Only requests when a phone is stored; the attached callback is empty, so this screen
        // does not react to the outcome.
        String phone = AppManager.getInstance().getUserManager().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            RequestTask requestTask = new RequestTask();
            requestTask.callbacks.add(new RequestCallback() {
                @Override
                public void onStateChanged() {

                }
            });
            AppManager.getInstance().getRequestManager().requestUserInfo(requestTask);
        }
    }

    /**
     * The page chosen depends only on WatchApplication.isChinese(), and it is opened relative to
     * this activity.
     */
    private class AppStateTask implements Runnable {
        @Override
        public void run() {
            if (WatchApplication.getInstance().isChinese()) {
                AppManager.getInstance().getNavigator().openCnPage(BaseActivity.this);
            } else {
                AppManager.getInstance().getNavigator().openIntlPage(BaseActivity.this);
            }
        }
    }
}
