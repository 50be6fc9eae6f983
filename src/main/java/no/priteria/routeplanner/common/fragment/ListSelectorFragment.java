/*
 * Shared base for a screen that lets the user pick several entries from a list, with subclasses
 * owning the item data, the selection state and what happens on confirm. When the activity is
 * created it puts the subclass's header text at the top and fills the list with the subclass's
 * items, plus an extra "all" row at the front. A tap on a row asks the subclass whether that item
 * is selected, flips its checkmark icon and tint in place, and reports the change back. The menu's
 * select action hands control to returnResult, and onResume logs the screen to whichever analytics
 * the app features enable.
 */
package no.priteria.routeplanner.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.ListSelectorAdapter;
import no.priteria.routeplanner.common.util.AnalyticsUtil;

public abstract class ListSelectorFragment extends Fragment implements TrackedFragment {

    /**
     * Created in onActivityCreated and used afterwards by the click listener, which reads items
     * from it and refreshes it after selection changes.
     */
    private ListSelectorAdapter listAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no view there is nothing to fill, so the list and its click handling stay unset.
        if(getView() == null) {
            return;
        }

        TextView stopName = getView().findViewById(R.id.line_selector_stop_name);
        stopName.setText(headerTitle());

        final ListView linesListView = getView()
                .findViewById(R.id.line_selector_list);
        linesListView.setItemsCanFocus(false);

        // The items are copied into a new list so that putting the "all" entry at index 0 does not
        // change the list the subclass returned. Every real item's adapter position is therefore
        // one higher than its index in getInitialItems.
        List<String> initialLines = new ArrayList<>(getInitialItems());
        initialLines.add(0, getAllEntriesText());
        listAdapter = getAdapter(initialLines);

        linesListView.setAdapter(listAdapter);
        linesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "all" row: it clears the whole selection through removeAll and
                // redraws every row, because many checkmarks may change at once.
                if (position == 0) {
                    removeAll();
                    listAdapter.notifyDataSetChanged();
                } else {
                    // Toggle visual
                    ImageView checkbox = view.findViewById(R.id.line_selector_checkmark);
                    String item = listAdapter.getItem(position);
                    // The clicked row's checkmark is changed directly; removing a selection always
                    // redraws the list afterwards.
                    if(isSelected(item)) {
                        checkbox.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        DrawableCompat.setTint(checkbox.getDrawable(), ResourcesCompat.getColor(getContext().getResources(), R.color.text_grey, null));
                        removeSelection(item);
                        listAdapter.notifyDataSetChanged();

                    } else {
                        checkbox.setImageResource(R.drawable.ic_check_circle_black_24dp);
                        DrawableCompat.setTint(checkbox.getDrawable(), ResourcesCompat.getColor(getContext().getResources(), R.color.line_selector_checkbox, null));
                        addSelection(item);
                        // After an add, the list is redrawn only when the count has just become 1.
                        // For example, going from 0 to 1 redraws, but going from 2 to 3 leaves the
                        // in-place checkmark change as the only update.
                        if(getSelectedCount() == 1) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()){
            AnalyticsUtil.logScreen(getScreenName());
        }
        if(CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics()&& getActivity() != null){
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are removed, so only the select action from menu_line_selector
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_line_selector, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.line_selector_select) {
            // The boolean from returnResult is what tells the framework whether the menu event was
            // handled.
            return returnResult();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_line_selector, container, false);
    }

    protected abstract ListSelectorAdapter getAdapter(List<String> initialLines);

    public abstract String getAllEntriesText();

    public abstract String headerTitle();

    protected abstract List<String> getInitialItems();

    protected abstract int getSelectedCount();

    protected abstract boolean isSelected(String item);

    protected abstract void removeSelection(String item);

    protected abstract void addSelection(String item);

    protected abstract void removeAll();

    public abstract boolean returnResult();

}
