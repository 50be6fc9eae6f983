/*
 * Lets the user choose which of a station's lines to show, building on the shared
 * ListSelectorFragment list. The station comes from the host Intent. Choices go into
 * selectedLines, a working copy, and the Station is changed only on confirm, through the menu item
 * or returnResult. It is then sent back in a bus stop Intent and the activity finishes.
 */
package no.priteria.routeplanner.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.DirectionSelectorActivity;
import no.priteria.routeplanner.common.adapter.LineSelectorListAdapter;
import no.priteria.routeplanner.common.adapter.ListSelectorAdapter;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Station;

public class LineSelectorFragment extends ListSelectorFragment implements TrackedFragment {

    public static final String BUNDLE_STATION = "Station";

    private Station station;

    /**
     * Working set of chosen line names; the selection hooks below read and change only this set,
     * never the Station.
     */
    private Set<String> selectedLines = new HashSet<>();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Filled before calling super so that station and selectedLines are ready for the
        // overrides that read them. The Intent must carry a Station, or the next line throws.
        station = (Station) getActivity().getIntent().getSerializableExtra(BUNDLE_STATION);

        // Copied so that unconfirmed changes leave the Station untouched.
        selectedLines = new HashSet<>(station.getSelectedLines());

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }

        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics() && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    @Override
    public String getAllEntriesText() {
        return getString(R.string.all_lines);
    }

    @Override
    protected ListSelectorAdapter getAdapter(List<String> lines) {
        return new LineSelectorListAdapter(getContext(), R.layout.view_line_selector, R.id.line_selector_text, lines, station, selectedLines);
    }

    @Override
    protected List<String> getInitialItems() {
        return station.getLines();
    }

    @Override
    protected boolean isSelected(String item) {
        return selectedLines.contains(item);
    }

    @Override
    protected void removeSelection(String item) {
        selectedLines.remove(item);
    }

    @Override
    protected void removeAll() {
        selectedLines.clear();
    }

    @Override
    protected void addSelection(String item) {
        selectedLines.add(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.line_selector_select) {
            station.clearSelectedLines();

            for (String line : station.getLines()) {
                if (selectedLines.contains(line)) {
                    station.addSelectedLine(line);
                }
            }

            Intent intent = IntentUtil.getBusStopIntent(getContext(), station);

            // The updated Station travels in the Intent, sent with DirectionSelectorActivity's
            // success code.
            getActivity().setResult(DirectionSelectorActivity.RESULT_CODE_SUCCESS, intent);
            getActivity().finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getSelectedCount() {
        return selectedLines.size();
    }

    @Override
    public boolean returnResult() {
        // Same commit as the confirm menu item; returns true because the result has already been
        // delivered and the activity finished.
        station.clearSelectedLines();

        for (String line : station.getLines()) {
            if (selectedLines.contains(line)) {
                station.addSelectedLine(line);
            }
        }

        Intent intent = IntentUtil.getBusStopIntent(getContext(), station);

        getActivity().setResult(DirectionSelectorActivity.RESULT_CODE_SUCCESS, intent);
        getActivity().finish();

        return true;
    }

    @Override
    public String headerTitle() {
        // Built from the "from" string, a colon and the station name.
        return getString(R.string.from) + ": " + station.getName();
    }

    @Override
    public String getScreenName() {
        return "Line selector";
    }
}
