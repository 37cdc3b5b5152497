/*
 * Carries a snapshot of one download task's state to observers and through Parcel as a Parcelable.
 * It can be filled from a Parcel, copied from another instance, or built from a
 * DownloadTaskRecord, where isFlagEight becomes range, isFlagOne becomes visibility and
 * getModeBits becomes netType. writeToParcel and the Parcel constructor must write and read the
 * fields in the same order, with booleans as 1 or 0. getPercent derives a whole-number percentage
 * from the two byte counts.
 */
package com.iflytek.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.iflytek.download.impl.DownloadTaskRecord;

public class DownloadObserverInfo implements Parcelable {
    private int type;

    private String title;

    private String url;

    private String filePath;

    private String specifiedPath;

    private String desc;

    private String mimeType;

    /**
     * -1 is the status until one is set; the download helper's dispatchStatus matches none of its
     * codes for it, so such an info changes nothing there.
     */
    private int status = -1;

    private long totalBytes;

    private long currentBytes;

    /**
     * Also -1 by default; the download helper's dispatchAdded treats any non-zero code as an
     * error, so an unset code counts as one there.
     */
    private int errorCode = -1;

    private long lastDownloadTime;

    /**
     * Taken from isFlagOne when built from a record, the same flag DownloadNotification requires
     * for every status class.
     */
    private boolean visibility;

    private boolean range;

    private int netType;

    private Bundle extra;

    /**
     * Reads in exactly the order writeToParcel writes, including extra before netType and
     * lastDownloadTime; any change to one side must be mirrored in the other.
     */
    public DownloadObserverInfo(Parcel in) {
        this.type = in.readInt();
        this.title = in.readString();
        this.url = in.readString();
        this.filePath = in.readString();
        this.specifiedPath = in.readString();
        this.desc = in.readString();
        this.mimeType = in.readString();
        this.status = in.readInt();
        this.totalBytes = in.readLong();
        this.currentBytes = in.readLong();
        this.errorCode = in.readInt();
        this.range = in.readInt() == 1;
        this.visibility = in.readInt() == 1;
        this.extra = in.readBundle();
        this.netType = in.readInt();
        this.lastDownloadTime = in.readLong();
    }

    /**
     * Field-by-field copy; the extra Bundle is shared with the source rather than duplicated, so
     * changing its contents affects both instances.
     */
    public DownloadObserverInfo(DownloadObserverInfo observerInfo) {
        this.type = observerInfo.getType();
        this.title = observerInfo.getTitle();
        this.url = observerInfo.getUrl();
        this.filePath = observerInfo.getFilePath();
        this.specifiedPath = observerInfo.getSpecifiedPath();
        this.desc = observerInfo.getDesc();
        this.mimeType = observerInfo.getMimeType();
        this.status = observerInfo.getStatus();
        this.totalBytes = observerInfo.getTotleBytes();
        this.currentBytes = observerInfo.getCurrentBytes();
        this.errorCode = observerInfo.getErrorCode();
        this.range = observerInfo.isRange();
        this.visibility = observerInfo.isVisibility();
        this.extra = observerInfo.getExtra();
        this.lastDownloadTime = observerInfo.getLastDownloadTime();
        this.netType = observerInfo.getNetType();
    }

    /**
     * Maps record getters onto fields; netType receives the record's mode bits, not a separate
     * network value.
     */
    public DownloadObserverInfo(DownloadTaskRecord downloadTask) {
        this.type = downloadTask.getType();
        this.title = downloadTask.getTitle();
        this.url = downloadTask.getUrl();
        this.filePath = downloadTask.getFilePath();
        this.specifiedPath = downloadTask.getSpecifiedPath();
        this.desc = downloadTask.getDescription();
        this.mimeType = downloadTask.getMimeType();
        this.status = downloadTask.getStatus();
        this.totalBytes = downloadTask.getTotalLength();
        this.currentBytes = downloadTask.getCurrentLength();
        this.errorCode = downloadTask.getErrorCode();
        this.range = downloadTask.isFlagEight();
        this.visibility = downloadTask.isFlagOne();
        this.extra = downloadTask.getExtras();
        this.lastDownloadTime = downloadTask.getLastDownloadTime();
        this.netType = downloadTask.getModeBits();
    }

    public DownloadObserverInfo() {
    }

    public String getSpecifiedPath() {
        return specifiedPath;
    }

    public void setSpecifiedPath(String specifiedPath) {
        this.specifiedPath = specifiedPath;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Writes totalBytes, which getPercent uses as its divisor.
     */
    public void setTotleBytes(final long totleBytes) {
        this.totalBytes = totleBytes;
    }

    public long getTotleBytes() {
        return totalBytes;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getLastDownloadTime() {
        return lastDownloadTime;
    }

    public void setLastDownloadTime(long lastDownloadTime) {
        this.lastDownloadTime = lastDownloadTime;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(final int netType) {
        this.netType = netType;
    }

    public Bundle getExtra() {
        return extra;
    }

    public void setExtra(Bundle extra) {
        this.extra = extra;
    }

    /**
     * Truncates toward zero: 512 of 2048 bytes gives 25, and 999 of 1000 gives 99. A zero total
     * returns 0 instead of dividing by zero; nothing caps the result, so currentBytes above
     * totalBytes yields more than 100.
     */
    public int getPercent() {
        if (totalBytes == 0) {
            return 0;
        } else {
            return (int) (currentBytes * 1.0 / totalBytes * 100);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeString(specifiedPath);
        dest.writeString(desc);
        dest.writeString(mimeType);
        dest.writeInt(status);
        dest.writeLong(totalBytes);
        dest.writeLong(currentBytes);
        dest.writeInt(errorCode);
        // Booleans go out as 1 or 0, and the Parcel constructor turns them back by comparing with
        // 1.
        dest.writeInt(range ? 1 : 0);
        dest.writeInt(visibility ? 1 : 0);
        dest.writeBundle(extra);
        dest.writeInt(netType);
        dest.writeLong(lastDownloadTime);
    }

    /**
     * Android requires this static CREATOR to rebuild instances; createFromParcel delegates to the
     * Parcel constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<DownloadObserverInfo> CREATOR = new Creator<DownloadObserverInfo>() {
        @Override
        public DownloadObserverInfo createFromParcel(final Parcel source) {
            return new DownloadObserverInfo(source);
        }

        @Override
        public DownloadObserverInfo[] newArray(final int size) {
            return new DownloadObserverInfo[size];
        }
    };
}
