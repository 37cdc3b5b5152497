/*
 * Acts as the Tinker application delegate: it holds process-wide state for screens and calls, and
 * starts the third-party SDKs. The order is onBaseContextAttached, which installs MultiDex and
 * then Tinker, followed by onCreate. onCreate publishes the singleton in every process, but it
 * runs initAppWork only in the process named after the package. initAppWork sets the static Beta
 * upgrade and hotfix fields before Bugly.init, then starts the app managers, stores the language
 * preference, works out the Germany flag, and starts the X5 web core and CallManager. Callers
 * reach the shared lists and flags through getInstance(), which returns null until onCreate has
 * run.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obdalor.cn.R;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.obsalin.watch2.Iflytek.Framework.config.AppPathConfig;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.JCCall.CallManager;
import com.obsalin.watch2.Iflytek.UI.voice.ScanResultBean;
import com.obsalin.watch2.Iflytek.util.subscription.PrefHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WatchApplication extends DefaultApplicationLike {
    public static final String[] LAN = {"zh_cn", "en_us"};
    /**
     * Assigned in onCreate, so getInstance() returns null before that.
     */
    private static WatchApplication mInstance = null;
    /**
     * Filled once per main-process start by initAppWork; in other processes it keeps false.
     */
    public static boolean inGermany = false;
    private int jcCallStatus = 0;
    /**
     * Public and also returned by the getter, so all callers share and mutate this one list.
     */
    public List<ScanResultBean> scanResultsBean = new ArrayList<>();
    /**
     * Filled by addRNActivity and emptied by finishRNActivity.
     */
    private List<Activity> acousticWaveActivityList = new ArrayList<>();
    private Activity foregroundShowActivity = null;      //当前应用在前台显示的Activity

    public boolean isHasUnReadCount() {
        return hasUnReadCount;
    }

    public void setHasUnReadCount(boolean hasUnReadCount) {
        this.hasUnReadCount = hasUnReadCount;
    }

    /**
     * Public as well, so it can be read or written without the accessors above.
     */
    public boolean hasUnReadCount = false;
    private boolean hasAccept = false;

    public boolean isHasAccept() {
        return hasAccept;
    }

    public void setHasAccept(boolean hasAccept) {
        this.hasAccept = hasAccept;
    }

    public List<Activity> getAcousticWaveActivityList() {
        return acousticWaveActivityList;
    }

    /**
     * Replacing the list means activities added earlier are no longer finished by
     * finishRNActivity.
     */
    public void setAcousticWaveActivityList(List<Activity> acousticWaveActivityList) {
        this.acousticWaveActivityList = acousticWaveActivityList;
    }

    public Activity getForegroundShowActivity() {
        return foregroundShowActivity;
    }

    public void setForegroundShowActivity(Activity foregroundShowActivity) {
        this.foregroundShowActivity = foregroundShowActivity;
    }

    /**
     * The contains check keeps each activity at most once, so a repeated add does not make
     * finishRNActivity finish it twice.
     */
    public void addRNActivity(Activity activity) {
        if (!acousticWaveActivityList.contains(activity)) {
            acousticWaveActivityList.add(activity);
        }
    }

    //finish掉当前添加的RNActivity
    public void finishRNActivity() {
        if (acousticWaveActivityList == null || acousticWaveActivityList.size() <= 0) {
            return;
        }
        // finish() does not modify this list, so iterating while finishing is fine; null entries
        // are skipped.
        for (Activity activity : acousticWaveActivityList) {
            if (activity != null) {
                activity.finish();
            }
        }
        // Clearing drops the references, so finished activities are not held or finished again on
        // the next call.
        acousticWaveActivityList.clear();
    }

    public int getJcCallStatus() {
        return jcCallStatus;
    }

    /**
     * 设置当前是否正在电话状态
     */
    public void setJcCallStatus(int status) {
        jcCallStatus = status;
    }

    public List<ScanResultBean> getScanResultsBean() {
        return scanResultsBean;
    }

    public void setScanResultsBean(List<ScanResultBean> scanResultsBean) {
        this.scanResultsBean = scanResultsBean;
    }

    /**
     * 是否简体中文
     */
    public boolean isChinese() {
        // Defaults to true when nothing is stored; initAppWork overwrites the value on each
        // main-process start.
        return PrefHelper.getBoolean("isChinese", true);
    }

    public void setChinese(boolean isChinese) {
        PrefHelper.putBoolean("isChinese", isChinese);
    }

    public static WatchApplication getInstance() {
        return mInstance;
    }

    /**
     * 是否是在德国市场
     */
    public boolean isInGermany() {
        TelephonyManager tm =
                (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Holds MCC followed by MNC, and is empty when there is no registered network, in which
        // case mcc stays "".
        String mccMnc = tm.getNetworkOperator();
        String mcc = "";
        if (!TextUtils.isEmpty(mccMnc)) {
            // The first three characters are the MCC; for example, "26203" gives "262".
            mcc = mccMnc.substring(0, 3);
        }
        Locale locale = getApplication().getResources().getConfiguration().locale;
        String language = locale.getLanguage();

        // Either condition alone is enough: an English-language device on a "262" network still
        // returns true, and a German-language device with no network does too.
        if (language.equals("de") || mcc.equals("262")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only forwards the Tinker launch data to DefaultApplicationLike; all setup happens in
     * onBaseContextAttached and onCreate.
     */
    public WatchApplication(Application application, int tinkerFlags,
                            boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                            long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag,
                applicationStartElapsedTime, applicationStartMillisTime,
                tinkerResultIntent);
        // nothing to do
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the process check, so getInstance() works in every process even where
        // initAppWork is skipped.
        mInstance = this;
        // Other processes of the app carry other names, so the SDKs start only once. If
        // getProcessName fails and returns null, the comparison is false and nothing is
        // initialised.
        if (TextUtils.equals(getProcessName(android.os.Process.myPid()), getApplication().getPackageName())) {
            initAppWork();
        }
    }

    private void initAppWork() {
        // Both helpers only set static Beta fields; they run before Bugly.init so that
        // initialisation starts with this configuration.
        initBuglyUpgrade();
        initHotfix();
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);
        AppManager.getInstance().init(getApplication());
        Locale locale = getApplication().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Any Chinese locale counts, since getLanguage() returns "zh" for every region (e.g.
        // zh_TW). The result is persisted through PrefHelper.
        if (language.equals("zh")) {
            setChinese(true);
        } else {
            setChinese(false);
        }

        /**
         * 判断当前是否在德国市场
         */
        inGermany = isInGermany();

        // The TBS settings are handed to QbSdk before initX5Environment, which starts the X5 core.
        HashMap<String, Object> map = new HashMap();
        map.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(map);
        // Both callbacks only log or do nothing, so startup does not wait on or react to the X5
        // result.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                // x5内核初始化完成的回调
                Log.d("app", " onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {
            }
        };

        QbSdk.initX5Environment(getApplication(), cb);
        CallManager.getInstance().init(getApplication());
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex is installed on the base context before Beta.installTinker, and both happen
        // before onCreate touches any SDK class.
        MultiDex.install(base);

        Beta.installTinker(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callback) {
        getApplication().registerActivityLifecycleCallbacks(callback);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Beta.unInit();
    }

    /**
     * Walks the running-process list looking for an entry with this pid whose name equals the
     * package name; a null list yields false.
     */
    private boolean isMainProcess() {
        String mainProcessPackageName = getApplication().getPackageName();
        ActivityManager manager =
                (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> mActivityManager =
                manager.getRunningAppProcesses();
        if (mActivityManager == null) {
            return false;
        }
        for (int i = 0; i < mActivityManager.size(); i++) {
            ActivityManager.RunningAppProcessInfo appProcess = mActivityManager.get(i);
            if (appProcess.pid == android.os.Process.myPid()
                    && appProcess.processName.equals(mainProcessPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. That file pads the name with NUL characters,
     * and trim() strips them because they are below a space. Any error returns null; the finally
     * block always closes the reader.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {

                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 初始化bugly远程升级
     */
    private void initBuglyUpgrade() {
        // Beta initialises automatically, but autoCheckUpgrade=false means no upgrade check runs
        // at startup.
        Beta.autoInit = true;
        // 设置是否自动检查更新
        Beta.autoCheckUpgrade = false;
        // 设置初始化延迟时间（毫秒）
        Beta.initDelay = 1 * 1000;
        // 设置通知栏大图标，largeIconId为项目中的图片资源；
        Beta.largeIconId = R.mipmap.ic_launcher;
        // 设置状态栏小图标，smallIconId为项目中的图片资源id;
        Beta.smallIconId = R.mipmap.ic_launcher;
        // 设置更新弹窗默认展示的banner，defaultBannerId为项目中的图片资源Id;
        Beta.defaultBannerId = R.mipmap.ic_launcher;
        // 设置sd卡的下载目录
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(AppPathConfig.publicDirType);
        // Keep the upgrade strategy hidden if a download is interrupted.
        Beta.showInterruptedStrategy = false;
        // 只在MainActivity上显示更新弹窗
        Beta.canShowUpgradeActs.add(MainActivity.class);

        // Downloads are never started just because Wi-Fi is available; enableNotification still
        // shows progress in the notification bar.
        Beta.autoDownloadOnWifi = false;
        Beta.enableNotification = true;
    }

    /**
     * Called from initAppWork before Bugly.init. It turns on automatic patch download and merge,
     * and does not prompt the user to restart.
     */
    public void initHotfix() {
        Beta.enableHotfix = true;
        Beta.canAutoDownloadPatch = true;
        // 设置是否自动合成补丁
        Beta.canAutoPatch = true;
        // 设置是否提示用户重启
        Beta.canNotifyUserRestart = false;

        Beta.betaPatchListener = new BetaPatchListener() {
            @Override
            public void onPatchReceived(String path) {
                Log.d("initHotfix", "onPatchReceived: 补丁下载地址" + path);
            }

            @Override
            public void onDownloadReceived(long savedLength, long totalLength) {
                // The percentage is computed in long arithmetic before the cast, which avoids
                // overflow on large files; a zero total gives 0. For example, 512 of 2048 bytes
                // prints 25%.
                Log.d("initHotfix",
                        "onDownloadReceived: " + String.format(Locale.getDefault(),
                                "%s %d%%",
                                Beta.strNotificationDownloading,
                                (int) (totalLength == 0 ? 0
                                        : savedLength * 100 / totalLength)));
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
        // Runs after the listener is set, and reports this device to Bugly as not a development
        // device.
        Bugly.setIsDevelopmentDevice(getApplication(), false);
    }
}
