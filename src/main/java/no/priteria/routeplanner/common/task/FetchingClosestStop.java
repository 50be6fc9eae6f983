/*
 * Finds a stop near a device location and fills it in as the departure or arrival field of the
 * route planner fragment. A progress dialog is shown before the background lookup through the
 * DataManager. The dialog is dismissed when the task finishes or is cancelled. On the main thread
 * the result either sets the chosen field or shows a toast, which tells a failed request apart
 * from an empty answer. When the task completes normally, the fragment is told to clear its
 * reference to the task.
 */
package no.priteria.routeplanner.common.task;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.List;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.StopSelectorActivity;
import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.RouteplannerFragment;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Station;

public class FetchingClosestStop extends AsyncTask<Location,Void,Station> {

    private ProgressDialog progressDialog;
    private RouteplannerFragment fragment;
    private StopSelectorActivity.StopType stopType;
    /** Set when the server could not be asked, so the user is told of the error, not of no stops. */
    private boolean failed;

    public FetchingClosestStop(RouteplannerFragment routePlannerFragment, StopSelectorActivity.StopType stopType, RoutePlannerInfo routePlannerInfo) {
        this.fragment = routePlannerFragment;
        this.stopType = stopType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and can be cancelled by the user.
        progressDialog = ProgressDialog.show(fragment.getActivity(), null, fragment.getString(R.string.fetching_depatures), true, true);
    }

    @Override
    protected void onPostExecute(Station station) {
        super.onPostExecute(station);
        progressDialog.dismiss();
        if (station != null) {
            // A stop type other than DEPARTURE or ARRIVAL sets nothing, but the task is still
            // cleared below.
            if (stopType.equals(StopSelectorActivity.StopType.DEPARTURE)) {
                fragment.setDepartureSelection(station.getName());
            } else if (stopType.equals(StopSelectorActivity.StopType.ARRIVAL)) {
                fragment.setArrivalSelection(station.getName());
            }
        } else {
            Toast.makeText(fragment.getActivity(), fragment.getString(failed ? R.string.error_data_exception_stops : R.string.no_nearby_stops_found), Toast.LENGTH_LONG).show();
        }
        fragment.clearFetchClosestStopTask();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation skips onPostExecute, so the dialog is closed here instead.
        progressDialog.dismiss();
    }

    @Override
    protected Station doInBackground(Location... params) {
        Location location = params[0];
        try {
            List<Station> closestStations = DataManager.getInstance().getLocation(location.getLatitude(), location.getLongitude());
            // The first station returned is used. An empty list leaves failed false, so the user
            // sees the no-nearby-stops message.
            if (!closestStations.isEmpty()) {
                return closestStations.get(0);
            }
        } catch ( DataException e) {
            e.printStackTrace();
            failed = true;
        }

        return null;
    }
}
