/*
 * A serializable holder of one booking note, read only through its getter. The note stays null
 * unless deserialization fills it.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;

/**
 * Booking requirement of a departure, trip leg or route (JSON: {"note": "..."}).
 */
public class Booking implements Serializable {

    private static final long serialVersionUID = 1L;

    private String note;

    public Booking() {
    }

    public String getNote() {
        return note;
    }
}
