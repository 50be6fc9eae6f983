/*
 * Wrapper for one hub message: target names the handler and arguments carry the vehicle positions.
 * Only target and arguments are exposed through getters.
 */
package no.priteria.routeplanner.model;

import java.util.List;

/**
 * One SignalR-style hub message: {"type":1,"target":"updateJourneyProgress","arguments":[BusInMap, ...]}.
 */
public class BusInMapUpdate {

    private int type;
    private String target;
    private List<BusInMap> arguments;

    public BusInMapUpdate() {
    }

    public String getTarget() {
        return target;
    }

    /**
     * The vehicle positions of the message, or null for messages without arguments.
     */
    public List<BusInMap> getUpdates() {
        return arguments;
    }
}
