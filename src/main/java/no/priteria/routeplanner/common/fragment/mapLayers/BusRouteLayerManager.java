/*
 * Draws one vehicle journey from a RouteDetailResult. Each stop with valid coordinates gets a
 * marker, the first stop also gets an asynchronously built label icon, and a blue polyline joins
 * them. The polyline starts as straight segments between the stops and is redrawn once
 * FetchGeometryTask hands the road geometry to saveGeometryResult. The geometry is kept, so
 * enabling the layer again draws it at once without another fetch. disableLayer cancels the fetch
 * and removes every marker and the polyline, and the enabled flag guards late callbacks.
 */
package no.priteria.routeplanner.common.fragment.mapLayers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.task.FetchGeometryTask;
import no.priteria.routeplanner.common.task.GeometryHandler;
import no.priteria.routeplanner.common.util.MapIconBuilder;
import no.priteria.routeplanner.model.GeometryResult;
import no.priteria.routeplanner.model.RouteDetailPoint;
import no.priteria.routeplanner.model.RouteDetailResult;

/**
 * A vehicle journey: its stops as markers, a label at the first stop and the line along the roads
 * (straight between stops until the road geometry has arrived).
 */
public class BusRouteLayerManager extends MapLayerManager implements GeometryHandler {

    private final RouteDetailResult route;
    /**
     * Cleared after the first enable, so the camera moves to the route only once.
     */
    private boolean moveCamera;
    private final List<Marker> markers = new ArrayList<>();
    private Polyline polyline;
    /**
     * Road geometry once fetched; while it is null, drawLine uses straight segments.
     */
    private List<LatLng> geometry;
    private FetchGeometryTask task;
    private boolean enabled;

    public BusRouteLayerManager(GoogleMap map, MapFragment fragment, RouteDetailResult route, boolean moveCamera) {
        super(map, fragment);
        this.route = route;
        this.moveCamera = moveCamera;
    }

    @Override
    public void enableLayer() {
        // Prevents adding a second set of markers.
        if (enabled) {
            return;
        }
        enabled = true;
        List<RouteDetailPoint> points = route.getPointsWithValidCoordinates();
        for (int i = 0; i < points.size(); i++) {
            RouteDetailPoint point = points.get(i);
            MarkerOptions options = new MarkerOptions()
                    .position(point.getCoordinates())
                    .title(DateFormat.format("HH:mm", point.getDate()) + " " + point.getStationName());
            // The first and last stops get their own icons and share an anchor. A one-stop route
            // shows only the start icon, because i == 0 is checked first.
            if (i == 0) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.point_start)).anchor(0.5f, 0.825f);
            } else if (i == points.size() - 1) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.point_end)).anchor(0.5f, 0.825f);
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.busstop_point)).anchor(0.5f, 0.5f);
            }
            addMarker(options);
        }
        if (!points.isEmpty()) {
            addLabel(points.get(0));
        }
        drawLine();
        // Fetched only while no geometry is cached and the route has a geometry id; without an id,
        // the straight line stays.
        if (geometry == null && route.getGeometryId() != null) {
            task = new FetchGeometryTask(this);
            task.execute(Collections.singletonList(route.getGeometryId()));
        }
        if (moveCamera && route.getBoundingRectangle() != null) {
            moveCamera = false;
            moveCamera(route.getBoundingRectangle());
        }
    }

    @Override
    public void disableLayer() {
        enabled = false;
        if (task != null) {
            // If a result still reaches saveGeometryResult after this, it is stored but not drawn
            // while the layer is disabled.
            task.cancel(true);
            task = null;
        }
        // Also removes the label marker, because addMarker tracks it too.
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    @Override
    public void saveGeometryResult(GeometryResult result) {
        // Stored even while the layer is disabled, so the next enable can draw it without a new
        // request. If getPointList gives null, drawLine falls back to straight segments.
        geometry = result.getPointList(route.getGeometryId());
        if (enabled) {
            drawLine();
        }
    }

    private void drawLine() {
        List<LatLng> line = geometry;
        if (line == null) {
            line = new ArrayList<>();
            for (RouteDetailPoint point : route.getPointsWithValidCoordinates()) {
                line.add(point.getCoordinates());
            }
        }
        // Removes the old line first, so only one polyline exists.
        if (polyline != null) {
            polyline.remove();
        }
        polyline = map.addPolyline(new PolylineOptions().color(Color.BLUE).width(10).addAll(line));
    }

    private void addLabel(RouteDetailPoint first) {
        // zIndex 10 keeps the label above the stop markers, which use the default of 0.
        final MarkerOptions label = new MarkerOptions().anchor(-0.015f, 0.25f).position(first.getCoordinates()).zIndex(10f);
        MapIconBuilder.getInstance(fragment.getContext()).buildTripChangeIcon(fragment.getContext(), route.getRoutename(),
                first.getStationName(), route.getDeparture(), route.getInverseTransportIcon(), new MapIconBuilder.IconLoaderCallback() {
                    @Override
                    public void iconLoaded(Bitmap bitmap) {
                        // The icon may finish loading after disableLayer; this check stops a stray
                        // label from appearing.
                        if (enabled) {
                            addMarker(label.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                        }
                    }
                });
    }

    private void addMarker(MarkerOptions options) {
        Marker marker = map.addMarker(options);
        // Tagged as part of this route layer and tracked, so disableLayer can remove it.
        marker.setTag(MapFragment.MapMarkerLayer.BUS_ROUTE);
        markers.add(marker);
    }
}
