package no.priteria.routeplanner.common.adapter;

import android.content.Context;

import java.util.List;
import java.util.Set;

import no.priteria.routeplanner.model.Station;

/**
 * The lines of a station with a checkmark each; row 0 ("all lines") is checked while no line is
 * selected.
 */
public class LineSelectorListAdapter extends ListSelectorAdapter {

    private final Set<String> selectedLines;

    /**
     * selectedLines is the caller's live selection and is read on every redraw.
     */
    public LineSelectorListAdapter(Context context, int resource, int textViewResourceId, List<String> lines, Station station, Set<String> selectedLines) {
        super(context, resource, textViewResourceId, lines);
        this.selectedLines = selectedLines;
    }

    @Override
    protected boolean isChecked(int position) {
        return position == 0 ? selectedLines.isEmpty() : selectedLines.contains(getItem(position));
    }
}
