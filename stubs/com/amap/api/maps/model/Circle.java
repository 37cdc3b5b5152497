// Stand-in for AMap (Gaode) SDK: a circle on the map (radius in metres).
package com.amap.api.maps.model;

public class Circle {
    private LatLng center;
    private double radius;
    private final int fillColor;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() { return center; }

    public void setCenter(LatLng center) { this.center = center; }

    public double getRadius() { return radius; }

    public void setRadius(double radius) { this.radius = radius; }

    public int getFillColor() { return fillColor; }
}
