/*
 * A journey's details as deserialized from the server, plus a list of selected stops that the
 * caller sets. isValid checks the minimum needed to show the journey.
 * getPointsWithValidCoordinates and getBoundingRectangle derive map data from the stops, skipping
 * any that sit at (0, 0).
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A vehicle journey: its line ("routename"), destination, stops, notes and the road geometry id.
 * "selectedStops" are the stop ids the details were asked for (highlighted).
 */
public class RouteDetailResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vehicleJourneyRef;
    private String routename;
    private String destination;
    private String transportIcon;
    private String inverseTransportIcon;
    private String fareProductCategory;
    private String geometryId;
    private Date departure;
    private Date arrival;
    private Booking booking;
    /**
     * Lists start empty, so a result whose data lacks them gives empty lists.
     */
    private List<Note> notes = new ArrayList<>();
    private List<RouteDetailPoint> routeDetailPoints = new ArrayList<>();
    private List<String> selectedStops = new ArrayList<>();

    public RouteDetailResult() {
    }

    public boolean isValid() {
        // Needs at least one stop and both journey times; stops without coordinates still count
        // here.
        return !routeDetailPoints.isEmpty() && departure != null && arrival != null;
    }

    public String getVehicleJourneyRef() {
        return vehicleJourneyRef;
    }

    public String getRoutename() {
        return routename;
    }

    public String getDestination() {
        return destination;
    }

    public String getTransportIcon() {
        return transportIcon;
    }

    public String getInverseTransportIcon() {
        return inverseTransportIcon;
    }

    public String getFareProductCategory() {
        return fareProductCategory;
    }

    public String getGeometryId() {
        return geometryId;
    }

    public Date getDeparture() {
        return departure;
    }

    public Date getArrival() {
        return arrival;
    }

    public Booking getBooking() {
        return booking;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public List<RouteDetailPoint> getRouteDetailPoints() {
        return routeDetailPoints;
    }

    public List<String> getSelectedStops() {
        return selectedStops;
    }

    /**
     * Copies the given list, so later changes by the caller do not reach this result. The argument
     * must not be null.
     */
    public void setSelectedStops(List<String> selectedStops) {
        this.selectedStops = new ArrayList<>(selectedStops);
    }

    /**
     * Returns a new list in the original stop order and leaves routeDetailPoints untouched.
     */
    public List<RouteDetailPoint> getPointsWithValidCoordinates() {
        List<RouteDetailPoint> points = new ArrayList<>();
        for (RouteDetailPoint point : routeDetailPoints) {
            if (point.hasValidCoordinates()) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * The smallest rectangle holding every stop with coordinates, or null if none has any.
     */
    public LatLngBounds getBoundingRectangle() {
        List<RouteDetailPoint> points = getPointsWithValidCoordinates();
        if (points.isEmpty()) {
            return null;
        }
        // Starting from the opposite extremes lets the first point set all four edges.
        double south = 90, west = 180, north = -90, east = -180;
        for (RouteDetailPoint point : points) {
            LatLng position = point.getCoordinates();
            south = Math.min(south, position.latitude);
            north = Math.max(north, position.latitude);
            west = Math.min(west, position.longitude);
            east = Math.max(east, position.longitude);
        }
        // Example: stops at (59.9, 10.7) and (60.1, 10.5) give south 59.9, north 60.1, west 10.5
        // and east 10.7. The bounds therefore run from (59.9, 10.5) to (60.1, 10.7). A single stop
        // gives a zero-size rectangle at that point.
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }
}
