/*
 * Loads route details through DataManager in the background, bracketed by fetchStart and fetchEnd
 * on the listener. fetchStart runs in onPreExecute. fetchEnd runs once, either in onPostExecute
 * before the result is shown or in onCancelled, so every start is matched by one end.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.RouteDetailResult;

/**
 * Loads the route details of a vehicle journey. Parameters: the trip id (String) and the stop ids to
 * highlight (List of String, may be null).
 */
public class FetchingRouteDetailsTask extends AsyncTask<Object, Void, RouteDetailResult> {

    private static final String TAG = FetchingRouteDetailsTask.class.getSimpleName();
    private final Listener listener;

    public FetchingRouteDetailsTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so progress is shown before any network
        // work.
        listener.fetchStart();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected RouteDetailResult doInBackground(Object... params) {
        String tripId = (String) params[0];
        // The stop ids are optional: a call with only the trip id passes null to getRouteDetails.
        List<String> stopIds = params.length > 1 ? (List<String>) params[1] : null;
        try {
            return DataManager.getInstance().getRouteDetails(tripId, stopIds);
        } catch (DataException e) {
            Log.w(TAG, "Could not load route details of " + tripId, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(RouteDetailResult result) {
        // The progress dialog goes first, so an error dialog is not hidden behind it.
        listener.fetchEnd();
        // result is null when loading failed, so showRouteDetails must handle null.
        listener.showRouteDetails(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so this is the only place that ends the progress
        // for it.
        listener.fetchEnd();
    }

    public interface Listener {
        void fetchStart();

        void fetchEnd();

        void showRouteDetails(RouteDetailResult routeDetails);
    }
}
