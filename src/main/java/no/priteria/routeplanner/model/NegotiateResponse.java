/*
 * The deserialized negotiate answer; connectionId is null if the answer carries none.
 */
package no.priteria.routeplanner.model;

/**
 * Answer of the hub's negotiate request: the id to connect the WebSocket with.
 */
public class NegotiateResponse {

    private String connectionId;

    public NegotiateResponse() {
    }

    public String getConnectionId() {
        return connectionId;
    }
}
