/*
 * Holds the Application in one shared instance and starts the app's third-party SDKs when initApp
 * is called. WatchApplication stores the Application through bindApplication during
 * attachBaseContext and again through setApplication during onCreate. It then calls initApp only
 * in the main process and only once the stored policy-agreed flag is true, so each init call here
 * receives the stored Application. initApp sets the Beta upgrade and hotfix globals through
 * initBeta and initHotfix before Bugly.init runs, then prepares the X5 web core and the video call
 * presenter.
 */
package com.obdalor.cn.Framework;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.JCCall.VideoCallPresenter;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.smtt.sdk.QbSdk;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.util.HashMap;
import java.util.Locale;

public class AppDataHelper {
    /**
     * Eagerly created shared instance that getInstance returns.
     */
    public static AppDataHelper INSTANCE = new AppDataHelper();
    /**
     * Stays null until bindApplication or setApplication runs, and every init call below passes it
     * on, so initApp must come after one of them.
     */
    private Application application;

    public static AppDataHelper getInstance() {
        return INSTANCE;
    }

    public void bindApplication(Application application) {
        this.application = application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    private Application getApplication() {
        return application;
    }

    /**
     * Order matters here: AppManager gets the Application first, then the Beta globals are set,
     * and only after that does Bugly.init run.
     */
    public void initApp() {
        Log.d("AppDataHelper", "onCreate() initApp");

        AppManager.getInstance().init(getApplication());
        initBeta();
        initHotfix();
        BuglyStrategy strategy = new BuglyStrategy();
        //App渠道号
        strategy.setAppChannel(WatchApplication.APP_CHANNEL);
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);
        HashMap<String, Object> map = new HashMap<>();
        // The TBS settings map is handed over before initX5Environment so that the speedy class
        // loader option is in place for that init.
        map.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(map);
        //x5内核初始化接口
        QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                // Only logs whether the X5 view finished initialising; the core callback below is
                // empty.
                Log.d("app", " onViewInitFinished is " + b);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        QbSdk.initX5Environment(getApplication(), preInitCallback);
        VideoCallPresenter.getInstance().init(getApplication());
    }

    private void initBeta() {
        // 设置 OTA SDk 全局变量
        Beta.autoInit = true;
        Beta.autoCheckUpgrade = false;
        // Delays Beta's automatic start by 1000 ms, one second, after init.
        Beta.initDelay = 1000;
        Beta.largeIconId = R.mipmap.ic_launcher;
        Beta.smallIconId = R.mipmap.ic_launcher;
        Beta.defaultBannerId = R.mipmap.ic_launcher;
        // Downloaded upgrade packages go to the public Downloads directory.
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Beta.showInterruptedStrategy = false;
        // Upgrade dialogs may appear only while MainActivity is showing.
        Beta.canShowUpgradeActs.add(MainActivity.class);
        Beta.autoDownloadOnWifi = false;
        Beta.enableNotification = true;
    }

    /**
     * Public, and also called from initApp before Bugly.init so that the hotfix flags are set
     * first.
     */
    public void initHotfix() {
        // 设置是否开启热更新能力
        Beta.enableHotfix = true;
        // 设置是否自动下载补丁
        Beta.canAutoDownloadPatch = true;
        // 设置是否自动合成补丁
        Beta.canAutoPatch = true;
        // 设置是否提示用户重启
        Beta.canNotifyUserRestart = false;

        Beta.betaPatchListener = new BetaPatchListener() {
            @Override
            public void onPatchReceived(String patchFileUrl) {
                Log.d("initHotfix", "onPatchReceived: 补丁下载地址" + patchFileUrl);
            }

            @Override
            public void onDownloadReceived(long savedLength, long totalLength) {
                // The percentage is savedLength*100/totalLength in long division, with a zero
                // total logged as 0%; for example 512 of 2048 bytes logs 25%.
                Log.d("initHotfix", "onDownloadReceived: " + String.format(Locale.getDefault(),
                        "%s %d%%",
                        Beta.strNotificationDownloading,
                        (int) (totalLength == 0 ? 0 : savedLength * 100 / totalLength)));
            }

            @Override
            public void onDownloadSuccess(String msg) {
                Log.d("initHotfix", "onDownloadSuccess: 补丁下载成功");
            }

            @Override
            public void onDownloadFailure(String msg) {
                Log.d("initHotfix", "onDownloadFailure: 补丁下载失败");
            }

            @Override
            public void onApplySuccess(String msg) {
                Log.d("initHotfix", "onApplySuccess: 补丁应用成功");
            }

            @Override
            public void onApplyFailure(String msg) {
                Log.d("initHotfix", "onApplyFailure: 补丁应用失败");
            }

            @Override
            public void onPatchRollback() {

            }
        };
        // 设置开发设备
        Bugly.setIsDevelopmentDevice(getApplication(), false);
    }
}
