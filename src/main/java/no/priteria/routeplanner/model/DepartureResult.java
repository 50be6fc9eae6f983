/*
 * The deserialized answer to a departures request. The list starts empty, so an answer without
 * departures yields an empty list, while lastUpdated may be null.
 */
package no.priteria.routeplanner.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The departures of a stop or stop group, in time order, and the server time they were computed at.
 */
public class DepartureResult {

    private Date lastUpdated;
    private List<Departure> departures = new ArrayList<>();

    public DepartureResult() {
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public List<Departure> getDepartures() {
        return departures;
    }
}
