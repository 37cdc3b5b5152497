// Stand-in for AMap (Gaode) SDK: a marker on the map (kept in the map's overlay list).
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final List<Object> overlays;
    private LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<Object> overlays) {
        this.overlays = overlays;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public BitmapDescriptor getIcon() { return icon; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void remove() { overlays.remove(this); }

    /** Draws this marker above the others: it moves to the end of the overlay list */
    public void setToTop() {
        if (overlays.remove(this)) overlays.add(this);
    }
}
