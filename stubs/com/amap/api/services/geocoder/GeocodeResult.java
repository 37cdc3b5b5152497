// Stand-in for AMap (Gaode) SDK: the answer to a forward geocoding question (never asked here).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
