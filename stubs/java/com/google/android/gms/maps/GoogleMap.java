// Stand-in for the Google Maps SDK class of the same name (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws nothing: it keeps its markers, lines, camera position, padding, settings and
 * listeners, moves the camera as asked and then calls the camera listeners on the main looper, as
 * the real map does after a move. clickMarker and clickInfoWindow play a user's taps.
 */
public class GoogleMap {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    /**
     * Padding is only stored; unlike in the real map, it moves neither the camera target nor the
     * visible region.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag, where the real map throws SecurityException without a location
        // permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The visible region follows from the camera and the map view's size (the whole screen before layout). */
    public Projection getProjection() {
        // Ignores tilt and bearing, which in the real map turn the visible region into a rotated
        // or tilted shape instead of this rectangle.
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        double world = CameraUpdateFactory.worldPixels(cameraPosition.zoom);
        double halfLongitude = width / world * 180;
        double y = CameraUpdateFactory.mercatorY(cameraPosition.target.latitude);
        double halfY = height / world * Math.PI;
        LatLng southwest = new LatLng(CameraUpdateFactory.latitude(y - halfY), cameraPosition.target.longitude - halfLongitude);
        LatLng northeast = new LatLng(CameraUpdateFactory.latitude(y + halfY), cameraPosition.target.longitude + halfLongitude);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(cameraPosition);
        cameraPosition = new CameraPosition(position.target, Math.max(2, Math.min(21, position.zoom)),
                position.tilt, position.bearing);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, where the real map animates over time and calls the move listener
        // throughout.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        infoWindowMarker = null;
        markers.clear();
        polylines.clear();
    }

    /** The markers on the map (stand-in accessor). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The lines on the map (stand-in accessor). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** A tap on a marker: the click listener, then the info window unless the listener consumed it. */
    public void clickMarker(Marker marker) {
        // A listener that returns false only opens the info window here; the real map also moves
        // the camera to the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            showInfoWindow(marker);
        }
    }

    /** A tap on the open info window of a marker. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Used by Marker.showInfoWindow: closes any other window and builds this one's content. */
    public void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            hideInfoWindow(infoWindowMarker);
        }
        infoWindowMarker = marker;
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
    }

    /** Used by Marker.hideInfoWindow. */
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            if (infoWindowCloseListener != null) {
                infoWindowCloseListener.onInfoWindowClose(marker);
            }
        }
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
