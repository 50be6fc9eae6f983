/*
 * Search settings owned by RoutePlannerInfo. Equality and hashing go through time(), which is null
 * for a "now" search or for one without a calendar, so the chosen time only matters once a
 * specific time is set; searchNow itself is not compared. clone copies the lists and the calendar,
 * so a copy can change without affecting the original.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * The options of a trip search: time ("now" or a chosen departure/arrival time), transport types
 * and lines (empty = all) and extra transfer time in minutes (0 = normal).
 */
public class SearchOptions implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * The only non-zero transfer time the setters can give: setExtraTransferTime sets 10 minutes
     * and setNormalTransferTime sets 0.
     */
    private static final int EXTRA_TRANSFER_MINUTES = 10;

    private List<String> transportTypes = new ArrayList<>();
    private List<String> lines = new ArrayList<>();
    private int transferTime;
    /**
     * New options mean "depart now", with no calendar.
     */
    private boolean searchNow = true;
    private boolean searchForDeparture = true;
    private Calendar calendar;

    public List<String> getTransportTypes() {
        return transportTypes;
    }

    public void setTransportTypes(List<String> transportTypes) {
        // Stores a copy, so later changes to the caller's list do not leak in; null becomes an
        // empty list.
        this.transportTypes = transportTypes != null ? new ArrayList<>(transportTypes) : new ArrayList<String>();
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines != null ? new ArrayList<>(lines) : new ArrayList<String>();
    }

    public int getTransferTime() {
        return transferTime;
    }

    public void setNormalTransferTime() {
        transferTime = 0;
    }

    public void setExtraTransferTime() {
        transferTime = EXTRA_TRANSFER_MINUTES;
    }

    public boolean isSearchNow() {
        return searchNow;
    }

    /**
     * Turning this off does not set a calendar. Until setCalendar is called, time() stays null and
     * the options compare equal to a "now" search.
     */
    public void setSearchNow(boolean searchNow) {
        this.searchNow = searchNow;
    }

    public boolean isSearchForDeparture() {
        return searchForDeparture;
    }

    public void setSearchForDeparture(boolean searchForDeparture) {
        this.searchForDeparture = searchForDeparture;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    boolean hasAdvancedOptions() {
        // Any type filter, any line filter or a non-zero transfer time counts as advanced.
        return !transportTypes.isEmpty() || !lines.isEmpty() || transferTime != 0;
    }

    /**
     * Back to "search now".
     */
    void clearDate() {
        searchNow = true;
        calendar = null;
    }

    private Long time() {
        // Example: searchNow true with a calendar set to 08:00 gives null, the same as having no
        // calendar at all.
        return searchNow || calendar == null ? null : calendar.getTimeInMillis();
    }

    @Override
    protected SearchOptions clone() throws CloneNotSupportedException {
        SearchOptions copy = (SearchOptions) super.clone();
        copy.transportTypes = new ArrayList<>(transportTypes);
        copy.lines = new ArrayList<>(lines);
        copy.calendar = calendar != null ? (Calendar) calendar.clone() : null;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchOptions)) {
            return false;
        }
        SearchOptions other = (SearchOptions) o;
        // The lists compare in order, so ["bus", "train"] and ["train", "bus"] differ.
        return transportTypes.equals(other.transportTypes) && lines.equals(other.lines)
                && transferTime == other.transferTime && searchForDeparture == other.searchForDeparture
                && Objects.equals(time(), other.time());
    }

    @Override
    public int hashCode() {
        return Objects.hash(transportTypes, lines, transferTime, searchForDeparture, time());
    }

    @Override
    public String toString() {
        // calendar.getTime() is used only when time() is non-null, which also means the calendar
        // is set.
        return "types=" + transportTypes + ", lines=" + lines + ", transfer=" + transferTime
                + ", departure=" + searchForDeparture + ", time=" + (time() != null ? calendar.getTime() : "now");
    }
}
