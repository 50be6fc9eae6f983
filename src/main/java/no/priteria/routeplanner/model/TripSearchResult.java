/*
 * Carries a search's list of trips together with the searched time and end points, plus the
 * RoutePlannerInfo that produced it. getAdvancedOptions reads through that search, so
 * setTripSearch must have run first; otherwise tripSearch is null and the call throws.
 */
package no.priteria.routeplanner.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The trips found for a search, the searched date-time and the stop names searched between.
 * The search itself (tripSearch) is set by the DataManager, not read from JSON.
 */
public class TripSearchResult {

    private Date datetime;
    private String from;
    private String to;
    private List<Trip> trips = new ArrayList<>();
    private transient RoutePlannerInfo tripSearch;

    public TripSearchResult() {
    }

    /**
     * Returns a new Calendar on each call, so changing it leaves the stored date alone; when no
     * datetime is stored it holds the current time instead.
     */
    public Calendar getDatetime() {
        Calendar calendar = Calendar.getInstance();
        if (datetime != null) {
            calendar.setTime(datetime);
        }
        return calendar;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public RoutePlannerInfo getTripSearch() {
        return tripSearch;
    }

    public void setTripSearch(RoutePlannerInfo tripSearch) {
        this.tripSearch = tripSearch;
    }

    public SearchOptions getAdvancedOptions() {
        return tripSearch.getSearchOptions();
    }
}
