/*
 * Looks up one station by id through the DataManager in the background and hands it to a Listener
 * on the main thread. Only the first id passed is used.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.Station;

public class FetchStationByIdTask extends AsyncTask<String, Void, Station> {

    private static final String TAG = FetchStationByIdTask.class.getName();
    private Listener listener;

    public FetchStationByIdTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Station doInBackground(String... params) {
        try {
            List<Station> stations = DataManager.getInstance().getStationsById(params[0]);
            // When several stations match, the first one returned is taken, and no match gives
            // null.
            if (stations != null && !stations.isEmpty()) {
                return stations.get(0);
            }
        } catch (DataException e) {

            Log.e(TAG, "Error loading station with id: " + params[0], e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Station result){
        // Called with null as well, so listeners must handle it.
        listener.stationLoaded(result);
    }

    public interface Listener {
        void stationLoaded(Station station);
    }
}
