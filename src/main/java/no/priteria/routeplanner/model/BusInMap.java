/*
 * Plain data for one vehicle's live position, filled from JSON through the empty constructor and
 * read through getters.
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Live position of one vehicle, an element of the "arguments" of a bus position message.
 */
public class BusInMap {

    private String vehicleJourneyRef;
    private String line;
    private String destination;
    private double latitude;
    private double longitude;

    public BusInMap() {
    }

    public String getVehicleJourneyRef() {
        return vehicleJourneyRef;
    }

    public String getLine() {
        return line;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Builds a new LatLng from the raw coordinates on each call. Both coordinates default to 0
     * when absent.
     */
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }
}
