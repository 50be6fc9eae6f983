/*
 * Wraps DataManager.loadDefaultValues in an AsyncTask and reports the outcome to the callback on
 * the UI thread. The background step turns a DataException into null, so the callback is always
 * called, once per run.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.DefaultValues;

/**
 * Loads the server's default values in the background; used by DataManager.fetchDefaultValues.
 */
public class FetchingDefaultValuesTask extends AsyncTask<Void, Void, DefaultValues> {

    private static final String TAG = FetchingDefaultValuesTask.class.getSimpleName();
    private final FetchingDefaultValuesCallback callback;

    public FetchingDefaultValuesTask(FetchingDefaultValuesCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DefaultValues doInBackground(Void... params) {
        try {
            return DataManager.getInstance().loadDefaultValues();
        } catch (DataException e) {
            Log.w(TAG, "Could not load default values", e);
            // null is the only failure signal the callback receives; the exception itself is only
            // logged.
            return null;
        }
    }

    @Override
    protected void onPostExecute(DefaultValues defaultValues) {
        // Called whether or not the load succeeded.
        callback.fetchedDefaultValues(defaultValues);
    }

    /**
     * Called on the UI thread; the value is null when it could not be loaded.
     */
    public interface FetchingDefaultValuesCallback {
        void fetchedDefaultValues(DefaultValues defaultValues);
    }
}
