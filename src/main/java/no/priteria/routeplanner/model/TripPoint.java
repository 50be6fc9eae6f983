/*
 * Describes one leg of a trip: both end stops with their coordinates, scheduled and real-time
 * times, the wait before the leg, and deviation and note lists for the start, the end and the leg
 * itself. Positions are kept as four plain doubles and turned into new LatLng objects on each
 * call, so the serialized form holds only numbers. isVehicleLeg classifies the leg from
 * transportationType alone. Text fields used for display start as empty strings and the lists as
 * empty lists, while ids, direction, dates and booking may be null.
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One leg of a trip, from stop "id"/"pointName" to stop "destinationId"/"pointDestinationName".
 * pointType: 1 = walking leg (transportationType "Gange"), 2 = vehicle leg, 3 and 4 = points that
 * are not shown. "tripId" is the vehicle journey, "inverseIconUrl" an icon name or URL, and
 * "waitingTime" the minutes waited before this leg.
 */
public class TripPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compared against the numeric kinds listed on the class; it is 0 when not set, which matches
     * none of them.
     */
    private int pointType;
    private String transportationType = "";
    private String lineNo = "";
    private String direction;
    private String tripId;
    private String inverseIconUrl;
    private boolean monitored;
    private boolean canceled;
    private boolean incongested;
    private String id;
    private String pointName = "";
    private double latitude;
    private double longitude;
    private String destinationId;
    private String pointDestinationName = "";
    private double destinationLatitude;
    private double destinationLongitude;
    private Date departureDate;
    private Date arrivalDate;
    private Date realtimeDepartureDate;
    private Date realtimeArrivalDate;
    private int waitingTime;
    private Booking booking;
    private List<String> fromDeviations = new ArrayList<>();
    private List<String> fromNotes = new ArrayList<>();
    private List<String> toDeviations = new ArrayList<>();
    private List<String> toNotes = new ArrayList<>();
    private List<String> deviations = new ArrayList<>();
    private List<String> notes = new ArrayList<>();

    public TripPoint() {
    }

    public int getPointType() {
        return pointType;
    }

    public String getTransportationType() {
        return transportationType;
    }

    public String getLineNo() {
        return lineNo;
    }

    public String getDirection() {
        return direction;
    }

    public String getTripId() {
        return tripId;
    }

    public String getInverseIconUrl() {
        return inverseIconUrl;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isIncongested() {
        return incongested;
    }

    public String getId() {
        return id;
    }

    public String getPointName() {
        return pointName;
    }

    /**
     * Builds a fresh LatLng on each call; coordinates that were never set give 0.0, 0.0.
     */
    public LatLng getCoordinates() {
        return new LatLng(latitude, longitude);
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getPointDestinationName() {
        return pointDestinationName;
    }

    public LatLng getDestinationCoordinates() {
        return new LatLng(destinationLatitude, destinationLongitude);
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Date getRealtimeDepartureDate() {
        return realtimeDepartureDate;
    }

    public Date getRealtimeArrivalDate() {
        return realtimeArrivalDate;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public Booking getBooking() {
        return booking;
    }

    public List<String> getFromDeviations() {
        return fromDeviations;
    }

    public List<String> getFromNotes() {
        return fromNotes;
    }

    public List<String> getToDeviations() {
        return toDeviations;
    }

    public List<String> getToNotes() {
        return toNotes;
    }

    public List<String> getDeviations() {
        return deviations;
    }

    public List<String> getNotes() {
        return notes;
    }

    /**
     * True only for a non-empty type other than "Gange". "Gange" gives false, null fails the null
     * check before isEmpty is reached, and "" fails isEmpty; any other text gives true.
     * "Gange".equals is null-safe, so only the isEmpty call needs the null check in front of it.
     */
    boolean isVehicleLeg() {
        return !"Gange".equals(transportationType) && transportationType != null && !transportationType.isEmpty();
    }
}
