/*
 * Resolves each given station id to a station through the DataManager in the background. The
 * collected list is then passed to a FetchCallback on the main thread.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.Station;

public class FetchStationsByIdTask extends AsyncTask<String, Void, List<Station>> {

    private static final String TAG = FetchStationsByIdTask.class.getName();
    private FetchCallback callback;

    public FetchStationsByIdTask(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<Station> doInBackground(String... params) {
        try {
            List<Station> result = new ArrayList<>();
            // Ids are handled in order, and null ids and ids with no match are skipped, so the
            // list can be shorter than the input. For example, ids "a", null and "b" with only "b"
            // found give one station.
            for (String stationId : params) {
                if (stationId != null) {
                    List<Station> stations = DataManager.getInstance().getStationsById(stationId);
                    if (stations != null && !stations.isEmpty()) {
                        result.add(stations.get(0));
                    }
                }
            }
            return result;
        } catch (DataException e) {
            Log.e(TAG, "Error loading station with id: " + params[0], e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Station> result) {
        // The callback receives null after a failure.
        this.callback.setStations(result);
    }
}
