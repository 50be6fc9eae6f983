/*
 * Trip data deserialized from the server, plus summaries computed from its legs. The change count,
 * the first vehicle departure and the warning flags each walk tripPointList anew on every call.
 * Equality and hashing include the vehicle journey refs, so two trips with the same stops and
 * times but different vehicles differ. getClass is compared too, so a NoTripFound never equals a
 * plain Trip.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One trip alternative: its legs (tripPointList), times, duration in minutes, fare (null = no
 * fare information) and "|"-separated travel notes. Changes, warnings and vehicle journeys are
 * read off the legs. Trips are equal when stops, planned times and vehicle journeys are.
 */
public class Trip implements Serializable {

    private static final long serialVersionUID = 1L;

    private String departureStopName;
    private String arrivalStopName;
    private Date departureDate;
    private Date arrivalDate;
    private int durationInMinutes;
    private TripFare tripFare;
    /**
     * Starts empty, and the getter still maps null to "" if deserialization sets it to null.
     */
    private String travelNotes = "";
    private List<TripPoint> tripPointList = new ArrayList<>();

    public Trip() {
    }

    /**
     * For list rows that are no trip: no legs, dated now.
     */
    protected Trip(Date departureDate) {
        this.departureDate = departureDate;
    }

    public String getDepartureStopName() {
        return departureStopName;
    }

    public String getArrivalStopName() {
        return arrivalStopName;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    /**
     * Returns the minutes as text, for example "35", or "0" if the data lacked a duration.
     */
    public String getDurationInMinutes() {
        return String.valueOf(durationInMinutes);
    }

    public boolean hasFareInformation() {
        return tripFare != null;
    }

    public TripFare getTripFare() {
        return tripFare;
    }

    public String getTravelNotes() {
        return travelNotes != null ? travelNotes : "";
    }

    public List<TripPoint> getTripPointList() {
        return tripPointList;
    }

    public int getChangeCount() {
        // Changes are the vehicle legs minus one. Example: walk, bus, walk, train gives refs [bus,
        // train] and 1 change. A walk-only trip gives 0 rather than -1.
        return Math.max(0, getVehicleJourneyRefs().size() - 1);
    }

    /**
     * The vehicle journeys of the vehicle legs, in order.
     */
    public List<String> getVehicleJourneyRefs() {
        List<String> refs = new ArrayList<>();
        for (TripPoint point : tripPointList) {
            if (point.isVehicleLeg()) {
                // Null trip ids are added as they are, so they still count toward changes.
                refs.add(point.getTripId());
            }
        }
        return refs;
    }

    /**
     * Departure of the first vehicle leg (the trip's departure if it has none).
     */
    public Date getFirstTransportDepartureDate() {
        // A trip without vehicle legs, such as NoTripFound, falls back to its own departure date.
        for (TripPoint point : tripPointList) {
            if (point.isVehicleLeg()) {
                return point.getDepartureDate();
            }
        }
        return departureDate;
    }

    public boolean hasDeviations() {
        for (TripPoint point : tripPointList) {
            // Deviations are checked in the leg's own, from and to lists, and any non-empty one is
            // enough.
            if (!point.getDeviations().isEmpty() || !point.getFromDeviations().isEmpty() || !point.getToDeviations().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCancellations() {
        for (TripPoint point : tripPointList) {
            if (point.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCongestions() {
        for (TripPoint point : tripPointList) {
            if (point.isIncongested()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNotes() {
        for (TripPoint point : tripPointList) {
            if (!point.getNotes().isEmpty() || !point.getFromNotes().isEmpty() || !point.getToNotes().isEmpty()) {
                return true;
            }
        }
        // With no leg notes, the travel notes alone decide, and an empty or null value counts as
        // none.
        return !getTravelNotes().isEmpty();
    }

    public boolean hasBooking() {
        for (TripPoint point : tripPointList) {
            if (point.getBooking() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes keeps equals symmetric between Trip and its subclasses.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Trip other = (Trip) o;
        return Objects.equals(departureStopName, other.departureStopName)
                && Objects.equals(arrivalStopName, other.arrivalStopName)
                && Objects.equals(departureDate, other.departureDate)
                && Objects.equals(arrivalDate, other.arrivalDate)
                && getVehicleJourneyRefs().equals(other.getVehicleJourneyRefs());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with -1 reported as 0, so equal trips
        // always hash alike.
        int h = Objects.hash(departureStopName, arrivalStopName, departureDate, arrivalDate, getVehicleJourneyRefs());
        return h != -1 ? h : 0;
    }
}
