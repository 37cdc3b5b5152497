/*
 * Holds one scanned access point as an immutable value: all fields are final and set once by the
 * constructor, which takes them ready-made rather than parsing JSON.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

/**
 * A Wi-Fi access point the phone sees, sent with the shared location ("wifis": bssid, ssid,
 * level in dBm).
 */
public class PhoneWifiInfo {
    private final String bssid;
    private final String ssid;
    private final int level;

    public PhoneWifiInfo(String bssid, String ssid, int level) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.level = level;
    }

    public String getBssid() { return bssid; }

    public String getSsid() { return ssid; }

    public int getLevel() { return level; }
}
