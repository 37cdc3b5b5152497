/*
 * Stores push settings in two private SharedPreferences files: ifly_push_sdk for typed values
 * through setLong, setInt, setString and their getters, and ifly_push_sdk_client for client ids.
 * saveAsync writes client values to three places through Utility and this class: SD card, client
 * file and system settings. getClientString searches them in turn, so a value missing from one can
 * still be found in the next. Access normally goes through the lazily created singleton from
 * getInstance, and peekInstance returns it without creating one.
 */
package com.iflytek.pushclient.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public final class PushSettings {

    private Context context;

    private static PushSettings instance = null;

    private SharedPreferences prefs;

    private SharedPreferences clientPrefs;

    /**
     * 单例
     */
    public static PushSettings getInstance(Context context) {
        // Double-checked locking creates the instance once; later calls return it and ignore their
        // context argument.
        if (instance == null) {
            synchronized (PushSettings.class) {
                if (instance == null) {
                    instance = new PushSettings(context);
                }
            }
        }
        return instance;
    }

    public static PushSettings peekInstance() {
        return instance;
    }

    public PushSettings(Context context) {
        // Keeps the application context for the lazy preference lookups in the setters and
        // getters; both preference files are opened here.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("ifly_push_sdk",
                Context.MODE_PRIVATE);
        clientPrefs = context.getSharedPreferences(
                "ifly_push_sdk_client", Context.MODE_PRIVATE);
    }

    public void setLong(String key, long value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            // commit writes synchronously and its boolean result is ignored; exceptions are logged
            // and swallowed, as in the other setters.
            editor.commit();
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("PushSettings", "setSetting(" + key
                    + ", " + value + ")", e);
        }
    }

    public void setString(String key, String value) {
        if (value != null) {
            // Example: a\0b is stored as ab.
            value = value.replace("\0", "");// 去掉Null字符
        }

        try {
            if (null == prefs) {
                prefs = context.getSharedPreferences("ifly_push_sdk",
                        Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("PushSettings", "setSetting(" + key
                    + ", " + value + ")", e);
        }
    }

    public void setInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("PushSettings", "setSetting(" + key
                    + ", " + value + ")", e);
        }
    }

    public int getInt(String key, int defValue) {
        try {
            // Returns defValue when the key is missing or the lookup throws.
            defValue = prefs.getInt(key, defValue);
            // Every read logs the full contents of the ifly_push_sdk file.
            PushLog.logWarn("PushSettings", prefs.getAll().toString());
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("PushSettings", "getSetting()", e);
        }
        return defValue;
    }

    public long getLong(String key, long defValue) {
        try {
            defValue = prefs.getLong(key, defValue);
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("PushSettings", "getLongSetting()", e);

        }
        return defValue;
    }

    /**
     * 获取
     */
    public String getString2(String key, String defValue) {
        try {
            defValue = prefs.getString(key, defValue);
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("PushSettings", "getString()", e);
        }
        return defValue;
    }

    /**
     * 获取did/sid/appid
     * 依次从ifly_push_sdk_client配置文件、系统配置、sdcard中读取
     */

    @SuppressLint("NewApi")
    public String getClientString(String key) {
        // 先尝试在配置文件中取
        try {
            if (clientPrefs == null) {
                PushLog.logWarn("PushSettings",
                        "getSPString||msp was null,coreate first");
                clientPrefs = context.getSharedPreferences(
                        "ifly_push_sdk_client",
                        Context.MODE_PRIVATE);
            }
            // An empty stored string counts as missing and moves the lookup on to system settings.
            String spValue = clientPrefs.getString(key, "");
            PushLog.logWarn("PushSettings", "getSPString||spValue is:" + spValue);
            if (StringUtils.isNotEmpty(spValue)) {
                return spValue;
            }
        } catch (Exception e) {
            PushLog.logError("PushSettings", "getSPSetting : " + key + " error");
        }

        // 系统配置文件中取值
        String settingsValue = Utility.getSettingString(context, key);
        if (StringUtils.isNotEmpty(settingsValue)) {
            return settingsValue;
        }

        // 从sdcard中取值
        String sdcardValue = Utility.getSdCardString(context, key);
        if (StringUtils.isNotEmpty(sdcardValue)) {
            PushLog.logWarn("PushSettings", "getSPString||sdcardValue is:"
                    + sdcardValue);
            return sdcardValue;
        }

        // Returns null, not an empty string, when no source has a non-empty value.
        return null;
    }

    /**
     * 异步保存
     */
    public void saveAsync(final String key, final String value) {
        // Each call starts its own thread, so the value is not yet stored when the method returns,
        // and two calls for one key may finish in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushLog.logError("PushSettings", "key->value:" + key + "->"
                        + value);
                // Writes go to the SD card first, then the client file, then system settings.
                Utility.putSdCardString(context, key, value);
                setClientString(key, value);// 写入单独的push文件
                Utility.putSettingString(context, key, value);
            }
        }).start();
    }

    /**
     * 设置
     */
    public void setClientString(String key, String value) {
        if (value != null) {
            value = value.replace("\0", "");// 去掉Null字符
        }

        try {
            if (null == clientPrefs) {
                clientPrefs = context.getSharedPreferences(
                        "ifly_push_sdk_client",
                        Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = clientPrefs.edit();
            editor.putString(key, value);
            // Unlike saveAsync, this writes only the client file, on the calling thread.
            editor.commit();
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("PushSettings", "setSetting(" + key
                    + ", " + value + ")", e);
        }
    }


}
