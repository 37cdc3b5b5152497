// Stand-in for AMap (Gaode) SDK: the phone's location client. It delivers, on the main looper,
// the location set with setLocationSource, or else the one of the system property
// "amap.location" ("lat,lon[,accuracy[,country[,city]]]"); with neither, a fix with error code 12 (no
// location available). Repeats at the option's interval until stopped, or once.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static AMapLocation source;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (option.isOnceLocation()) {
                started = false;
            } else {
                handler.postDelayed(this, option.getInterval());
            }
            if (listener != null) {
                listener.onLocationChanged(currentLocation());
            }
        }
    };

    /**
     * The context is ignored here; the SDK client needs it to reach the device's location service.
     */
    public AMapLocationClient(Context context) throws Exception {
    }

    public static void setLocationSource(AMapLocation location) {
        source = location;
    }

    static AMapLocation currentLocation() {
        if (source != null) {
            return source;
        }
        AMapLocation location = new AMapLocation("amap");
        String setting = System.getProperty("amap.location");
        if (setting == null || setting.isEmpty()) {
            location.setErrorCode(12);
            location.setErrorInfo("no location available");
            return location;
        }
        String[] parts = setting.split(",");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        if (parts.length > 2) location.setAccuracy(Float.parseFloat(parts[2].trim()));
        if (parts.length > 3) location.setCountry(parts[3].trim());
        if (parts.length > 4) location.setCity(parts[4].trim());
        return location;
    }

    public void setLocationListener(AMapLocationListener listener) { this.listener = listener; }

    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }

    public void startLocation() {
        started = true;
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    public boolean isStarted() { return started; }
}
