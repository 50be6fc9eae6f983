/*
 * Shows a dialog listing transport types under a leading all-transports row, where tapping rows
 * changes the selection held by the adapter. Choose stores the sorted selection in the
 * SearchOptions passed in and hands them to the target fragment through onActivityResult, while
 * Cancel leaves them unchanged.
 */
package no.priteria.routeplanner.common.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.TransportTypesSelectorAdapter;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.model.DefaultValues;
import no.priteria.routeplanner.model.SearchOptions;

public class TransportSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener, TrackedFragment {

    private SearchOptions searchOptions;
    private List<String> transportTypeNames;
    private TransportTypesSelectorAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The SearchOptions come from the arguments and go both to the adapter and, once updated,
        // back to the caller.
        searchOptions = (SearchOptions) getArguments().get("SearchOptions");
        DefaultValues values = DataManager.getInstance().getDefaultValues();

        if (values != null)
            transportTypeNames = values.getTrafficTypeNames();
        else
            transportTypeNames = new ArrayList<String>();

        // The all-transports label takes position 0, so list positions equal indexes into
        // transportTypeNames, which onItemClick relies on.
        transportTypeNames.add(0, getString(R.string.all_transports));
        adapter = new TransportTypesSelectorAdapter(getContext(), R.layout.view_line_selector,
                R.id.line_selector_text, transportTypeNames, searchOptions);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialog);

        ListView listView = new ListView(getContext());
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(layoutParams);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        builder.setTitle(R.string.choose_transport_types)
                .setView(listView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.choose, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnResult();
                    }
                });

        // show() both builds and displays the dialog, and that same dialog is returned to the
        // DialogFragment.
        return builder.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }
        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics()
                && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    public void returnResult() {

        searchOptions.setTransportTypes(adapter.getSelectedTypes());

        // Sorting makes the stored order independent of the order in which rows were tapped.
        Collections.sort(searchOptions.getTransportTypes());

        Intent intent = new Intent();
        intent.putExtra("SearchOptions", searchOptions);

        // The request code is passed as both the request code and the result code, so the target
        // fragment must check for that value.
        getTargetFragment().onActivityResult(RouteplannerFragment.ROUTEPLANNER_REQUEST_CODE, RouteplannerFragment.ROUTEPLANNER_REQUEST_CODE, intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The all-transports row clears every selection instead of toggling a type; any other row
        // toggles the type named at the same index.
        if (position == 0) {
            adapter.clearAll();
        } else {
            String name = transportTypeNames.get(position);
            adapter.toggle(name);
        }
    }

    @Override
    public String getScreenName() {
        return "Transport selector";
    }
}
