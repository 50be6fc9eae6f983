/*
 * Single-method callback that hands a GeometryResult to whoever stores it.
 */
package no.priteria.routeplanner.common.task;

import no.priteria.routeplanner.model.GeometryResult;

/**
 * Receives the road geometry of FetchGeometryTask on the UI thread (only on success).
 */
public interface GeometryHandler {

    void saveGeometryResult(GeometryResult result);
}
