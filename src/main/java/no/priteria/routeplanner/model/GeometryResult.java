/*
 * Holds road geometries keyed by id as raw coordinate pairs and turns one of them into Google Maps
 * points on request.
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Road geometries by id; JSON: {"geometries": {"G1": [[lat, lon], ...], ...}}.
 */
public class GeometryResult {

    private Map<String, List<double[]>> geometries = new HashMap<>();

    public GeometryResult() {
    }

    /**
     * The points of a geometry, or null if the id is unknown.
     */
    public List<LatLng> getPointList(String geometryId) {
        // A null id returns null without a lookup.
        List<double[]> points = geometryId != null ? geometries.get(geometryId) : null;
        if (points == null) {
            return null;
        }
        List<LatLng> result = new ArrayList<>();
        for (double[] point : points) {
            // Each pair is read as [latitude, longitude], and a fresh list is built on every call.
            result.add(new LatLng(point[0], point[1]));
        }
        return result;
    }
}
