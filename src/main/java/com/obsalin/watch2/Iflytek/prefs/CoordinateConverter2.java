/*
 * Converts latitude and longitude between WGS-84 and the GCJ-02 offset grid and returns each
 * result as a map with keys "lat" and "lon". wgs84ToGcj02 adds an offset built from polynomial and
 * sine terms in transformLat and transformLon. gcj02ToWgs84 inverts it in one step by reflecting
 * that offset. Points outside a fixed bounding box pass through unchanged in both directions.
 */
package com.obsalin.watch2.Iflytek.prefs;

import java.util.HashMap;
import java.util.Map;

/*
 * 坐标转换器
 */
public class CoordinateConverter2
{
    public static double PI = 3.1415926535897932384626;

    public static double EARTH_RADIUS = 6378245;

    public static double ECCENTRICITY_SQ = 0.00669342162296594323;

    public static Map<String, Double> gcj02ToWgs84(double lat, double lon)
    {

        Map<String, Double> gps = wgs84ToGcj02(lat, lon);
        // This is a one-step inverse: the forward shift is computed at the given point and
        // subtracted, so a forward shift of +0.002 degrees gives lat - 0.002. The result is
        // approximate because the true shift belongs to the unknown original point.
        double lon_t = lon * 2 - gps.get("lon");
        double lat_t = lat * 2 - gps.get("lat");

        Map<String, Double> latlon = new HashMap<String, Double>();
        latlon.put("lat", lat_t);
        latlon.put("lon", lon_t);

        return latlon;
    }

    public static Map<String, Double> wgs84ToGcj02(double lat, double lon)
    {
        Map<String, Double> latlon = new HashMap<String, Double>();
        if (isOutOfChina(lat, lon))
        {
            latlon.put("lat", lat);
            latlon.put("lon", lon);
            return latlon;
        }
        // Both transforms receive the point relative to longitude 105 and latitude 35, with
        // longitude passed first, and the next lines scale their results into degrees.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - ECCENTRICITY_SQ * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Latitude is divided by the meridian radius of curvature and longitude by the radius of
        // the parallel, so the longitude shift grows as cos(lat) shrinks.
        dLat = (dLat * 180.0) / ((EARTH_RADIUS * (1 - ECCENTRICITY_SQ)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (EARTH_RADIUS / sqrtMagic * Math.cos(radLat) * PI);
        double lat_t = lat + dLat;
        double lon_t = lon + dLon;

        latlon.put("lat", lat_t);
        latlon.put("lon", lon_t);
        return latlon;
    }

    public static double transformLat(double lon, double lat)
    {
        double ret = -100.0 + 2.0 * lon + 3.0 * lat + 0.2 * lat * lat + 0.1 * lon * lat + 0.2 * Math.sqrt(Math.abs(lon));
        ret += (20.0 * Math.sin(6.0 * lon * PI) + 20.0 * Math.sin(2.0 * lon * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lat * PI) + 40.0 * Math.sin(lat / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(lat / 12.0 * PI) + 320 * Math.sin(lat * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    public static double transformLon(double lon, double lat)
    {
        double ret = 300.0 + lon + 2.0 * lat + 0.1 * lon * lon + 0.1 * lon * lat + 0.1 * Math.sqrt(Math.abs(lon));
        ret += (20.0 * Math.sin(6.0 * lon * PI) + 20.0 * Math.sin(2.0 * lon * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lon * PI) + 40.0 * Math.sin(lon / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(lon / 12.0 * PI) + 300.0 * Math.sin(lon / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * The box spans longitude 72.004 to 137.8347 and latitude 0.8293 to 55.8271, and points
     * exactly on its edges count as inside.
     */
    public static boolean isOutOfChina(double lat, double lon)
    {
        if (lon < 72.004 || lon > 137.8347)
            return true;
        if (lat < 0.8293 || lat > 55.8271)
            return true;
        return false;
    }
}
