// Stand-in for AMap (Gaode) SDK: what a new circle looks like.
package com.amap.api.maps.model;

public class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;
    float strokeWidth;

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    public CircleOptions radius(double radius) { this.radius = radius; return this; }

    public CircleOptions fillColor(int color) { this.fillColor = color; return this; }

    public CircleOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
}
