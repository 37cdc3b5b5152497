// Stand-in for AMap (Gaode) SDK: screen <-> map coordinates, a plain linear mapping around the
// camera centre at 256 * 2^zoom pixels per 360 degrees.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {
    private final LatLng center;
    private final double pixelsPerDegree;
    private final int width;
    private final int height;

    Projection(LatLng center, float zoom, int width, int height) {
        this.center = center;
        this.pixelsPerDegree = 256 * Math.pow(2, zoom) / 360.0;
        this.width = width;
        this.height = height;
    }

    /**
     * Latitude scales linearly here, unlike the SDK's Mercator projection, so points far north or
     * south land elsewhere.
     */
    public Point toScreenLocation(LatLng latLng) {
        int x = (int) Math.round(width / 2.0 + (latLng.longitude - center.longitude) * pixelsPerDegree);
        int y = (int) Math.round(height / 2.0 - (latLng.latitude - center.latitude) * pixelsPerDegree);
        return new Point(x, y);
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = center.longitude + (point.x - width / 2.0) / pixelsPerDegree;
        double lat = center.latitude - (point.y - height / 2.0) / pixelsPerDegree;
        return new LatLng(lat, lng);
    }
}
