/*
 * Holds one watch's settings: alert mode, photo sync mode, volume, a row of on/off switches, the
 * scheduled power on/off times, the current WiFi and a mobile data limit. It is built empty,
 * copied from another instance, or read from a fastjson object together with a watch id. The
 * switches travel as a single comma-separated string: setSwitches fills the switch fields by
 * position and getSwitches writes them back in the same order.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class WatchConfigInfo implements Serializable {

    public static final int STATUS_ON = 1;
    public static final int STATUS_OFF = 0;

    public static final int ALERT_MODE_MUTE = 1;
    public static final int ALERT_MODE_SHAKE = 2;
    public static final int ALERT_MODE_RING = 3;
    public static final int ALERT_MODE_RING_AND_SHAKE = 4;

    public static final int PIC_SYNC_MODE_NO_SYNC = 1; //照片不同步
    public static final int PIC_SYNC_MODE_ONLY_WIFI = 2; //仅WiFi下同步照片

    /**
     * Each QUICK_SWITCH_* value equals the position of its switch in the string handled by
     * setSwitches and getSwitches, e.g. position 4 is disAllowShutdown.
     */
    public static final int QUICK_SWITCH_STRANGECALL = 0; //陌生来电开关
    public static final int QUICK_SWITCH_NO_DISTURB = 1; //勿扰模式
    public static final int QUICK_SWITCH_RESERVE_POWER = 2; //预留电量
    public static final int QUICK_SWITCH_CALL_POSITION = 3; //亲友定位开关
    public static final int QUICK_SWITCH_DISALLOW_SHUTDOWN = 4; //禁止关机
    public static final int QUICK_SWITCH_AUTO_ANSWER = 5; //自动接通
    public static final int QUICK_SWITCH_POWER_SAVE_MODE = 6; //节电模式
    public static final int QUICK_SWITCH_AUTO_DELETE_TIMEOUT_SCHEDULE = 7; //自动清除过期闹钟指令
    public static final int QUICK_SWITCH_ACCURATE_WALK_NUM_MODE = 8; //精确计步模式
    public static final int QUICK_SWITCH_VOLTE_MODE = 9; //静音状态下使用VoLTE(融合通信)功能
    public static final int QUICK_SWITCH_DATA_LIMIT_MODE = 10; //开启移动数据流量限制

    private static final long serialVersionUID = 4212168235005515794L;

    private String watchId;
    private int disAllowShutdown; //禁止关机
    private int alertMode; //提示模式 1:静音 2：振动 3：响铃 4：响铃+振动
    /**
     * Starts at 2, the only-WiFi value in the field comment. The JSON constructor overwrites it,
     * with 0 when "pic_sync_mode" is absent because getIntValue defaults to 0.
     */
    private int picSyncMode = ALERT_MODE_SHAKE; //照片同步模式 1:不同步照片 2：仅wifi下同步
    private int volume; //音量
    private int strangeCall; //陌生来电 0：关闭 1：开启
    private int noDisturb; //勿扰模式 0：关闭 1：开启
    private int reservePower; //预留电量 0：关闭 1：开启
    private int callPosition; //亲友定位 0：关闭 1：开启
    private int autoAnswer; //自动接通 0：关闭 1：开启
    private int powerSaveMode; //节电模式 0：关闭 1：开启
    /**
     * Set by the JSON constructor from the "enable" entry of the "setwifi" object, not from the
     * switches string.
     */
    private int wifiEnable; //当前是否接入wifi 0：未接入 1：已接入
    private int autoDeleteTimeoutSchedule; //自动清除过期闹钟指令 0：关闭 1：开启
    private int accurateWalkNumMode; //精确计步模式 0：关闭 1：开启
    private int voLTEMode; //静音状态下使用VoLTE(融合通信)功能 0：关闭 1：开启
    private int dataLimitMode; //开启移动数据流量限制 0：关闭 1：开启
    /**
     * Read from its own JSON key, while the matching dataLimitMode flag comes only from position
     * 10 of the switches string.
     */
    private int dataLimitNumber; //移动数据流量限制值

    private WifiInfo currentWifiInfo; //当前接入的wifi
    private TimingSwitchInfo timingSwitchInfo;

    public WatchConfigInfo() {
    }

    /**
     * Copies every field. The timing switch object is shared with the source, while the WiFi info
     * goes through getCurrentWifiInfo and so arrives as a newly built WifiInfo.
     */
    public WatchConfigInfo(WatchConfigInfo watchConfigInfo) {
        setWatchId(watchConfigInfo.getWatchId());
        setDisAllowShutdown(watchConfigInfo.getDisAllowShutdown());
        setAlertMode(watchConfigInfo.getAlertMode());
        setPicSyncMode(watchConfigInfo.getPicSyncMode());
        setVolume(watchConfigInfo.getVolume());
        setStrangeCall(watchConfigInfo.getStrangeCall());
        setNoDisturb(watchConfigInfo.getNoDisturb());
        setReservePower(watchConfigInfo.getReservePower());
        setCallPosition(watchConfigInfo.getCallPosition());
        setAutoAnswer(watchConfigInfo.getAutoAnswer());
        setPowerSaveMode(watchConfigInfo.getPowerSaveMode());
        setCurrentWifiInfo(watchConfigInfo.getCurrentWifiInfo());
        setWifiEnable(watchConfigInfo.getWifiEnable());
        setAutoDeleteTimeoutSchedule(watchConfigInfo.getAutoDeleteTimeoutSchedule());
        setTimingSwitchInfo(watchConfigInfo.getTimingSwitchInfo());
        setAccurateWalkNumMode(watchConfigInfo.getAccurateWalkNumMode());
        setVoLTEMode(watchConfigInfo.getVoLTEMode());
        setDataLimitMode(watchConfigInfo.getDataLimitMode());
        setDataLimitNumber(watchConfigInfo.getDataLimitNumber());
    }

    /**
     * A null "switches" string throws in setSwitches, and a missing "setwifi" object leaves
     * wifiInfo null so reading "enable" from it throws. disAllowShutdown and the other switch
     * fields are set only through the switches string, so one with fewer than eight fields leaves
     * them all at 0.
     */
    public WatchConfigInfo(String watchId, JSONObject jsonObject) {
        setWatchId(watchId);
        setAlertMode(jsonObject.getIntValue("alertmode"));
        setPicSyncMode(jsonObject.getIntValue("pic_sync_mode"));
        setVolume(jsonObject.getIntValue("volume"));

        setSwitches(jsonObject.getString("switches"));

        setTimingSwitchInfo(new TimingSwitchInfo(jsonObject.getString("timingswitch")));

        JSONObject wifiInfo = jsonObject.getJSONObject("setwifi");
        setWifiEnable(wifiInfo.getIntValue("enable"));
        setCurrentWifiInfo(new WifiInfo(wifiInfo));
        setDataLimitNumber(jsonObject.getIntValue("mobile_data_traffic_limit"));
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public int getDisAllowShutdown() {
        return disAllowShutdown;
    }

    public void setDisAllowShutdown(int disAllowShutdown) {
        this.disAllowShutdown = disAllowShutdown;
    }

    public int getAlertMode() {
        return alertMode;
    }

    public void setAlertMode(int alertMode) {
        this.alertMode = alertMode;
    }

    public int getPicSyncMode() {
        return picSyncMode;
    }

    public void setPicSyncMode(int picSyncMode) {
        this.picSyncMode = picSyncMode;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getStrangeCall() {
        return strangeCall;
    }

    public void setStrangeCall(int strangeCall) {
        this.strangeCall = strangeCall;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public int getReservePower() {
        return reservePower;
    }

    public void setReservePower(int reservePower) {
        this.reservePower = reservePower;
    }

    public int getCallPosition() {
        return callPosition;
    }

    public void setCallPosition(int callPosition) {
        this.callPosition = callPosition;
    }

    public int getAutoAnswer() {
        return autoAnswer;
    }

    public void setAutoAnswer(int autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    public int getPowerSaveMode() {
        return powerSaveMode;
    }

    public void setPowerSaveMode(int powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public int getAccurateWalkNumMode() {
        return accurateWalkNumMode;
    }

    public void setAccurateWalkNumMode(int accurateWalkNumMode) {
        this.accurateWalkNumMode = accurateWalkNumMode;
    }

    public int getVoLTEMode() {
        return voLTEMode;
    }

    public void setVoLTEMode(int voLTEMode) {
        this.voLTEMode = voLTEMode;
    }

    public int getDataLimitMode() {
        return dataLimitMode;
    }

    public void setDataLimitMode(int dataLimitMode) {
        this.dataLimitMode = dataLimitMode;
    }

    /**
     * Returns a new WifiInfo built from the stored one rather than the stored reference, whereas
     * setCurrentWifiInfo keeps the exact reference it is given.
     */
    public WifiInfo getCurrentWifiInfo() {
        return new WifiInfo(currentWifiInfo);
    }

    public void setCurrentWifiInfo(WifiInfo currentWifiInfo) {
        this.currentWifiInfo = currentWifiInfo;
    }

    public int getWifiEnable() {
        return wifiEnable;
    }

    public void setWifiEnable(int wifiEnable) {
        this.wifiEnable = wifiEnable;
    }

    public int getAutoDeleteTimeoutSchedule() {
        return autoDeleteTimeoutSchedule;
    }

    public void setAutoDeleteTimeoutSchedule(int autoDeleteTimeoutSchedule) {
        this.autoDeleteTimeoutSchedule = autoDeleteTimeoutSchedule;
    }

    /**
     * Returns the stored object itself, so changes made through it alter this config.
     */
    public TimingSwitchInfo getTimingSwitchInfo() {
        return timingSwitchInfo;
    }

    public void setTimingSwitchInfo(TimingSwitchInfo timingSwitchInfo) {
        this.timingSwitchInfo = timingSwitchInfo;
    }

    public int getDataLimitNumber() {
        return dataLimitNumber;
    }

    public void setDataLimitNumber(int dataLimitNumber) {
        this.dataLimitNumber = dataLimitNumber;
    }

    /**
     * String.split drops trailing empty strings, so "0,1,0,0,0,1,0,1,," counts as 8 fields. With
     * fewer than eight fields it returns with nothing changed. With exactly eight, e.g.
     * "0,1,0,0,0,1,0,1", positions 0-7 are set and accurateWalkNumMode, voLTEMode and
     * dataLimitMode keep their earlier values. Each extra field up to eleven sets one more flag,
     * and anything after the eleventh is ignored. A non-numeric field throws NumberFormatException
     * after the earlier positions have already been stored, and null data throws
     * NullPointerException.
     */
    public void setSwitches(String data) {
        String[] switches = data.split(",");

        if (switches.length < 8) {
            return;
        }

        setStrangeCall(Integer.valueOf(switches[0]));
        setNoDisturb(Integer.valueOf(switches[1]));
        setReservePower(Integer.valueOf(switches[2]));
        setCallPosition(Integer.valueOf(switches[3]));
        setDisAllowShutdown(Integer.valueOf(switches[4]));
        setAutoAnswer(Integer.valueOf(switches[5]));
        setPowerSaveMode(Integer.valueOf(switches[6]));
        setAutoDeleteTimeoutSchedule(Integer.valueOf(switches[7]));

        // Positions 8 to 10 are optional, so a string carrying only the first eight switches still
        // parses.
        if(switches.length >= 9){
            setAccurateWalkNumMode(Integer.valueOf(switches[8]));
        }

        if(switches.length >= 10){
            setVoLTEMode(Integer.valueOf(switches[9]));
        }

        if(switches.length >= 11){
            setDataLimitMode(Integer.valueOf(switches[10]));
        }
    }

    /**
     * Always writes all eleven fields in the order setSwitches reads them, e.g. a fresh instance
     * gives "0,0,0,0,0,0,0,0,0,0,0". Feeding the result back into setSwitches therefore restores
     * every switch.
     */
    public String getSwitches() {
        return String.valueOf(strangeCall) + "," + noDisturb + "," + reservePower + "," + callPosition + ","
                + disAllowShutdown + "," + autoAnswer + "," + powerSaveMode + "," + autoDeleteTimeoutSchedule
                + "," + accurateWalkNumMode + "," + voLTEMode + "," + dataLimitMode;
    }
}
