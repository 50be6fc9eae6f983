/*
 * Holds a trip's price: the adult fare as text, which starts as "0", plus per-category fares and
 * notes. The getters hand out the field lists themselves, so a caller that adds to them changes
 * this fare.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The price of a trip: "fare" is the adult price as text ("0" = free), with fares per category
 * and notes on the fares.
 */
public class TripFare implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fare = "0";
    private List<TripFareCategory> tripFareCategories = new ArrayList<>();
    private List<String> fareNotes = new ArrayList<>();

    public TripFare() {
    }

    public String getFare() {
        return fare;
    }

    public List<TripFareCategory> getTripFareCategories() {
        return tripFareCategories;
    }

    public List<String> getFareNotes() {
        return fareNotes;
    }
}
