/*
 * FetchingTripsTask variant whose result goes to moreTripsFetched instead of the parent's result
 * handling.
 */
package no.priteria.routeplanner.common.task;

import android.content.Context;

import no.priteria.routeplanner.model.TripSearchResult;

/**
 * Fetches the next page of trips from the given search time (execute(null, info, calendar)).
 */
public class FetchingMoreTripsTask extends FetchingTripsTask {

    public FetchingMoreTripsTask(Context context, FetchingTripsCallback callback) {
        super(context, callback, false);
    }

    @Override
    protected void onPostExecute(TripSearchResult result) {
        // A failed fetch (null) is replaced with an empty TripSearchResult, so the callback never
        // gets null.
        callback.moreTripsFetched(result != null ? result : new TripSearchResult());
    }
}
