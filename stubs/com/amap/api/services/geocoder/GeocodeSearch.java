// Stand-in for AMap (Gaode) SDK: the reverse geocoder. The address comes from the source set with
// setAddressSource, or else from the system property "amap.address"; the answer (code 1000) is
// delivered on the main looper. With no source it answers code 3003 (no address found).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";
    public static final int CODE_OK = 1000;
    public static final int CODE_NO_ADDRESS = 3003;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    /** Gives the address of a point, or null when it knows none */
    public interface AddressSource {
        String addressOf(double latitude, double longitude);
    }

    private static AddressSource addressSource;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws AMapException {
    }

    public static void setAddressSource(AddressSource source) {
        addressSource = source;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        String address = addressSource != null
                ? addressSource.addressOf(query.getPoint().getLatitude(), query.getPoint().getLongitude())
                : System.getProperty("amap.address");
        final RegeocodeResult result = address == null ? null : new RegeocodeResult(query, new RegeocodeAddress(address));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, result == null ? CODE_NO_ADDRESS : CODE_OK);
                }
            }
        });
    }
}
