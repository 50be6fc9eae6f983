/*
 * A stop with the lines that serve it and a locally kept choice of lines. Identity rests only on
 * the id, so two stations with the same id are equal and hash alike whatever their names,
 * positions or chosen lines.
 */
package no.priteria.routeplanner.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A stop (platform) with the lines serving it. The lines chosen by the user are kept locally;
 * an empty choice means all lines. Two stations are equal when their ids are.
 */
public class Station implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private double latitude;
    private double longitude;
    private List<String> lines = new ArrayList<>();
    /**
     * Changed in place by clearSelectedLines and addSelectedLine, and the getter returns this same
     * list. addSelectedLine does not check for duplicates.
     */
    private List<String> selectedLines = new ArrayList<>();

    public Station() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getCoordinates() {
        return new LatLng(latitude, longitude);
    }

    public List<String> getLines() {
        return lines;
    }

    public List<String> getSelectedLines() {
        return selectedLines;
    }

    public void clearSelectedLines() {
        selectedLines.clear();
    }

    public void addSelectedLine(String line) {
        selectedLines.add(line);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Station && Objects.equals(id, ((Station) o).id);
    }

    @Override
    public int hashCode() {
        int h = Objects.hashCode(id);
        // A hash of -1 is reported as 0, which keeps equal ids on equal hashes.
        return h != -1 ? h : 0;
    }

    @Override
    public String toString() {
        // Returns the name alone, or null if it is absent.
        return name;
    }
}
