package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Stop suggestions for a search field: each typed text is looked up on the server on the filter's
 * worker thread.
 */
public class StopSearchAdapter extends ArrayAdapter<StationGroup> {

    private static final String TAG = "StopSearchAdapter";

    public StopSearchAdapter(Context context, int resource) {
        super(context, resource, new ArrayList<StationGroup>());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<StationGroup> groups = new ArrayList<>();
                if (constraint != null && constraint.toString().trim().length() > 0) {
                    try {
                        groups = DataManager.getInstance().getStationGroupsByName(constraint.toString().trim());
                    } catch (DataException e) {
                        Log.e(TAG, "Error searching stops for " + constraint, e);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = groups;
                results.count = groups.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setNotifyOnChange(false);
                clear();
                addAll((List<StationGroup>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((StationGroup) resultValue).getName();
            }
        };
    }
}
