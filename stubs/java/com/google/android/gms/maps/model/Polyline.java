// Stand-in for the Google Maps SDK class of the same name (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a stand-in map: keeps its points, colour, width and visibility.
 */
public final class Polyline {

    private final List<Polyline> polylines;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible;

    /** Called by the stand-in GoogleMap, which passes its own line list. */
    public Polyline(List<Polyline> polylines, PolylineOptions options) {
        this.polylines = polylines;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.visible = options.visible;
    }

    /**
     * Returns the live internal list, so edits to it change the line, whereas the Maps SDK
     * Polyline returns a snapshot copy.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        polylines.remove(this);
    }
}
