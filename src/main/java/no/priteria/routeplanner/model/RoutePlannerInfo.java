/*
 * A trip search made of two stop names and a SearchOptions it owns, to which most search questions
 * are passed through. clone deep-copies the options, so the copy can be edited without changing
 * the original. equals and hashCode both rely on SearchOptions' own versions, so two "now"
 * searches between the same stops compare equal whatever their calendars.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

/**
 * A trip search: departure and arrival stop names and the search options. Equal searches have
 * the same names and options (a "now" search matches any other "now" search).
 */
public class RoutePlannerInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String searchDepartureStopName;
    private String searchArrivalStopName;
    /**
     * Always set, so the delegating methods need no null check; only clone replaces it.
     */
    private SearchOptions searchOptions = new SearchOptions();

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public String getSearchDepartureStopName() {
        return searchDepartureStopName;
    }

    public void setSearchDepartureStopName(String searchDepartureStopName) {
        this.searchDepartureStopName = searchDepartureStopName;
    }

    public String getSearchArrivalStopName() {
        return searchArrivalStopName;
    }

    public void setSearchArrivalStopName(String searchArrivalStopName) {
        this.searchArrivalStopName = searchArrivalStopName;
    }

    public boolean isSearchForDeparture() {
        return searchOptions.isSearchForDeparture();
    }

    public Calendar getCalendar() {
        return searchOptions.getCalendar();
    }

    public boolean hasDepartureData() {
        // An empty name counts as missing, just as null does.
        return searchDepartureStopName != null && !searchDepartureStopName.isEmpty();
    }

    public boolean hasDepartureArrivalData() {
        return hasDepartureData() && searchArrivalStopName != null && !searchArrivalStopName.isEmpty();
    }

    public boolean sameDepartureArrival() {
        // The comparison ignores case, so "Central" and "central" count as the same stop. It is
        // only true when both names are present.
        return hasDepartureArrivalData() && searchDepartureStopName.equalsIgnoreCase(searchArrivalStopName);
    }

    public boolean hasAdvancedOptions() {
        return searchOptions.hasAdvancedOptions();
    }

    public void clearDate() {
        searchOptions.clearDate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RoutePlannerInfo copy = (RoutePlannerInfo) super.clone();
        // Without this step the copy would share the original's options, lists and calendar, since
        // super.clone copies only references.
        copy.searchOptions = searchOptions.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoutePlannerInfo)) {
            return false;
        }
        RoutePlannerInfo other = (RoutePlannerInfo) o;
        return Objects.equals(searchDepartureStopName, other.searchDepartureStopName)
                && Objects.equals(searchArrivalStopName, other.searchArrivalStopName)
                && searchOptions.equals(other.searchOptions);
    }

    @Override
    public int hashCode() {
        int h = Objects.hash(searchDepartureStopName, searchArrivalStopName, searchOptions);
        // A hash of -1 is reported as 0 and all other values pass through, so equal searches still
        // get equal hashes.
        return h != -1 ? h : 0;
    }

    @Override
    public String toString() {
        // Missing names show as "null".
        return searchDepartureStopName + " - " + searchArrivalStopName + " (" + searchOptions + ")";
    }
}
