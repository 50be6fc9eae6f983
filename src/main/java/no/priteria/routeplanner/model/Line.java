/*
 * A deserialized line description read through getters. Destinations start empty, so a line
 * without them gives an empty list; trafficType holds a key, not a TrafficType object.
 */
package no.priteria.routeplanner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line with its end-stop destinations and the key of its traffic type.
 */
public class Line {

    private String line;
    private String trafficType;
    private List<String> destinations = new ArrayList<>();

    public Line() {
    }

    public String getLine() {
        return line;
    }

    public String getTrafficType() {
        return trafficType;
    }

    public List<String> getDestinations() {
        return destinations;
    }
}
