/*
 * On click, starts RouteDetailsActivity and passes it the journey id and the list of stop ids to
 * highlight as intent extras.
 */
package no.priteria.routeplanner.common.listener.onclick;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

import no.priteria.routeplanner.common.activity.RouteDetailsActivity;

/**
 * Opens the route details of a vehicle journey with the given stops highlighted.
 */
public class ShowRouteDetailsClickListener implements View.OnClickListener {

    private final Context context;
    private final String tripId;
    private final ArrayList<String> stopIds;

    public ShowRouteDetailsClickListener(Context context, String tripId, Collection<String> stopIds) {
        this.context = context;
        this.tripId = tripId;
        // The collection is copied into an ArrayList because putStringArrayListExtra accepts only
        // that type; later changes to the caller's collection do not reach the intent.
        this.stopIds = new ArrayList<>(stopIds);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, RouteDetailsActivity.class);
        intent.putExtra(RouteDetailsActivity.BUNDLE_TRIP_ID, tripId);
        intent.putStringArrayListExtra(RouteDetailsActivity.BUNDLE_STOP_ID, stopIds);
        context.startActivity(intent);
    }
}
