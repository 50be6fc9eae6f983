/*
 * Loads all lines through DataManager in the background and delivers them to the TaskCallback on
 * the UI thread. A failure, or a null result, becomes an empty list, so linesLoaded always
 * receives a list.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.Line;

/**
 * Loads every line of the network; the callback gets an empty list on failure, never null.
 */
public class FetchAllLinesTask extends AsyncTask<Void, Void, List<Line>> {

    private static final String TAG = FetchAllLinesTask.class.getSimpleName();
    private final TaskCallback callback;

    public FetchAllLinesTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<Line> doInBackground(Void... params) {
        try {
            List<Line> lines = DataManager.getInstance().getAllLines();
            // A null list from DataManager is treated like a failure and falls through to the
            // empty list.
            if (lines != null) {
                return lines;
            }
        } catch (DataException e) {
            Log.w(TAG, "Could not load lines", e);
        }
        return new ArrayList<>();
    }

    @Override
    protected void onPostExecute(List<Line> lines) {
        // Called even when loading failed; the callback cannot tell an empty network from a failed
        // load.
        callback.linesLoaded(lines);
    }

    public interface TaskCallback {
        void linesLoaded(List<Line> lines);
    }
}
