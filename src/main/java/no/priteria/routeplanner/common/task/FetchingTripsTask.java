/*
 * Runs one trip search off the UI thread and reports the result to a FetchingTripsCallback. When
 * showDialog is set, onPreExecute calls tripFetchStarted. After that, either onPostExecute calls
 * tripFetchFinished and then tripsFetched, or a cancellation calls tripFetchCancelled instead.
 * Without the flag only tripsFetched is called. The search goes through the DataManager singleton,
 * and a DataException becomes a null result.
 */
package no.priteria.routeplanner.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.TripSearchResult;

/**
 * Searches trips for a RoutePlannerInfo. Parameters: the trips already shown (ignored; a retained
 * list holds display rows, so the search is run again), the RoutePlannerInfo and optionally the
 * search time (Calendar). With showDialog the callback's progress dialog is opened and closed.
 */
public class FetchingTripsTask extends AsyncTask<Object, Void, TripSearchResult> {

    private static final String TAG = FetchingTripsTask.class.getSimpleName();
    protected final FetchingTripsCallback callback;
    private final boolean showDialog;

    public FetchingTripsTask(Context context, FetchingTripsCallback callback, boolean showDialog) {
        this.callback = callback;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            callback.tripFetchStarted();
        }
    }

    @Override
    protected TripSearchResult doInBackground(Object... params) {
        // params must have at least two elements, and params[1] must be a RoutePlannerInfo;
        // params[0] is never read. A third element, when present, must be a Calendar; otherwise
        // getTrips receives a null time.
        RoutePlannerInfo info = (RoutePlannerInfo) params[1];
        Calendar searchTime = params.length > 2 ? (Calendar) params[2] : null;
        try {
            return DataManager.getInstance().getTrips(info, searchTime);
        } catch (DataException e) {
            // The failure is only logged, and onPostExecute then passes null to tripsFetched.
            Log.w(TAG, "Could not search trips", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TripSearchResult result) {
        if (showDialog) {
            callback.tripFetchFinished();
        }
        // Runs whether or not the dialog was used, after tripFetchFinished has closed it.
        callback.tripsFetched(result);
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so tripsFetched is never called here; only the
     * dialog is closed.
     */
    @Override
    protected void onCancelled() {
        cancelDialog();
    }

    /**
     * Closes the progress dialog of this task, if it opened one.
     */
    public void cancelDialog() {
        if (showDialog) {
            callback.tripFetchCancelled();
        }
    }

    public interface FetchingTripsCallback {
        void tripFetchStarted();

        void tripFetchCancelled();

        void tripFetchFinished();

        /**
         * Null when the search failed.
         */
        void tripsFetched(TripSearchResult result);

        /**
         * Never null; an empty page when the search failed.
         */
        void moreTripsFetched(TripSearchResult result);
    }
}
