/*
 * A plain mutable bean with no parsing: both fields start null and change only through the
 * setters.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

import java.io.Serializable;

/**
 * A version of the app: its name (e.g. "1.2.0") and its release time in Unix seconds as a string.
 */
public class AppVersionInfo implements Serializable {
    private static final long serialVersionUID = 2252906512874300311L;
    private String versionName;
    /**
     * Kept as text, so comparing or formatting a release time means parsing it to a number first.
     */
    private String time;

    public String getVersionName() { return versionName; }

    public void setVersionName(String versionName) { this.versionName = versionName; }

    public String getTime() { return time; }

    public void setTime(String time) { this.time = time; }
}
