package no.priteria.routeplanner.common.activity;

/**
 * Implemented by a host that can switch its first tab between the nearby list and the map.
 */
public interface NearbyNavigation {

    void showMap();

    void showNearby();
}
