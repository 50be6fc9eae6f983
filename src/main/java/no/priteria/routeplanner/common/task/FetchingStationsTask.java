/*
 * Loads stop groups near a location in the background and gives them to a NearbyFragment as a new
 * StopListAdapter. A missing location returns null and leaves the fragment untouched. A load
 * failure yields an empty list plus a failed flag, so the list is still reset and an error toast
 * follows. onPostExecute also does nothing once the fragment is detached.
 */
package no.priteria.routeplanner.common.task;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.StopListAdapter;
import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.NearbyFragment;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Loads the stop groups near a location (first parameter; nothing happens without one) and shows
 * them in the NearbyFragment's list. An empty list leaves the fragment's empty view showing.
 */
public class FetchingStationsTask extends AsyncTask<Object, Void, List<StationGroup>> {

    private static final String TAG = FetchingStationsTask.class.getSimpleName();
    private final NearbyFragment fragment;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes writes in the
     * background step visible to onPostExecute.
     */
    private boolean failed;

    public FetchingStationsTask(NearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected List<StationGroup> doInBackground(Object... params) {
        Location location = (Location) params[0];
        if (location == null) {
            // null, unlike an empty list, tells onPostExecute to leave the fragment's list
            // unchanged.
            return null;
        }
        try {
            return DataManager.getInstance().getNearbyStationGroups(location.getLatitude(), location.getLongitude());
        } catch (DataException e) {
            Log.w(TAG, "Could not load nearby stops", e);
            failed = true;
            // An empty list still replaces the adapter, so stale stops are cleared before the
            // error toast appears.
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(List<StationGroup> groups) {
        // The fragment may have been detached while loading; touching its list or showing a toast
        // then would use a missing activity.
        if (groups == null || fragment.getActivity() == null || !fragment.isAdded()) {
            return;
        }
        fragment.setListAdapter(new StopListAdapter(fragment.getActivity(), groups));
        if (failed) {
            Toast.makeText(fragment.getActivity(), R.string.error_fetching_stops, Toast.LENGTH_LONG).show();
        }
    }
}
