/*
 * Serializable data for one stop of a journey, read through getters. hasValidCoordinates is
 * package-private and lets RouteDetailResult drop stops that have no position.
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One stop of a vehicle journey: scheduled ("date") and real-time times, and the departure and
 * arrival dates that tell whether one may board (departureDate) or alight (arrivalDate) there.
 */
public class RouteDetailPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    private String stationId;
    private String stationName;
    /**
     * Primitive coordinates default to 0, so a stop sent without a position sits at (0, 0).
     */
    private double latitude;
    private double longitude;
    private Date date;
    private Date realtimeDate;
    private Date departureDate;
    private Date arrivalDate;
    private boolean cancelled;
    private boolean congested;
    private Booking booking;
    private List<Note> routePointNotes = new ArrayList<>();

    public RouteDetailPoint() {
    }

    public String getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    /**
     * Returns a new LatLng on each call. For a stop without coordinates this is (0, 0); callers
     * that need a real position check hasValidCoordinates, as RouteDetailResult does.
     */
    public LatLng getCoordinates() {
        return new LatLng(latitude, longitude);
    }

    boolean hasValidCoordinates() {
        // Only the exact point (0, 0) counts as missing. For example, (0, 10.7) counts as valid
        // because one coordinate is non-zero.
        return latitude != 0 || longitude != 0;
    }

    public Date getDate() {
        return date;
    }

    public Date getRealtimeDate() {
        return realtimeDate;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCongested() {
        return congested;
    }

    public Booking getBooking() {
        return booking;
    }

    /**
     * Returns the live list, which starts empty.
     */
    public List<Note> getRoutePointNotes() {
        return routePointNotes;
    }
}
