/*
 * Base screen for the app's activities. On creation it registers the activity in a shared stack,
 * applies the saved UI language and sets a transparent status bar. It also tracks whether the app
 * as a whole is in the foreground. That foreground flag is kept through PrefsHelper, so every
 * subclass instance reads and writes the same value. onResume sets the flag and runs the refresh
 * work once, when the app comes forward, and onStop clears it when the process no longer has
 * foreground importance; both transitions post the same locating task to the handler.
 */
package com.obdalor.cn.UI.Base;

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
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    public static final String logTag = BaseActivity.class.getSimpleName();
    private static boolean appInBackground = false;
    private int pendingCount = 0;
    /**
     * Created with the activity on the main thread, so posted tasks run there after the current
     * lifecycle callback returns.
     */
    private Handler handler = new Handler();
    private BaseActivity.ForegroundCheckTask checkTask = new BaseActivity.ForegroundCheckTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the remove in onDestroy, so an activity sits in the stack from creation
        // until destruction.
        ActivityStack.push(this);
        // Runs inside super.onCreate, so a subclass that calls setContentView afterwards inflates
        // its layout with the chosen locale; with no saved value the device locale is used.
        applyLanguage(PrefsHelper.getString("language", "follow_system"));
        setTransparentStatusBar(true);
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        Log.d(logTag, this +"created");
    }

    @TargetApi(19)
    private void setTransparentStatusBar(boolean fullScreen) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);      //作用:起到了一个全局沉浸状态栏的作用。

        // On API 21 and up the translucent flag is swapped for a fully transparent status bar
        // drawn by the window, with content laid out beneath it; on API 19 and 20 only the
        // translucent flag stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //把布局扩展到整个window
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //由window绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置透明状态栏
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
        // Only the first activity to resume after the app went to the background sees false here.
        // Example: opening A runs the refresh; A starting B finds the flag true and skips it;
        // pressing Home clears the flag in onStop; coming back runs the refresh again.
        if (!isFrontStage()) {
            setFrontStage(true);
            handler.post(checkTask);
            AppManager.getInstance().getWatchConfigModel().refreshGpsData();
            // Resolves to BaseActivity's own private syncUserInfo; a subclass's private method
            // with the same name is not called here.
            syncUserInfo();
            // The group list refresh runs only for the main screen.
            if(this instanceof MainActivity){
                MainActivity mainActivity=(MainActivity)this;
                mainActivity.fetchGroupList();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checks the whole process's importance, not this activity, so stopping one activity while
        // another of the app's activities is shown leaves the flag set.
        if (isAppBackground(this)) {
            this.setFrontStage(false);
            handler.post(checkTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.remove(this);
        Log.d(logTag,this + "destroyed");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 可被子类重写的接口，以自定义语言
     */
    protected void applyLanguage(String language) {
        // Updates the shared Resources configuration in place, then saves the choice, which the
        // next onCreate reads back.
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Each listed value sets its matching locale, "follow_system" the device default. A value
        // not listed leaves the locale as it is, but it is still stored and the configuration is
        // still re-applied.
        switch (language) {
            case "follow_system":
                //获取的语言可能是 zh-CN
                configuration.locale = Locale.getDefault();
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            case "zh":
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
        }
        resources.updateConfiguration(configuration, dm);
        PrefsHelper.putString("language",language);
    }

    /**
     * Must run after setContentView; a missing back or title view is skipped. The back image calls
     * onBackPressed, so a subclass override applies.
     */
    protected void setTitleResId(int titleId){
        ImageView imageView = (ImageView)findViewById(R.id.img_view_back);
        if(imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        TextView textView = (TextView) findViewById(R.id.title);
        if(textView!=null){
            textView.setText(titleId);
        }
    }
    protected void setTitle2(String  title){
        ImageView imageView = (ImageView)findViewById(R.id.img_view_back);
        if(imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        TextView textView = (TextView) findViewById(R.id.title);
        if(textView!=null){
            textView.setText(title);
        }
    }
    /**
     * Kept through PrefsHelper rather than in a field, so every activity instance shares one flag.
     */
    public  boolean isFrontStage() {
        return PrefsHelper.getBoolean("APP_SP_KEY_IS_FRONT_STAGE", false);
    }

    public void setFrontStage(boolean isFrontStage) {
        PrefsHelper.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", isFrontStage);
    }

    public BaseActivity() {
    }


    /**
     * Returns true only when the process named like the package is found with importance other
     * than IMPORTANCE_FOREGROUND. A null process list or no matching process returns false, which
     * leaves the flag untouched in onStop.
     */
    private static boolean isAppBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            Iterator iterator = runningProcesses.iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) iterator.next();
                if (processInfo.processName.equals(context.getPackageName())) {
                    if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        appInBackground = true;
                        return true;
                    }

                    appInBackground = false;
                    return false;
                }
            }
        }

        return false;
    }
    /**
     * Posted on both foreground entry and exit; it starts locating through the map model, with the
     * activity that posted it as context.
     */
    private class ForegroundCheckTask implements Runnable {
        private ForegroundCheckTask() {
        }

        @Override
        public void run() {
            AppManager.getInstance().getMapModel().startLocating(BaseActivity.this);
        }
    }

    /**
     * Without a current watch id no request is made; otherwise the watch status is loaded with a
     * request whose callback does nothing here.
     */
    private void syncUserInfo() {
        String currentWatchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (TextUtils.isEmpty(currentWatchId)) {
            return;
        }
        LongTimeoutRequest request = new LongTimeoutRequest();

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {

            }
        });
        AppManager.getInstance().getWatchConfigModel().loadWatchStatus(request);
    }
}
