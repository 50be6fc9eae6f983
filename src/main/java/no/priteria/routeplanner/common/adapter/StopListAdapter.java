/*
 * Lists station groups in two-line rows showing name and distance; the parent ArrayAdapter
 * inflates and recycles each row, and this adapter overwrites both text views.
 */
package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.model.StationGroup;

public class StopListAdapter extends ArrayAdapter<StationGroup> {

    public StopListAdapter(Context context, List<StationGroup> stations) {
        super(context, R.layout.list_item_distance, android.R.id.text1, stations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        StationGroup station = getItem(position);
        if (station != null) {
            TextView text1 = view.findViewById(android.R.id.text1);
            TextView text2 = view.findViewById(android.R.id.text2);
            text1.setText(station.getName());
            // A distance of 250 is shown as "250 m", formatted with a fixed French locale rather
            // than the device locale.
            text2.setText(String.format(Locale.FRANCE, "%d m", station.getDistance()));
        }
        return view;
    }
}
