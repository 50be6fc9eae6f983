/*
 * Deserialized server settings with read-only access. The base location, zoom and dates are boxed,
 * so a missing value stays null rather than becoming 0.
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server settings: traffic types by key (in display order), the map's base location and zoom,
 * and the range of dates that can be searched.
 */
public class DefaultValues {

    /**
     * A LinkedHashMap keeps its keys in insertion order, so getTrafficTypeNames lists them in the
     * order they were put in.
     */
    private Map<String, TrafficType> trafficTypes = new LinkedHashMap<>();
    private Double baseLatitude;
    private Double baseLongitude;
    private Integer baseZoom;
    private Date minDate;
    private Date maxDate;

    public DefaultValues() {
    }

    public Map<String, TrafficType> getTrafficTypes() {
        return trafficTypes;
    }

    /**
     * A fresh, mutable list of the traffic type keys.
     */
    public List<String> getTrafficTypeNames() {
        // Because the key set is copied, callers may reorder or remove names without touching the
        // map.
        return new ArrayList<>(trafficTypes.keySet());
    }

    public TrafficType getTrafficType(String key) {
        return trafficTypes.get(key);
    }

    public boolean areAllTrafficsTypesDefault() {
        // An empty map returns true, since no type fails the test.
        for (TrafficType type : trafficTypes.values()) {
            if (!type.isSelectedByDefault()) {
                return false;
            }
        }
        return true;
    }

    public LatLng getBaseLocation() {
        // Null unless both coordinates are present; a single coordinate is not enough for a
        // location.
        return baseLatitude != null && baseLongitude != null ? new LatLng(baseLatitude, baseLongitude) : null;
    }

    public Integer getBaseZoom() {
        return baseZoom;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
