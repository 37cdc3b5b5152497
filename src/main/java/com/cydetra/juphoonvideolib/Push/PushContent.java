/*
 * Holds the five string fields of a push payload, filled by Gson from JSON keys matching the field
 * names, and implements Parcelable so the push receivers can attach it as an Intent extra.
 */
package com.cydetra.juphoonvideolib.Push;

import android.os.Parcel;
import android.os.Parcelable;

public class PushContent implements Parcelable {

    /**
     * Parcel and Intent use CREATOR to rebuild instances; it delegates to the Parcel constructor.
     */
    public static final Creator<PushContent> CREATOR = new Creator<PushContent>() {
        @Override
        public PushContent createFromParcel(Parcel source) {
            return new PushContent(source);
        }

        @Override
        public PushContent[] newArray(int size) {
            return new PushContent[size];
        }
    };
    private String callid;
    private String caller;
    private String resend;
    private String to;
    private String calltype;

    /**
     * Reads the five strings in exactly the order writeToParcel writes them; changing one order
     * without the other mixes up the fields.
     */
    protected PushContent(Parcel in) {
        callid = in.readString();
        caller = in.readString();
        resend = in.readString();
        to = in.readString();
        calltype = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callid);
        dest.writeString(caller);
        dest.writeString(resend);
        dest.writeString(to);
        dest.writeString(calltype);
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCaller() {
        return caller;
    }

    @Override
    public String toString() {
        return "PushContent{" +
                "callid='" + callid + '\'' +
                ", caller='" + caller + '\'' +
                ", resend='" + resend + '\'' +
                ", to='" + to + '\'' +
                ", calltype='" + calltype + '\'' +
                '}';
    }
}
