/*
 * Turns a chosen search suggestion into a station group in the background, then opens the bus stop
 * screen for it from the nearby fragment.
 */
package no.priteria.routeplanner.common.task;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;

import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.NearbyFragment;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.StationGroup;

public class SearchSuggestionSelectedTask extends AsyncTask<Intent, Void, StationGroup> {

    private NearbyFragment fragment;

    public SearchSuggestionSelectedTask(NearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected StationGroup doInBackground(Intent... params) {
        if(params.length > 0){
            Intent suggestionIntent = params[0];
            // The suggestion intent carries the typed query and the suggestion's id as extras.
            // Both are read as strings and passed to the DataManager together. With no intent or
            // no extras the result is null.
            if(suggestionIntent.getExtras() != null){
                String query = (String) suggestionIntent.getExtras().get(SearchManager.QUERY);
                String id = (String) suggestionIntent.getExtras().get(SearchManager.EXTRA_DATA_KEY);
                return DataManager.getInstance().getQueryStation(id, query);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(StationGroup station) {
        // The fragment may have been detached while the lookup ran, so the screen is opened only
        // when the fragment is still added to an activity. A null group opens nothing.
        if(station != null && fragment.getActivity() != null && fragment.isAdded()){
            Intent intent = IntentUtil.getBusStopIntent(fragment.getActivity().getApplicationContext(), station);
            fragment.startActivity(intent);
        }
    }
}
