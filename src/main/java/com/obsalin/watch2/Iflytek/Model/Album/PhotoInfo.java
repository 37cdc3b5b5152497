/*
 * Holds one album entry read from a fastjson object; the constructor reads every field once and
 * the getters only return them, so nothing changes after parsing.
 */
package com.obsalin.watch2.Iflytek.Model.Album;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * One photo of a watch album: its id (ids grow with time, so they order the album), the url the
 * file is downloaded from and the time it was taken ("time", Unix seconds).
 */
public class PhotoInfo implements Serializable {
    private static final long serialVersionUID = -4726015837461289934L;
    private long id;
    private String downloadFileUrl;
    private Date createTime;

    public PhotoInfo(JSONObject json) {
        id = json.getLongValue("id");
        downloadFileUrl = json.getString("url");
        // Date counts milliseconds, so seconds are scaled: 1600000000 becomes 1600000000000. A
        // missing time reads as 0, the epoch.
        createTime = new Date(json.getLongValue("time") * 1000L);
    }

    public long getId() { return id; }

    public String getDownloadFileUrl() { return downloadFileUrl; }

    public Date getCreateTime() { return createTime; }
}
