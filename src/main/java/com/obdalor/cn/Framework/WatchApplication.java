/*
 * Application entry point that keeps a static reference to itself and holds process-wide state
 * shared across screens: jcCallStatus, Wi-Fi scan results, the unread flag, the foreground
 * activity and a list of activities to finish together. attachBaseContext installs MultiDex and
 * Tinker, then, in the main process only, hands itself to AppDataHelper. onCreate sets mInstance,
 * loads preferences, stores the language and Germany checks, and starts the SDKs through
 * AppDataHelper.initApp only when the stored policy flag is true. isInMainProcess compares the
 * process name with the package name, so other processes skip this setup.
 */
package com.obdalor.cn.Framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obdalor.cn.UI.voice.WifiScanBean;
import com.tencent.bugly.beta.Beta;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WatchApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before that point.
     */
    private static WatchApplication mInstance = null;
    public static final String[] LAN = {
            "zh_cn",
            "en_us"
    };

    public static final String APP_CHANNEL = "domestic";
    public static boolean inGermany = false;
    private int jcCallStatus = 0;
    public List<WifiScanBean> scanResultsBean = new ArrayList<>();

    /**
     * Filled by addRNActivity, which skips duplicates, and emptied by finishRNActivity after
     * finishing every entry.
     */
    private List<Activity> acousticWaveActivityList = new ArrayList<>();// 当前RN有声波弹框的Activity

    public boolean isHasAccept() {
        return hasAccept;
    }

    public void setHasAccept(boolean hasAccept) {
        this.hasAccept = hasAccept;
    }

    private boolean hasAccept = false;

    public Activity getForegroundShowActivity() {
        return foregroundShowActivity;
    }

    public void setForegroundShowActivity(Activity foregroundShowActivity) {
        this.foregroundShowActivity = foregroundShowActivity;
    }

    private Activity foregroundShowActivity = null;

    // 根据情况设置无未读消息  true  有消息   false 无消息
    public boolean hasUnReadCount = false;

    public void addRNActivity(Activity activity) {
        if (!acousticWaveActivityList.contains(activity)) acousticWaveActivityList.add(activity);
    }

    /**
     * Finishes each registered non-null activity and then clears the list, so a second call finds
     * nothing to do.
     */
    public void finishRNActivity() {
        if (acousticWaveActivityList != null && acousticWaveActivityList.size() > 0) {
            for (Activity acousticWaveActivity : acousticWaveActivityList)
                if (acousticWaveActivity != null) acousticWaveActivity.finish();
            acousticWaveActivityList.clear();
        }
    }

    public int getJcCallStatus() {
        return jcCallStatus;
    }

    public void setJcCallStatus(int jcCallStatus) {
        this.jcCallStatus = jcCallStatus;
    }

    public List<WifiScanBean> getScanResultsBean() {
        return scanResultsBean;
    }

    public void setScanResultsBean(List<WifiScanBean> scanResultsBean) {
        this.scanResultsBean = scanResultsBean;
    }

    public boolean isHasUnReadCount() {
        return hasUnReadCount;
    }

    public void setHasUnReadCount(boolean hasUnReadCount) {
        this.hasUnReadCount = hasUnReadCount;
    }

    /**
     * Defaults to true when nothing is stored, but initAppWork overwrites the flag from the system
     * locale on every main-process start.
     */
    public boolean isChinese() {
        return PrefsHelper.getBoolean("isChinese", true);//可根据自己实际业务场景决定默认中文还是英文
    }

    public void setChinese(boolean chinese) {
        PrefsHelper.putBoolean("isChinese", chinese);
    }

    public static WatchApplication getInstance() {
        return mInstance;
    }

    public boolean isInGermany() {
        // getNetworkOperator gives the MCC followed by the MNC, so the first three characters are
        // the country code; for example "26201" gives "262" and returns true. With no operator,
        // mcc stays empty and only the locale language decides, so "de" still returns true.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        String mcc = "";
        if (!TextUtils.isEmpty(networkOperator)) {
            mcc = networkOperator.substring(0, 3);
        }

        if (mcc.equals("262")|| getResources().getConfiguration().locale.getLanguage().equals("de")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the main-process check so that getInstance works in every process.
        mInstance = this;
        if (isInMainProcess()) {//在主进程初始化app数据，不同的进程可能需要初始化不一样的数据！
            // Must run before initApp because it calls PrefsHelper.init, and the policy flag read
            // below depends on that.
            initAppWork();
            AppDataHelper.getInstance().setApplication(this);
            AppManager.getInstance().setContext(this);
            // When the stored policy flag is false, startup skips initApp entirely and no SDK is
            // started here.
            if (PrefsHelper.getBoolean("KEY_POLICY_AGREED", false)) {
                AppDataHelper.getInstance().initApp();
            }
        }
    }

    private void initAppWork() {
        PrefsHelper.init(this);
        // Only a "zh" language stores true, so zh_TW counts as Chinese while en or de store false.
        if (this.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            setChinese(true);
        } else {
            setChinese(false);
        }
        inGermany = isInGermany();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before Tinker and before AppDataHelper is touched, so classes in
        // secondary dex files can load.
        MultiDex.install(this);
        Beta.installTinker();
        if (isInMainProcess()) {//在主进程初始化app数据，不同的进程可能需要初始化不一样的数据！
            AppDataHelper.getInstance().bindApplication(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Beta.unInit();
    }

    /**
     * The main process carries exactly the package name; a process declared with its own name,
     * such as package:push, or a null name returns false.
     */
    private boolean isInMainProcess() {
        int pid = android.os.Process.myPid();
        // From Android 9 the framework names the process; /proc need not be readable.
        String processName = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                ? Application.getProcessName() : getProcessName(pid);
        String packageName = getPackageName();
        return TextUtils.equals(processName, packageName);
    }

    /**
     * Reads the process command line, whose arguments are NUL-separated; trim strips trailing NUL
     * padding because NUL sorts below space. Returns null if the file cannot be read.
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

}
