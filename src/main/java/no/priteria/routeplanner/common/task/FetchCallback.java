/*
 * Callback through which a list of stations is delivered to the caller.
 */
package no.priteria.routeplanner.common.task;

import java.util.List;

import no.priteria.routeplanner.model.Station;

/**
 * Receives the stations of FetchStationsByIdTask; null when the fetch failed.
 */
public interface FetchCallback {

    void setStations(List<Station> stations);
}
