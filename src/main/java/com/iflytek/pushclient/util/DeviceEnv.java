/*
 * Reads details of the running app and device: the app version name, the Wi-Fi MAC address and a
 * carrier name derived from the SIM operator code.
 */
package com.iflytek.pushclient.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.apache.http.HttpHost;

final public class DeviceEnv {
    private static HttpHost httpHost;

    /**
     * Returns null when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            String name = packageInfo.versionName;
            versionName = name;
        } catch (Exception e) {
            PushLog.logErrorWithThrowable("Push_Enviroment",
                    "getMyVersionName()", e);
            versionName = null;
        }

        return versionName;
    }

    /**
     * Any exception while reaching the Wi-Fi service or its connection info yields an empty
     * string.
     */
    public static String getMacAddress3(Context context) {
        String macAdress = "";

        try {
            WifiManager wifiManager = ((WifiManager) context
                    .getSystemService("wifi"));
            android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
            macAdress = info.getMacAddress();
        } catch (Exception e) {
            macAdress = "";
        }

        return macAdress;
    }

    /**
     * Maps the SIM operator code from TelephonyManager to one of four carrier names in Chinese by
     * exact string match; any other code, including an empty one, gives an empty string.
     */
    public static String getOperatorName(Context context) {
        String operator = ((TelephonyManager) context
                .getSystemService("phone")).getSimOperator();
        String operator_name = "";
        // The negated first test sends codes 46000, 46002 and 46007 to the else branch, and the
        // else-if chain handles the rest.
        if (!"46000".equals(operator) && !"46002".equals(operator)
                && !"46007".equals(operator)) {
            if ("46001".equals(operator) || "46006".equals(operator)) {
                operator_name = "中国联通";
            } else if ("46003".equals(operator) || "46005".equals(operator)) {
                operator_name = "中国电信";
            } else if ("46020".equals(operator)) {
                operator_name = "中国铁通";
            }
        } else {
            operator_name = "中国移动";
        }

        return operator_name;
    }
}
