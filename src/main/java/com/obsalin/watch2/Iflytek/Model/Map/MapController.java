/*
 * Wraps an AMap TextureMapView so callers work with plain latitude and longitude doubles, a
 * coordinate-type code and opaque Object handles instead of AMap types. Every public method that
 * takes coordinates passes them through toLatLng first and does nothing, or returns null, when the
 * code is not recognised. init must run before any other method, because it creates the view and
 * the AMap instance that every later call uses. Reverse geocoding works in two steps:
 * setAddressListener creates the search object and registers the callback, then reverseGeocode
 * sends queries whose results arrive through that callback.
 */
package com.obsalin.watch2.Iflytek.Model.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.obsalin.watch2.Iflytek.Framework.constants.ErrorMessages;
import com.obsalin.watch2.Iflytek.prefs.CoordinateConverter2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map SDK (AMap) integration wrapper.
 *
 * This class encapsulates all AMap SDK interactions.
 */
public class MapController {

    /**
     * Created in init; resume, pause and destroy forward the host's lifecycle events to it.
     */
    private TextureMapView mapView;
    private AMap map;
    private GeocodeSearch geocodeSearch;
    /**
     * Holds only the most recently created icon descriptor, because each addViewMarker or
     * addBitmapMarker call replaces it; destroy recycles whichever one is held at that moment.
     */
    private BitmapDescriptor markerIcon;
    private Context context;

    /**
     * Stored by setZoom and used only when applyZoom is called, so setting it has no visible
     * effect until then.
     */
    private float zoom = 0f;
    /**
     * Holds converted map-coordinate points that build up across addPathPoint calls until
     * clearPath runs; drawPath does not empty it, and clearMap leaves it unchanged.
     */
    private List<LatLng> path = new ArrayList<>();

    private int visibility;

    /**
     * Initialize the map view.
     */
    public void init(Context context, Bundle savedInstanceState, ViewGroup container) {
        this.context = context;
        mapView = new TextureMapView(context);
        mapView.onCreate(savedInstanceState);
        // Both -1 arguments are MATCH_PARENT, so the map fills the container.
        container.addView(mapView, -1, -1);

        map = mapView.getMap();
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomPosition(1);
        uiSettings.setRotateGesturesEnabled(false);
    }

    /**
     * Forward lifecycle events to the MapView.
     */
    public void resume() {
        mapView.onResume();
    }

    public void pause() {
        mapView.onPause();
    }

    public void destroy() {
        mapView.onDestroy();
        if (markerIcon != null) markerIcon.recycle();
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
        // The view is always made visible here, whatever value was passed in; the argument is only
        // kept in the field.
        mapView.setVisibility(View.VISIBLE);
    }

    /**
     * Move map camera to the given position.
     */
    public void moveTo(double gpsLatitude, double gpsLongitude, int resultType) {
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        if (latLng != null) {
            CameraUpdate update = CameraUpdateFactory.changeLatLng(latLng);
            map.moveCamera(update);
        }
    }

    public float getMaxZoom() {
        return map.getMaxZoomLevel();
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Moves the camera to the stored zoom without animation; if setZoom was never called, that is
     * level 0.
     */
    public void applyZoom() {
        CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
        map.moveCamera(update);
    }

    /**
     * Add marker with custom view as icon.
     */
    public Object addViewMarker(double gpsLatitude, double gpsLongitude, int resultType, View markerView, float anchorU, float anchorV, boolean animation, long duration) {
        // Centres the camera on the point, renders the view into an icon and adds a fixed,
        // non-draggable marker anchored at (anchorU, anchorV). With animation it bounces in from
        // above, and with a positive duration it is removed after that many milliseconds. The
        // marker is returned as an Object handle for the setters below, or null when the
        // coordinate type is not recognised.
        Marker marker = null;
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        if (latLng != null) {
            map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            markerIcon = BitmapDescriptorFactory.fromView(markerView);
            marker = map.addMarker(new MarkerOptions().position(latLng).icon(markerIcon).anchor(anchorU, anchorV).draggable(false));
            if (animation)
                animateMarkerTo(latLng.latitude, latLng.longitude, marker);
            if (duration > 0)
                removeMarkerDelayed(marker, duration);
        }

        return marker;
    }

    /**
     * Add marker with bitmap as icon.
     */
    public Object addBitmapMarker(double gpsLatitude, double gpsLongitude, int resultType, Bitmap markerIcon, float anchorU, float anchorV, boolean animation, long duration) {
        // Works like addViewMarker except that the icon comes from a Bitmap instead of a rendered
        // view.
        Marker marker = null;
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        if (latLng != null) {
            map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
            this.markerIcon = BitmapDescriptorFactory.fromBitmap(markerIcon);
            marker = map.addMarker(new MarkerOptions().position(latLng).icon(this.markerIcon).anchor(anchorU, anchorV).draggable(false));
            if (animation)
                animateMarkerTo(latLng.latitude, latLng.longitude, marker);
            if (duration > 0)
                removeMarkerDelayed(marker, duration);
        }

        return marker;
    }

    /**
     * Add point to path for movement visualization.
     */
    public void addPathPoint(double gpsLatitude, double gpsLongitude, int resultType) {
        // Points with an unrecognised coordinate type are dropped without any notice.
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        if (latLng != null)
            path.add(latLng);
    }

    /**
     * Clear all path points.
     */
    public void clearPath() {
        path.clear();
    }

    /**
     * Draw polyline based on path.
     */
    public void drawPath(float width, int color, float zIndex) {
        // A polyline needs at least two points, so zero or one point draws nothing. Each call adds
        // a new polyline, so calling twice without clearPath draws the earlier points again.
        if (path != null && path.size() > 1) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(width)
                    .color(color)
                    .addAll(path)
                    .zIndex(zIndex);
            map.addPolyline(polylineOptions);
        }
    }

    /**
     * Remove all overlays from map.
     */
    public void clearMap() {
        map.clear();
    }

    /**
     * Animate marker bouncing from offset position to target.
     */
    private void animateMarkerTo(final double lat, final double lng, final Object o) {
        // The Handler is tied to the calling thread's Looper, so this must run on a thread that
        // has one, normally the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new BounceInterpolator();
        final int durationInMs = 1500;

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Elapsed time is normalised over 1500 ms: at 0 ms the input is 0, at 750 ms it is
                // 0.5 and at 1500 ms it is 1.0. The bounce curve then turns that input into the
                // blend factor t.
                float t = interpolator.getInterpolation(elapsed / (float) durationInMs);
                final LatLng target = new LatLng(lat, lng);

                if (map != null) {
                    Projection proj = map.getProjection();
                    if (proj != null) {
                        // The start point is recomputed each frame as the target's screen position
                        // moved up by 100 pixels, so it follows any camera change during the
                        // animation.
                        Point startPoint = proj.toScreenLocation(target);
                        startPoint.offset(0, -100);
                        LatLng startLatLng = proj.fromScreenLocation(startPoint);
                        // Linear blend between the offset point and the target: t = 0 puts the
                        // marker 100 pixels above the target, and t = 1 puts it exactly on the
                        // target.
                        double currentLat = t * target.latitude + (1.0f - t) * startLatLng.latitude;
                        double currentLng = t * target.longitude + (1.0f - t) * startLatLng.longitude;
                        if (o instanceof Marker) {
                            ((Marker) o).setPosition(new LatLng(currentLat, currentLng));
                        }
                    }
                }

                // Frames are rescheduled about every 16 ms until the interpolated value reaches
                // 1.0.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Remove marker after delay.
     */
    private void removeMarkerDelayed(final Object o, long duration) {
        // Uses the calling thread's Looper, as in animateMarkerTo. Any handle that is not a Marker
        // is ignored when the delay ends.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (o instanceof Marker)
                    ((Marker) o).remove();
            }
        }, duration);
    }

    /**
     * Interface for address search results.
     */
    public interface AddressCallback {
        void onAddressResult(int errorCode, String address);
    }

    /**
     * Set up address search listener.
     */
    public void setAddressListener(final AddressCallback callback) {
        try {
            geocodeSearch = new GeocodeSearch(context);
            GeocodeSearch.OnGeocodeSearchListener onGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    int errorCode;
                    String strAddress;
                    // Only result code 1000 with a non-null formatted address counts as success,
                    // and it is reported as 10000 together with the address. Any other outcome
                    // passes the category from ErrorMessages and the raw result code as text in
                    // place of the address.
                    if (rCode == 1000 && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null &&
                            regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                        strAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                        errorCode = 10000;
                    } else {
                        errorCode = ErrorMessages.getErrorCategory(rCode);
                        strAddress = String.valueOf(rCode);
                    }
                    callback.onAddressResult(errorCode, strAddress);
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                    // Not used
                }
            };

            geocodeSearch.setOnGeocodeSearchListener(onGeocodeSearchListener);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Perform reverse geocoding (coordinates to address).
     */
    public void reverseGeocode(double gpsLatitude, double gpsLongitude, int resultType) {
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        if (latLng != null) {
            // Queries a 200 search radius around the point, using AMap coordinates, since toLatLng
            // has already converted the input. The result arrives asynchronously in
            // onRegeocodeSearched.
            final RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 200, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        }
    }

    /**
     * Set map type.
     */
    public void setMapType(int type) {
        // Only code 21 selects satellite; every other value, including unknown ones, falls back to
        // the normal map.
        if (type == 21)
            map.setMapType(AMap.MAP_TYPE_SATELLITE);
        else
            map.setMapType(AMap.MAP_TYPE_NORMAL);
    }

    /**
     * Get current map type code.
     */
    public int getMapType() {
        return mapTypeCode();
    }

    /**
     * Convert AMap map type to provider-independent code.
     */
    private int mapTypeCode() {
        // Reverses setMapType: satellite gives 21, and normal or any other AMap type gives 20. So
        // setMapType(21) then getMapType returns 21, while setMapType(5) then getMapType returns
        // 20.
        int type = map.getMapType();
        switch (type) {
            case AMap.MAP_TYPE_NORMAL:
                return 20;
            case AMap.MAP_TYPE_SATELLITE:
                return 21;
            default:
                return 20;
        }
    }

    /**
     * Convert coordinates to AMap LatLng format.
     * Type 10 is already in AMap coordinates, type 11 is GPS and gets converted.
     */
    private LatLng toLatLng(double latitude, double longitude, int resultType) {
        switch (resultType) {
            case 10:
                return new LatLng(latitude, longitude);
            case 11:
                LatLng wgs84LatLng = new LatLng(latitude, longitude);
                // When there is no AMap data at the point, the GPS coordinates are returned
                // unconverted. isOverseas converts them once for its own test, and they are
                // converted a second time below if needed.
                if (isOverseas(latitude, longitude, 11))
                    return wgs84LatLng;
                CoordinateConverter converter = new CoordinateConverter(context);
                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(wgs84LatLng);
                return converter.convert();
            default:
                return null;
        }
    }

    /**
     * Check if no AMap data is available at the coordinates.
     */
    private boolean isOverseas(double latitude, double longitude, int resultType) {
        // For type 10 the inputs are checked as they are; for type 11 they are first converted
        // from GPS. Any other type also skips conversion and is checked raw.
        double gcjLatitude = latitude, gcjLongitude = longitude;
        switch (resultType) {
            case 10:
                break;
            case 11:
                LatLng wgs84LatLng = new LatLng(latitude, longitude);
                CoordinateConverter converter = new CoordinateConverter(context);
                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(wgs84LatLng);
                LatLng convertedLatLng = converter.convert();

                gcjLatitude = convertedLatLng.latitude;
                gcjLongitude = convertedLatLng.longitude;
                break;
        }
        new com.amap.api.location.CoordinateConverter(context);
        // Returns true when AMap reports no data at the converted point.
        return !com.amap.api.location.CoordinateConverter.isAMapDataAvailable(gcjLatitude, gcjLongitude);
    }

    /**
     * Interface for map click events.
     */
    public interface PointCallback {
        void onPointSelected(double wgs84Latitude, double wgs84Longitude);
    }

    /**
     * Set up map click listener.
     */
    public void setMapClickListener(final PointCallback callback) {
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tapped position is in map coordinates, checked as type 10. Where AMap has no
                // data it is passed back unchanged; otherwise it is converted with gcj02ToWgs84
                // and read back from the result's "lat" and "lon" keys. This way the callback
                // always gets values in the same form that type 11 accepts.
                if (isOverseas(latLng.latitude, latLng.longitude, 10)) {
                    callback.onPointSelected(latLng.latitude, latLng.longitude);
                } else {
                    Map<String, Double> point = CoordinateConverter2.gcj02ToWgs84(latLng.latitude, latLng.longitude);
                    callback.onPointSelected(point.get("lat"), point.get("lon"));
                }
            }
        });
    }

    /**
     * Add circle overlay on map.
     */
    public Object addCircle(double gpsLatitude, double gpsLongitude, int resultType, double radius, int color) {
        // Adds a filled circle with no outline. The returned Circle handle can be passed to
        // setCircleCenter and setCircleRadius; the method returns null when the coordinate type is
        // not recognised.
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        if (latLng != null) {
            Circle circle = map.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(radius)
                    .fillColor(color)
                    .strokeWidth(0));

            return circle;
        }

        return null;
    }

    /**
     * Animate camera to target position.
     */
    public void animateCamera(double gpsLatitude, double gpsLongitude, int resultType, long duration) {
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        // Passes null as the callback, so the caller is not told when the animation ends or is
        // cancelled.
        if (latLng != null)
            map.animateCamera(CameraUpdateFactory.changeLatLng(latLng), duration, null);
    }

    /**
     * Set circle overlay center position.
     */
    public void setCircleCenter(double gpsLatitude, double gpsLongitude, int resultType, Object o) {
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        // Does nothing if the coordinate type is not recognised or the handle is not a Circle, for
        // example when it is null.
        if (latLng != null && o instanceof Circle)
            ((Circle) o).setCenter(latLng);
    }

    /**
     * Set circle overlay radius.
     */
    public void setCircleRadius(int radius, Object o) {
        // The int radius is widened to the double that Circle.setRadius takes.
        if (o instanceof Circle)
            ((Circle) o).setRadius(radius);
    }

    /**
     * Set marker overlay position.
     */
    public void setMarkerPosition(double gpsLatitude, double gpsLongitude, int resultType, Object o) {
        LatLng latLng = toLatLng(gpsLatitude, gpsLongitude, resultType);
        if (latLng != null && o instanceof Marker)
            ((Marker) o).setPosition(latLng);
    }

    /**
     * Set marker overlay icon.
     */
    public void setMarkerIcon(Bitmap bitmap, Object o) {
        // Each call creates a new descriptor that is not stored in markerIcon, so destroy does not
        // recycle it.
        if (o instanceof Marker)
            ((Marker) o).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    /**
     * Interface for marker click events.
     */
    public interface MarkerClickCallback {
        void onMarkerClicked(Object marker);
    }

    /**
     * Set up marker click listener.
     */
    public void setMarkerClickListener(final MarkerClickCallback callback) {
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true tells the map the click was handled; returning false for a null
                // marker leaves it to the map's default handling.
                if (marker != null) {
                    callback.onMarkerClicked(marker);
                    return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Bring marker overlay to top of stack.
     */
    public void bringMarkerToTop(Object o) {
        // Raises the marker above other markers so it draws in front where they overlap; any
        // handle that is not a Marker is ignored.
        if (o instanceof Marker)
            ((Marker) o).setToTop();
    }
}
