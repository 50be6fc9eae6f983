/*
 * Filters typed stop names down to the ones the server recognises, running the lookups off the UI
 * thread. The surviving names go to VerifyLocationIdCallback.stationsFound in onPostExecute. Each
 * name triggers its own getStationGroupsByName request, one after another.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Checks stop names (parameters; null and empty ones are skipped) against the server's stop groups and
 * reports those that name a stop. A name that cannot be checked (server error) counts as valid.
 */
public class VerifyLocationNameTask extends AsyncTask<String, Void, List<String>> {

    private static final String TAG = VerifyLocationNameTask.class.getSimpleName();
    private final VerifyLocationIdCallback callback;

    public VerifyLocationNameTask(VerifyLocationIdCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<String> doInBackground(String... names) {
        // Keeps input order, and each name keeps the caller's spelling; a valid name given twice
        // is reported twice.
        List<String> valid = new ArrayList<>();
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            try {
                for (StationGroup group : DataManager.getInstance().getStationGroupsByName(name)) {
                    // Only a whole-name match ignoring case counts: with a group named "Central
                    // Station", "central station" passes but "Central" does not.
                    if (name.equalsIgnoreCase(group.getName())) {
                        valid.add(name);
                        break;
                    }
                }
            } catch (DataException e) {
                Log.w(TAG, "Could not verify stop name " + name, e);
                // Added so that a lookup failure never rejects what the user typed.
                valid.add(name);
            }
        }
        return valid;
    }

    @Override
    protected void onPostExecute(List<String> stationNames) {
        callback.stationsFound(stationNames);
    }

    public interface VerifyLocationIdCallback {
        void stationsFound(List<String> stationNames);
    }
}
