/*
 * Stops grouped under one name, with a position and a distance from the server. Equality and
 * hashing use only id and name, so position, distance and stations do not affect whether two
 * groups match.
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The stops sharing one name. Its id is given by the server (the name); "distance" (metres) is
 * set in nearest-first answers. Two groups are equal when id and name are.
 */
public class StationGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * Stays 0 when the data has no distance, and the three-argument constructor never sets it.
     */
    private int distance;
    private List<Station> stations = new ArrayList<>();

    public StationGroup() {
    }

    public StationGroup(String id, String name, LatLng position) {
        this.id = id;
        this.name = name;
        // Only the coordinates of the position are kept, and the position must not be null.
        this.latitude = position.latitude;
        this.longitude = position.longitude;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public int getDistance() {
        return distance;
    }

    public List<Station> getStations() {
        return stations;
    }

    public void addStations(List<Station> stations) {
        // Appends, so adding the same stations twice keeps the duplicates. The list passed in must
        // not be null.
        this.stations.addAll(stations);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StationGroup)) {
            return false;
        }
        StationGroup other = (StationGroup) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        int h = Objects.hash(id, name);
        return h != -1 ? h : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
