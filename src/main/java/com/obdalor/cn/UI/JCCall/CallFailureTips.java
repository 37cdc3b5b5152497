/*
 * Formats the video_call_failed_tip string resource with the numeric detail type as its argument.
 */
package com.obdalor.cn.UI.JCCall;

import android.content.Context;

import com.obdalor.cn.R;

/**
 * The text shown when the watch answers a video-call request with a failure (type 1000); the
 * failure's detail type is shown with it.
 */
public class CallFailureTips {
    public static String getTipText(Context context, int detailType) {
        return context.getString(R.string.video_call_failed_tip, detailType);
    }
}
