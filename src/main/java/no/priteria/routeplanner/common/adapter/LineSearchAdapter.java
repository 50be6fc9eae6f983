package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.model.Line;
import no.priteria.routeplanner.model.TrafficType;

/**
 * Line-name suggestions for the line search field. A row shows the line's traffic-type icon (when
 * traffic types are known) and its destinations, if the row layout has views for them.
 */
public class LineSearchAdapter extends ArrayAdapter<String> {

    private final Map<String, TrafficType> trafficTypes;
    private final Map<String, Line> linesByName;

    public LineSearchAdapter(Context context, int resource, int textViewResourceId, List<String> lineNames,
                             Map<String, TrafficType> trafficTypes, Map<String, Line> linesByName) {
        super(context, resource, textViewResourceId, lineNames);
        this.trafficTypes = trafficTypes;
        this.linesByName = linesByName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Line line = linesByName.get(getItem(position));
        ImageView icon = row.findViewById(R.id.icon_traffic_type);
        if (icon != null) {
            TrafficType type = trafficTypes != null && line != null ? trafficTypes.get(line.getTrafficType()) : null;
            if (type != null) {
                ImageLoader.getInstance(getContext()).displayImage(getContext(), type.getIconName(), icon);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        TextView destinations = row.findViewById(R.id.line_destinations);
        if (destinations != null) {
            destinations.setText(line != null ? TextUtils.join(", ", line.getDestinations()) : "");
        }
        return row;
    }
}
