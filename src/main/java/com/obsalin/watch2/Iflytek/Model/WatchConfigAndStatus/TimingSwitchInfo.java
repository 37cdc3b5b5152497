/*
 * Holds a scheduled power-on time and power-off time, each with its own enable flag, parsed from a
 * comma-separated string or copied from another instance. An enable flag is read by comparing a
 * field with SWITCH_ON, so any text other than "1" counts as disabled.
 */
package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

import android.text.TextUtils;

import java.io.Serializable;

//定时开关信息
public class TimingSwitchInfo implements Serializable {

    public final static String SWITCH_ON = "1";
    public final static String SWITCH_OFF = "0";

    private static final long serialVersionUID = -4026424926381349972L;

    private long onTime; //定时开机时间
    private long offTime; //定时关机时间
    private boolean onEnable; //定时开机是否开启
    private boolean offEnable; //定时关机是否开启

    public TimingSwitchInfo(){}

    public TimingSwitchInfo(TimingSwitchInfo timingSwitchInfo) {
        setOnEnable(timingSwitchInfo.isOnEnable());
        setOnTime(timingSwitchInfo.getOnTime());
        setOffEnable(timingSwitchInfo.isOffEnable());
        setOffTime(timingSwitchInfo.getOffTime());
    }

    /**
     * With exactly three fields, the first one sets both enable flags, e.g. "1,28800,79200"
     * enables both; with four or more, each time follows its own flag and extra fields are
     * ignored. Any other count leaves both flags false and both times 0, and a non-numeric time
     * field throws NumberFormatException.
     */
    public TimingSwitchInfo(String data) {
        String[] strings = TextUtils.split(data, "[,]");

        if(strings.length == 3){
            setOnEnable(strings[0].equals(String.valueOf(SWITCH_ON)));
            setOffEnable(strings[0].equals(String.valueOf(SWITCH_ON)));
            setOnTime(Long.valueOf(strings[1]));
            setOffTime(Long.valueOf(strings[2]));
        }else if(strings.length >= 4){
            setOnEnable(strings[0].equals(String.valueOf(SWITCH_ON)));
            setOnTime(Long.valueOf(strings[1]));
            setOffEnable(strings[2].equals(String.valueOf(SWITCH_ON)));
            setOffTime(Long.valueOf(strings[3]));
        }
    }

    public long getOnTime() {
        return onTime;
    }

    public void setOnTime(long onTime) {
        this.onTime = onTime;
    }

    public long getOffTime() {
        return offTime;
    }

    public void setOffTime(long offTime) {
        this.offTime = offTime;
    }

    public boolean isOnEnable() {
        return onEnable;
    }

    public void setOnEnable(boolean onEnable) {
        this.onEnable = onEnable;
    }

    public boolean isOffEnable() {
        return offEnable;
    }

    public void setOffEnable(boolean offEnable) {
        this.offEnable = offEnable;
    }
}
