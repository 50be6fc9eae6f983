// Stand-in for the Google Maps SDK class of the same name (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import java.util.List;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a stand-in map: keeps its position, title, tag, icon and visibility.
 */
public final class Marker {

    private final GoogleMap map;
    private final List<Marker> markers;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean visible;
    private Object tag;

    /** Called by the stand-in GoogleMap, which passes its own marker list. */
    public Marker(GoogleMap map, List<Marker> markers, MarkerOptions options) {
        // The anchor and zIndex from the options are dropped here, and no getter returns them,
        // unlike the Maps SDK Marker, which applies both and has getZIndex.
        this.map = map;
        this.markers = markers;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The Maps SDK Marker has setIcon but no getIcon, so this getter exists only in this stub.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        hideInfoWindow();
        markers.remove(this);
    }
}
