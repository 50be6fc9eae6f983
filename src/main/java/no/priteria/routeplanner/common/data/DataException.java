/*
 * Checked exception in which DataManager wraps connection, HTTP-status and parsing failures,
 * always with a message naming the request.
 */
package no.priteria.routeplanner.common.data;

/**
 * A failed server request: no connection, an error answer or an unreadable answer. The message
 * is never null.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
