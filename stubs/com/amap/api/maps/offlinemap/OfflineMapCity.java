// Stand-in for AMap (Gaode) SDK: one city of the offline map list and its download state
// (0 downloading, 1 unzipping, 2 waiting, 3 paused, 4 done, 6 not downloaded).
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {
    private final String city;
    private final String pinyin;
    private final String jianpin;
    private final long size;
    private int state = 6;
    private int completeCode;

    public OfflineMapCity(String city, String pinyin, String jianpin, long size) {
        this.city = city;
        this.pinyin = pinyin;
        this.jianpin = jianpin;
        this.size = size;
    }

    public String getCity() { return city; }

    public String getPinyin() { return pinyin; }

    public String getJianpin() { return jianpin; }

    public long getSize() { return size; }

    public int getState() { return state; }

    public void setState(int state) { this.state = state; }

    public int getcompleteCode() { return completeCode; }

    public void setCompleteCode(int completeCode) { this.completeCode = completeCode; }
}
