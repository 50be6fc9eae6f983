/*
 * Renders a selectable list of transport type keys, each row with a traffic-type icon, a localized
 * name and a check icon, and keeps its own selection list. The selection starts as a copy of the
 * search options' transport types. It changes only through toggle and clearAll, and both redraw
 * the whole list. Each getView draws the check state and also mirrors it into the parent
 * ListView's checked state. When nothing is selected, the first row is shown as checked.
 */
package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.model.DefaultValues;
import no.priteria.routeplanner.model.SearchOptions;
import no.priteria.routeplanner.model.TrafficType;

public class TransportTypesSelectorAdapter extends ArrayAdapter<String> {
    /**
     * Edits here do not reach the SearchOptions passed in; callers read the result through
     * getSelectedTypes.
     */
    private List<String> selectedTypes;
    private DefaultValues defaultValues;
    private ImageLoader imageLoader;

    public TransportTypesSelectorAdapter(Context context, int layoutId, int resourceId, List<String> items, SearchOptions searchOptions) {
        super(context, layoutId, resourceId, items);
        // If this is null, rows keep the text set by super.getView and show no icon.
        this.defaultValues = DataManager.getInstance().getDefaultValues();
        imageLoader = ImageLoader.getInstance(context);
        selectedTypes = new ArrayList<>(searchOptions.getTransportTypes());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        ImageView checkmarkView = rowView.findViewById(R.id.line_selector_checkmark);
        TextView textView = rowView.findViewById(R.id.line_selector_text);
        ImageView imageView = rowView.findViewById(R.id.line_selector_transport_icon);
        imageView.setVisibility(View.GONE);

        if (this.defaultValues != null) {
            TrafficType trafficType = defaultValues.getTrafficType(getItem(position));
            if (trafficType != null) {
                final String icon = this.defaultValues.getTrafficType(getItem(position)).getIconName();
                // The text from super.getView is replaced with a localized name looked up from the
                // traffic type's name.
                textView.setText(DataManager.getInstance().getTransportationType(getContext(), trafficType.getName()));
                if (icon != null) {
                    imageLoader.displayImage(getContext(), icon, imageView);
                }
            }
        }

        // For example, with selection ["bus"] only the row whose key is "bus" is checked; with an
        // empty selection only row 0 is checked.
        if (selectedTypes.contains(getItem(position)) || (position == 0 && selectedTypes.isEmpty())) {
            checkmarkView.setImageResource(R.drawable.ic_check_circle_black_24dp);
            DrawableCompat.setTint(checkmarkView.getDrawable(), ResourcesCompat.getColor(this.getContext().getResources(), R.color.line_selector_checkbox, null));
            ((ListView)parent).setItemChecked(position, true);
        } else {
            checkmarkView.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
            DrawableCompat.setTint(checkmarkView.getDrawable(), ResourcesCompat.getColor(this.getContext().getResources(), R.color.text_grey, null));
            ((ListView)parent).setItemChecked(position, false);
        }
        return rowView;
    }

    public List<String> getSelectedTypes() {
        return this.selectedTypes;
    }

    public void clearAll() {
        // After clearing, row 0 shows as checked because of the empty-selection rule in getView.
        this.selectedTypes.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggles the provided type between checked and unchecked mode
     *
     * @param type to toggle
     */
    public void toggle(String type) {
        // A type is added only when absent, so toggle never adds duplicates and one remove fully
        // unselects it.
        if (selectedTypes.contains(type)) {
            selectedTypes.remove(type);
        } else {
            selectedTypes.add(type);
        }
        notifyDataSetChanged();
    }
}
