/*
 * Holds one watch Wi-Fi entry, built empty, parsed from JSON or copied. The copy constructor
 * starts from the empty state, so a missing source still yields usable strings.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A Wi-Fi network of the watch: the one it is joined to ("setwifi" in the watch config) or one of
 * the networks it sees (getwifis "list"). Same keys as the setwifi params: ssid, pwd, mac.
 */
public class WifiInfo implements Serializable {
    private static final long serialVersionUID = -2385120381962307711L;
    private String ssid;
    private String pwd;
    private String mac;

    /**
     * Starts every field as an empty string rather than null.
     */
    public WifiInfo() {
        setSsid("");
        setPwd("");
        setMac("");
    }

    /**
     * Unlike the empty constructor, a missing key here leaves that field null.
     */
    public WifiInfo(JSONObject json) {
        setSsid(json.getString("ssid"));
        setPwd(json.getString("pwd"));
        setMac(json.getString("mac"));
    }

    /** A null source gives an empty entry, as a config loaded without Wi-Fi has none */
    public WifiInfo(WifiInfo info) {
        // Runs first so the fields are already empty strings when info is null.
        this();
        if (info != null) {
            setSsid(info.getSsid());
            setPwd(info.getPwd());
            setMac(info.getMac());
        }
    }

    public String getSsid() { return ssid; }

    public void setSsid(String ssid) { this.ssid = ssid; }

    public String getPwd() { return pwd; }

    public void setPwd(String pwd) { this.pwd = pwd; }

    public String getMac() { return mac; }

    public void setMac(String mac) { this.mac = mac; }
}
