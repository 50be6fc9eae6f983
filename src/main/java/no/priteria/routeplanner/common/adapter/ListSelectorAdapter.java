package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.List;

import no.priteria.routeplanner.common.R;

/**
 * Rows of a pick-list with a checkmark each. Row 0 is the "all entries" row; subclasses say
 * which rows are checked.
 */
public abstract class ListSelectorAdapter extends ArrayAdapter<String> {

    public ListSelectorAdapter(Context context, int resource, int textViewResourceId, List<String> items) {
        super(context, resource, textViewResourceId, items);
    }

    /**
     * Read on every redraw, so it must reflect the live selection.
     */
    protected abstract boolean isChecked(int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        View icon = row.findViewById(R.id.line_selector_transport_icon);
        if (icon != null) {
            icon.setVisibility(View.GONE);
        }
        ImageView checkmark = row.findViewById(R.id.line_selector_checkmark);
        boolean checked = isChecked(position);
        checkmark.setImageResource(checked ? R.drawable.ic_check_circle_black_24dp : R.drawable.ic_radio_button_unchecked_black_24dp);
        DrawableCompat.setTint(checkmark.getDrawable(), ResourcesCompat.getColor(getContext().getResources(),
                checked ? R.color.line_selector_checkbox : R.color.text_grey, null));
        return row;
    }
}
