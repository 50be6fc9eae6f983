/*
 * Fetches geometry for a list of ids through DataManager in the background. On success, it passes
 * the GeometryResult to the GeometryHandler on the UI thread. A failure is logged and the handler
 * is never called.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.GeometryResult;

/**
 * Fetches the road geometry of the given geometry ids (first parameter).
 */
public class FetchGeometryTask extends AsyncTask<List<String>, Void, GeometryResult> {

    private static final String TAG = FetchGeometryTask.class.getSimpleName();
    private final GeometryHandler handler;

    public FetchGeometryTask(GeometryHandler handler) {
        this.handler = handler;
    }

    @SafeVarargs
    @Override
    protected final GeometryResult doInBackground(List<String>... params) {
        try {
            // Only the first list is used; any further varargs are ignored.
            return DataManager.getInstance().getGeometry(params[0]);
        } catch (DataException e) {
            Log.w(TAG, "Could not fetch geometry " + params[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(GeometryResult result) {
        // On failure the caller keeps what it already draws.
        if (result != null) {
            handler.saveGeometryResult(result);
        }
    }
}
