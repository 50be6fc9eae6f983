/*
 * A serializable text-and-type pair. It is built either by deserialization through the empty
 * constructor or directly through the two-argument constructor, and neither field is checked.
 */
package no.priteria.routeplanner.model;

import java.io.Serializable;

/**
 * A text shown with a route, with type "situation" (a warning) or "note" (information).
 */
public class Note implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private String type;

    public Note() {
    }

    public Note(String text, String type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
