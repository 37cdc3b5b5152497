// Stand-in for AMap (Gaode) SDK: a polyline on the map.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
    }

    public List<LatLng> getPoints() { return points; }

    public int getColor() { return color; }
}
