/*
 * Marks a date header row among trips. The Trip part gets the current time, and the shown text
 * stays null until setHeader is called.
 */
package no.priteria.routeplanner.model;

import java.util.Date;

/**
 * A date header row in a list of trips.
 */
public class TripSeparator extends Trip {

    private String header;

    public TripSeparator() {
        super(new Date());
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
