package com.obsalin.watch2.Iflytek.Framework.Location;

import android.app.Activity;

import com.obdalor.cn.R;

/**
 * Turns a location error code of the map's locating service into a hint the user can act on.
 */
public class AMapLocationErrorHelper {

    public static String getLocationError(Activity context, int code) {
        return context.getString(R.string.location_error_hint, code);
    }
}
