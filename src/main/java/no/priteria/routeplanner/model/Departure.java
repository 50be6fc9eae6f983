/*
 * Data for one departure row, filled by deserialization and read through getters. Times, occupancy
 * and booking may be null, while the four text lists start empty.
 */
package no.priteria.routeplanner.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One departure from a stop. "route" is the line name, "iconUrl" an icon name or URL
 * (see DataManager.getIconUrl), "tripId" the vehicle journey for its route details.
 */
public class Departure {

    private String route;
    private String destination;
    private String stopId;
    private String tripId;
    private String iconUrl;
    private boolean cancelled;
    private boolean incongestion;
    private boolean monitored;
    /**
     * Otherwise one of LOW, MEDIUM or HIGH, each carrying its own icon and label.
     */
    private Occupancy occupancy;
    /**
     * The scheduled time; getRealTimeDepartureDate holds the estimate when there is one.
     */
    private Date departureDate;
    private Date realTimeDepartureDate;
    private Booking booking;
    /**
     * The four text lists start empty, so a departure whose data omits them reports empty lists
     * rather than null.
     */
    private List<String> fromDeviations = new ArrayList<>();
    private List<String> fromNotes = new ArrayList<>();
    private List<String> deviations = new ArrayList<>();
    private List<String> notes = new ArrayList<>();

    public Departure() {
    }

    public String getRoute() {
        return route;
    }

    public String getDestination() {
        return destination;
    }

    public String getStopId() {
        return stopId;
    }

    public String getTripId() {
        return tripId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * isCancelled, isIncongestion and isMonitored default to false when the data omits them.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isIncongestion() {
        return incongestion;
    }

    public boolean isMonitored() {
        return monitored;
    }

    /**
     * Null when the occupancy is unknown.
     */
    public Occupancy getOccupancy() {
        return occupancy;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    /**
     * Null when there is no real-time estimate.
     */
    public Date getRealTimeDepartureDate() {
        return realTimeDepartureDate;
    }

    public Booking getBooking() {
        return booking;
    }

    /**
     * These getters return the live lists, so changes made by callers show in this object.
     */
    public List<String> getFromDeviations() {
        return fromDeviations;
    }

    public List<String> getFromNotes() {
        return fromNotes;
    }

    public List<String> getDeviations() {
        return deviations;
    }

    public List<String> getNotes() {
        return notes;
    }
}
