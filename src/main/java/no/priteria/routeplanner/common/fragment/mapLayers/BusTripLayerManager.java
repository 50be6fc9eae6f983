/*
 * Draws one trip on the map as straight leg lines and stop markers, and removes them again on
 * demand. enableLayer filters the trip points, adds one polyline per remaining leg, adds markers
 * through addMarker and collects every leg endpoint into a bounds builder. The markers and lines
 * lists are the layer's only state: disableLayer removes and clears exactly what they hold. While
 * markers is non-empty, a further enableLayer call adds nothing.
 */
package no.priteria.routeplanner.common.fragment.mapLayers;

import android.graphics.Color;
import android.text.format.DateFormat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripPoint;

/**
 * A trip: each leg as a line from its boarding to its alighting stop (grey when walking), with the
 * stops as markers (start pin, change points, end pin); the camera fits the trip once.
 */
public class BusTripLayerManager extends MapLayerManager {

    private final Trip trip;
    /**
     * One-shot flag: it is cleared the first time the camera is fitted, so a later disable and
     * enable (pause and resume) leaves the user's view alone.
     */
    private boolean moveCamera;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> lines = new ArrayList<>();

    public BusTripLayerManager(GoogleMap map, MapFragment fragment, Trip trip, boolean moveCamera) {
        super(map, fragment);
        this.trip = trip;
        this.moveCamera = moveCamera;
    }

    @Override
    public void enableLayer() {
        // Guards against drawing the trip twice when enableLayer is called again without
        // disableLayer in between.
        if (!markers.isEmpty()) {
            return;
        }
        // Point types 3 and 4 are not shown, as in the trip details.
        List<TripPoint> points = new ArrayList<>();
        for (TripPoint point : trip.getTripPointList()) {
            if (point.getPointType() != 3 && point.getPointType() != 4) {
                points.add(point);
            }
        }
        // With no points, the bounds builder would stay empty and LatLngBounds.Builder.build
        // throws IllegalStateException, so the method stops before any drawing.
        if (points.isEmpty()) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            TripPoint point = points.get(i);
            LatLng from = point.getCoordinates();
            LatLng to = point.getDestinationCoordinates();
            // A walking leg is recognised only by this exact transport string; any other value,
            // including null, draws a blue line.
            boolean walking = "Gange".equals(point.getTransportationType());
            lines.add(map.addPolyline(new PolylineOptions().color(walking ? Color.GRAY : Color.BLUE).width(10)
                    .addAll(Arrays.asList(from, to))));
            // Each leg adds a marker at its boarding point only, and the last leg also adds its
            // alighting point. Three legs therefore give three lines and four markers: a start
            // pin, two change points and an end pin.
            addMarker(from, point.getPointName(), point.getDepartureDate(), i == 0 ? R.drawable.point_start : R.drawable.busstop_point);
            if (i == points.size() - 1) {
                addMarker(to, point.getPointDestinationName(), point.getArrivalDate(), R.drawable.point_end);
            }
            bounds.include(from);
            bounds.include(to);
        }
        // The flag is cleared before moving, so only the first successful enable fits the camera
        // to the trip.
        if (moveCamera) {
            moveCamera = false;
            moveCamera(bounds.build());
        }
    }

    @Override
    public void disableLayer() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (Polyline line : lines) {
            line.remove();
        }
        lines.clear();
    }

    private void addMarker(LatLng position, String name, Date time, int icon) {
        // Pin icons have their tip near the bottom of the image, so they are anchored at 82.5% of
        // the height; the round stop icon is centred on its position.
        boolean pin = icon != R.drawable.busstop_point;
        Marker marker = map.addMarker(new MarkerOptions()
                .position(position)
                .title((time != null ? DateFormat.format("HH:mm", time) + " " : "") + name)
                .icon(BitmapDescriptorFactory.fromResource(icon))
                .anchor(0.5f, pin ? 0.825f : 0.5f));
        // The tag lets MapFragment send clicks on this marker to the bus trip layer.
        marker.setTag(MapFragment.MapMarkerLayer.BUS_TRIP);
        markers.add(marker);
    }
}
