/*
 * Searches stations by name through the DataManager in the background and keeps only those served
 * by at least one line. The filtered list is passed to a TaskCallback on the main thread.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.Station;

public class FetchStationsByNameTask extends AsyncTask<String, Void, List<Station>> {

    private static final String TAG = FetchStationsByNameTask.class.getName();
    private TaskCallback callback;

    public FetchStationsByNameTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<Station> doInBackground(String... names) {
        List<Station> stations;
        // Only the first name passed is searched.
        String name = names[0];
        try {
            stations = DataManager.getInstance().getStationsByName(name);
            // Removing through the iterator avoids a ConcurrentModificationException while
            // filtering. This relies on the returned list supporting removal.
            for (Iterator<Station> it = stations.iterator(); it.hasNext(); ) {
                Station s = it.next();
                if (s.getLines().isEmpty()) {
                    it.remove();
                }
            }
        } catch (DataException e) {
            Log.e(TAG, "Error fetching stations for name " + name, e);
            stations = new ArrayList<>();
        }
        return stations;
    }

    @Override
    protected void onPostExecute(List<Station> stations) {
        callback.stationsLoaded(stations);
    }

    public interface TaskCallback {

        void stationsLoaded(List<Station> stations);
    }
}
