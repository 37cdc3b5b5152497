/*
 * Holds one Wi-Fi scan entry, built by RNPageActivity's receiver and read by
 * SoundWavesModule.getWifilist to build its JSON.
 */
package com.obdalor.cn.UI.voice;

public class WifiScanBean {
    private String ssid;
    private String bssid;
    /**
     * Signal strength in dBm as decimal text, such as "-55", copied from ScanResult.level.
     */
    private String level;
    /**
     * True when the frequency's first digit is 5.
     */
    private boolean is5GHz;
    private String capabilities;


    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean getIs5GHz() {
        return is5GHz;
    }

    public void setIs5GHz(boolean is5GHz) {
        this.is5GHz = is5GHz;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }
}
