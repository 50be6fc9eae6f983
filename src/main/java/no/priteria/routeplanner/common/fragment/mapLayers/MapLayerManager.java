/*
 * Base for a map layer: each subclass adds and removes its own markers through the shared
 * GoogleMap and reaches the hosting MapFragment for context, views and resources. Subclasses must
 * implement enableLayer and disableLayer. The remaining hooks (camera moved, marker and
 * info-window clicks, info contents) do nothing by default. moveCamera is the shared helper that
 * fits a region into the map's size.
 */
package no.priteria.routeplanner.common.fragment.mapLayers;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import no.priteria.routeplanner.common.fragment.MapFragment;

/**
 * One layer of markers on the MapFragment's map. enableLayer and disableLayer may be called repeatedly
 * (every resume and pause); every marker carries its layer as tag.
 */
public abstract class MapLayerManager {

    protected final GoogleMap map;
    protected final MapFragment fragment;

    protected MapLayerManager(GoogleMap map, MapFragment fragment) {
        this.map = map;
        this.fragment = fragment;
    }

    public abstract void enableLayer();

    public abstract void disableLayer();

    /**
     * Called when the camera has moved while the layer is visible.
     */
    public void updateLayer() {
    }

    public void infoWindowClicked(Marker marker) {
    }

    /**
     * True consumes the click (no default centring and info window).
     */
    public boolean markerClicked(Marker marker) {
        return false;
    }

    public void markerClosed() {
    }

    /**
     * Info window contents for a marker of this layer; null gives the default contents.
     */
    public View getMarkerContent(Marker marker) {
        return null;
    }

    protected View textContent(String text) {
        // Builds a plain TextView with the fragment's context, for use as info-window contents in
        // getMarkerContent.
        TextView view = new TextView(fragment.getContext());
        view.setText(text);
        return view;
    }

    /**
     * Fits the camera to the bounds within the map view (the screen before the view is laid out).
     */
    protected void moveCamera(LatLngBounds bounds) {
        View view = fragment.getView();
        // A view that is missing or not yet laid out has width 0, so the display width is used
        // instead; newLatLngBounds with explicit sizes then works before layout.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : fragment.getResources().getDisplayMetrics().widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : fragment.getResources().getDisplayMetrics().heightPixels;
        // Padding grows on large views: for example, 1080×1920 gives 100 px and 600×1000 gives 50
        // px, because both sides must exceed 700.
        int padding = width > 700 && height > 700 ? 100 : 50;
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
    }
}
