/*
 * Computes the map region that encloses a set of stations.
 */
package no.priteria.routeplanner.common.util;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

import no.priteria.routeplanner.model.Station;

/**
 * Map helpers.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * The smallest region holding every station (at least one).
     */
    public static LatLngBounds getMapRegion(Collection<Station> stations) {
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // an empty collection fails here.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Station station : stations) {
            builder.include(station.getCoordinates());
        }
        return builder.build();
    }
}
