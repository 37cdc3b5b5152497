/*
 * Persistent record of one download task, mapped to the download_task table through the @Column
 * annotations on its fields. The flags int combines low bits 0x01 to 0x10, tested by the isFlag
 * methods, with the visibility and kind bits defined in DownloadFlags. Extras are held twice: as a
 * Bundle for callers and as marshalled Parcel bytes in the extra column. setExtras keeps the bytes
 * in step with the Bundle, and getExtras lazily rebuilds the Bundle from the bytes.
 */
package com.iflytek.download.impl;

import android.os.Bundle;
import android.os.Parcel;

import com.iflytek.dbcache.annotation.Column;
import com.iflytek.dbcache.annotation.Table;
import com.iflytek.cache.DbEntity;

/**
 * DownloadTaskRecord is a descriptor containing complete information of a download record stored in
 * download's database including download type, retry count, current length, flags, etc.
 */
@Table(name = "download_task")
public class DownloadTaskRecord extends DbEntity {

    @Column(name = "url")
    protected String url;
    @Column(name = "desc")
    protected String description;
    @Column(name = "mime_type")
    protected String mimeType;
    @Column(name = "file_name")
    protected String fileName;
    @Column(name = "status")
    protected int status;
    /**
     * Defaults to -1 rather than 0; DownloadUtils maps 0 to the success string and -1 to the
     * unknown-error string.
     */
    @Column(name = "error_code")
    protected int errorCode = -1;
    @Column(name = "retry_cnt")
    protected int retryCount;
    @Column(name = "etag")
    protected String etag;
    @Column(name = "last_download")
    protected long lastDownloadTime;
    @Column(name = "file_path")
    protected String filePath;
    /**
     * Serialized form of extras; keep it written only through setExtras so it matches the Bundle.
     */
    @Column(name = "extra")
    protected byte[] extraBytes;
    @Column(name = "total_length")
    protected long totalLength;
    @Column(name = "current_length")
    protected long currentLength;
    @Column(name = "specified_path")
    protected String specifiedPath;
    @Column(name = "type")
    protected int type;
    @Column(name = "flag")
    protected int flags;
    @Column(name = "title")
    protected String title;

    protected Bundle extras;
    protected boolean checked;
    /**
     * Not stored: the start time of the task's request, the key its callbacks are matched by.
     */
    protected long timeKey;

    public long getTimeKey() {
        return timeKey;
    }

    public void setTimeKey(long timeKey) {
        this.timeKey = timeKey;
    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    public long getCurrentLength() {
        return this.currentLength;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getEtag() {
        return this.etag;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpecifiedPath() {
        return specifiedPath;
    }

    public void setSpecifiedPath(String specifiedPath) {
        this.specifiedPath = specifiedPath;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public long getTotalLength() {
        return this.totalLength;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isFlagOne() {
        return (flags & 0x01) == 0x01;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isFlagEight() {
        return (flags & 0x08) == 0x08;
    }

    public boolean isFlagSixteen() {
        return (flags & 0x10) == 0x10;
    }

    public boolean isFlagTwo() {
        return (flags & 0x02) == 0x02;
    }

    public boolean isFlagFour() {
        return (flags & 0x04) == 0x04;
    }

    /**
     * Sets or clears only bit 0x01 and leaves the visibility, kind and other bits untouched.
     */
    public void setFlagOne(boolean flag) {
        if (flag) {
            flags |= 0x01;
        } else {
            flags &= ~0x01;
        }
    }

    /**
     * Keeps only bits 32 and 64; for example, flags 0x40061 give 0x60.
     */
    public int getModeBits() {
        return flags & DownloadFlags.FLAG_VISIBLITY_MASK;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Replaces every bit at once, including the visibility and kind bits.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    public long getLastDownloadTime() {
        return this.lastDownloadTime;
    }

    public void setLastDownloadTime(long mLastDownloadTime) {
        this.lastDownloadTime = mLastDownloadTime;
    }

    /**
     * Unmarshals lazily on first access. If extraBytes is null, extras stays null and the attempt
     * repeats on later calls.
     */
    public Bundle getExtras() {
        if (extras == null) {
            unmarshalExtras(extraBytes);
        }
        return extras;
    }

    private void unmarshalExtras(byte[] data) {
        Parcel parcel = null;
        if (data == null) {
            extras = null;
            return;
        }
        try {
            parcel = Parcel.obtain();
            // After unmarshall the read position is at the end of the data, so it must be reset to
            // 0 before readBundle or the read finds nothing.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            extras = parcel.readBundle();
        } finally {
            if (parcel != null) {
                // The parcel is recycled in the finally block so it returns to the pool even if
                // reading fails.
                parcel.recycle();
            }
        }
    }

    /**
     * A null Bundle yields null bytes, so clearing extras also clears the stored column.
     */
    private byte[] marshalExtras() {
        Parcel parcel = null;
        if (extras == null) {
            return null;
        }
        try {
            parcel = Parcel.obtain();
            extras.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
        // The bytes are re-marshalled right away, so the field saved to the database matches the
        // Bundle just set. Later changes made to that Bundle are not reflected until setExtras is
        // called again.
        extraBytes = marshalExtras();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        // Only the location fields (url, file path, specified path and file name) appear, each
        // after a tag.
        return "<mUrl>" + this.url +
                "<tempFile>" + this.filePath +
                "<mSpecifiedPath>" + this.specifiedPath +
                "<mFileName>" + this.fileName;
    }
}
