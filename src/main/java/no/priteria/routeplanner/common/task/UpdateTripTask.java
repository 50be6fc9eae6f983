/*
 * Refreshes a trip's real-time data in the background and redraws the trip's stop list in the trip
 * fragment. doInBackground asks the DataManager for updated data. onPostExecute rebuilds the list
 * rows, renders the last-updated text and ends the fragment's refresh indicator. addTripPoint
 * inflates one row per shown point and shares nextTripPoint with the loop, so each row is rendered
 * knowing the point that follows it.
 */
package no.priteria.routeplanner.common.task;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.TripFragment;
import no.priteria.routeplanner.common.listener.onclick.ShowRouteDetailsClickListener;
import no.priteria.routeplanner.common.renderer.TripRenderer;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripPoint;

public class UpdateTripTask extends AsyncTask<Trip, Object, Trip> {
    private final static String TAG = "UpdateTripTask";
    /**
     * Holds the most recently added shown point. Because the list is built from the end, this is
     * the following point in trip order.
     */
    private TripPoint nextTripPoint = null;
    private TripFragment fragment;
    /**
     * Set by onCancelled. Once it is set, the row loop and the last-updated rendering below stop.
     */
    private boolean loadingIsCanceled;

    public UpdateTripTask(TripFragment tripFragment) {
        this.fragment = tripFragment;
        this.loadingIsCanceled = false;
    }

    @Override
    protected Trip doInBackground(Trip... trips) {
        // With no trip passed, the result is null and nothing is rendered. On a DataException the
        // trip passed in is returned as it was.
        Trip returnValue = null;
        try{
            if(trips.length > 0){
                returnValue = trips[0];
                returnValue = DataManager.getInstance().updateRealTimeData(returnValue);
            }
        } catch (DataException de){
            Log.w(TAG, "Data exception occurred", de);
        }
        return returnValue;
    }

    @Override
    protected void onCancelled(Trip trip) {
        loadingIsCanceled = true;
    }

    @Override
    protected void onPostExecute(Trip trip) {
        // Without a trip or a fragment view nothing is drawn and stopRefresh is not called.
        if (trip != null && fragment.getView() != null) {
            TripRenderer tripRenderer = new TripRenderer(fragment.getContext().getApplicationContext());

            List<TripPoint> tripPoints = trip.getTripPointList();
            if(tripPoints != null && tripPoints.size() > 0) {
                LayoutInflater layoutInflater = LayoutInflater.from(fragment.getActivity());
                LinearLayout tripPointsView = fragment.getView().findViewById(R.id.view_trip_points);
                // Old rows are removed and nextTripPoint is reset, so a repeated run starts fresh.
                tripPointsView.removeAllViews();
                nextTripPoint = null;
                // Walks the list backwards and inserts each row at the top, so the view ends up in
                // list order. For points A, B, C: C is rendered with no next point, then B with C,
                // then A with B, and the rows read A, B, C.
                for (int i = tripPoints.size(); i > 0 && !loadingIsCanceled; i--) {
                    addTripPoint(tripRenderer, layoutInflater, tripPointsView, tripPoints.get(i - 1), fragment);
                }
            }

            TextView lastUpdatedText = fragment.getView().findViewById(R.id.departure_header_last_updated);
            if (lastUpdatedText != null && !loadingIsCanceled) {
                tripRenderer.renderLastUpdated(lastUpdatedText);
            }

            fragment.stopRefresh();

        } else {
            Log.e(TAG, "Fragment not added to activity");
        }
    }

    private void addTripPoint(TripRenderer tripRenderer, LayoutInflater layoutInflater, LinearLayout tripPointsView, TripPoint tripPoint, final Fragment fragment) {
        // point types 4 and 3 are not shown in the list
        if (tripPoint.getPointType() != 4 && tripPoint.getPointType() != 3) {
            View tripPointView = layoutInflater.inflate(R.layout.view_stop_details_trip, tripPointsView, false);
            tripRenderer.renderTripPoint(tripPointView, tripPoint, nextTripPoint);

            // Because this is a set, only one entry is kept when the point's id equals its
            // destination id.
            Set<String> setOfStopIds = new HashSet<String>();
            setOfStopIds.add(tripPoint.getId());
            setOfStopIds.add(tripPoint.getDestinationId());

            // Rows whose transportation type is "Gange" get no click listener. Other rows open
            // route details for the trip with these stop ids.
            if (!"Gange".equals(tripPoint.getTransportationType())) {
                tripPointView.setOnClickListener(new ShowRouteDetailsClickListener(fragment.getActivity(), tripPoint.getTripId(), setOfStopIds));
            }
            tripPointsView.addView(tripPointView, 0);
            // Skipped types 3 and 4 never become nextTripPoint, so the row before one of them is
            // rendered with the next shown point instead.
            nextTripPoint = tripPoint;
        }
    }
}
