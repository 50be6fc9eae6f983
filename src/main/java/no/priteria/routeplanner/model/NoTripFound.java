/*
 * A Trip with no legs whose departure date is the moment it was constructed.
 */
package no.priteria.routeplanner.model;

import java.util.Date;

/**
 * A row in a list of trips telling that the searched day has no trips.
 */
public class NoTripFound extends Trip {

    public NoTripFound() {
        super(new Date());
    }
}
