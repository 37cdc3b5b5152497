// Stand-in for AMap (Gaode) SDK: the map's control settings, kept as set.
package com.amap.api.maps;

public class UiSettings {
    private int zoomPosition;
    private boolean rotateGesturesEnabled = true;

    public void setZoomPosition(int position) { zoomPosition = position; }

    public int getZoomPosition() { return zoomPosition; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }

    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
}
