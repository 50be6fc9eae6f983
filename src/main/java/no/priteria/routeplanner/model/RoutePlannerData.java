/*
 * A holder with final fields that ties a search to its result list and the date it was run for. It
 * keeps the given references, so the list and the search object stay shared with the caller.
 */
package no.priteria.routeplanner.model;

import java.util.Date;
import java.util.List;

/**
 * A trip search with its loaded trips, kept across configuration changes.
 */
public class RoutePlannerData {

    private final RoutePlannerInfo routePlannerInfo;
    private final List<Trip> trips;
    private final Date searchDate;

    public RoutePlannerData(RoutePlannerInfo routePlannerInfo, List<Trip> trips, Date searchDate) {
        this.routePlannerInfo = routePlannerInfo;
        this.trips = trips;
        this.searchDate = searchDate;
    }

    public RoutePlannerInfo getRoutePlannerInfo() {
        return routePlannerInfo;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    public Date getSearchDate() {
        return searchDate;
    }
}
