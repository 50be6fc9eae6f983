/*
 * Loads one trip's route details in the background and renders its notes, booking and stop points
 * into two layouts. onCreate starts FetchingRouteDetailsTask with the trip id and selected stop
 * ids, and this activity acts as its listener through fetchStart, fetchEnd and showRouteDetails. A
 * valid result is kept in routeDetails for the show-on-map menu item. As the FetchStationByIdTask
 * listener, stationLoaded passes a station to setStation, which opens the stop screen or shows a
 * not-found dialog.
 */
package no.priteria.routeplanner.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.dialog.NoResultsFoundDialog;
import no.priteria.routeplanner.common.listener.onclick.ShowBusStopActivityClickListener;
import no.priteria.routeplanner.common.renderer.RouteDetailRenderer;
import no.priteria.routeplanner.common.task.FetchStationByIdTask;
import no.priteria.routeplanner.common.task.FetchingRouteDetailsTask;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Note;
import no.priteria.routeplanner.model.RouteDetailPoint;
import no.priteria.routeplanner.model.RouteDetailResult;
import no.priteria.routeplanner.model.Station;

public class RouteDetailsActivity extends AbstractCompatActivity implements FetchStationByIdTask.Listener, FetchingRouteDetailsTask.Listener {

    /**
     * Holds the same string that MapActivity checks for when it forwards a route result to its
     * fragment.
     */
    public static final String BUNDLE_ARGS_ROUTE = "BUNDLE_TRIP_ROUTE_RESULT";
    public static final String BUNDLE_TRIP_ID = "BUNDLE_TRIP_ID";
    public static final String BUNDLE_STOP_ID = "BUNDLE_STOP_ID";
    private static final String TAG = "RouteDetailsActivity";

    private ProgressDialog progressDialog;
    private FetchingRouteDetailsTask fetchingRouteDetailsTask;
    /**
     * Stays null until a valid result arrives, so the map menu item passes null if it is tapped
     * before then.
     */
    private RouteDetailResult routeDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_details);

        setupToolbar(getString(R.string.route));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView routeView = findViewById(R.id.route_details_route);

        Bundle extras = getIntent().getExtras();
        // Without extras no fetch starts, and the screen stays empty.
        if (extras != null) {

            String tripId = extras.getString(BUNDLE_TRIP_ID);
            // May be null when the caller passed no stop ids.
            ArrayList<String> stopIds = extras.getStringArrayList(BUNDLE_STOP_ID);

            routeView.setText(tripId);
            fetchingRouteDetailsTask = new FetchingRouteDetailsTask(this);
            fetchingRouteDetailsTask.execute(tripId, stopIds);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fetchEnd();
        if (fetchingRouteDetailsTask != null) {
            fetchingRouteDetailsTask.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // SRC_ATOP tints only the icon's drawn pixels with the enabled menu color.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(
                ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null),
                PorterDuff.Mode.SRC_ATOP);
        getMenuInflater().inflate(R.menu.menu_item_map, menu);
        menu.findItem(R.id.menu_show_on_map)
                .getIcon()
                .setColorFilter(filter);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_show_on_map) {
            startActivity(IntentUtil.getRouteMapIntent(getApplicationContext(), routeDetails));
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // Skips a second back press while the activity is already finishing.
            if (!isFinishing()) {
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setStation(Station station) {
        if (station != null) {
            Intent busStopIntent = IntentUtil.getBusStopIntent(getApplicationContext(), station);
            startActivity(busStopIntent);
        } else {
            // A dialog is built only while the activity is not finishing.
            if (!isFinishing()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
                dialogBuilder.setMessage(R.string.station_not_found);
                dialogBuilder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void stationLoaded(Station station) {
        setStation(station);
    }

    @Override
    public void fetchStart() {
        String message = getString(R.string.fetching_route_details);
        // The dialog is indeterminate and can be cancelled by the user.
        progressDialog = ProgressDialog.show(this, null, message, true, true);
    }

    @Override
    public void fetchEnd() {
        // Dismisses only a dialog that exists and only while the activity is not finishing.
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showRouteDetails(RouteDetailResult routeDetails) {
        // A null result and an invalid one both lead to the no-results dialog.
        boolean invalidResponse = routeDetails == null || !routeDetails.isValid();
        if (!invalidResponse && !isFinishing()) {
            List<Note> notes = routeDetails.getNotes();
            List<RouteDetailPoint> points = routeDetails.getRouteDetailPoints();
            // Stored only for valid results.
            this.routeDetails = routeDetails;

            RouteDetailRenderer routeDetailRenderer = new RouteDetailRenderer(getApplicationContext());
            LinearLayout notesLayout = findViewById(R.id.view_route_detail_notes);
            LinearLayout pointsLayout = findViewById(R.id.view_route_detail_points);

            LayoutInflater inflator = LayoutInflater.from(this);
            for (Note note : notes) {
                routeDetailRenderer.renderNote(inflator, notesLayout, note);
            }
            // Booking info goes into the notes layout, after the notes.
            if (routeDetails.getBooking() != null) {
                routeDetailRenderer.renderBooking(notesLayout, routeDetails.getBooking());
            }

            for (RouteDetailPoint point : points) {
                // The first and last points of the route are rendered as end points
                boolean isImportantPoint = point == points.get(0) || point == points.get(points.size() - 1);
                // A point counts as selected when either its station id or its station name is in
                // the selected stops. Example: points [A, B, C] render A and C as end points; a
                // route with one point renders it as an end point too.
                routeDetailRenderer
                        .renderRouteDetailPoint(
                                inflator,
                                pointsLayout,
                                point,
                                routeDetails.getSelectedStops().contains(point.getStationId()) || routeDetails.getSelectedStops().contains(point.getStationName()),
                                isImportantPoint,
                                new ShowBusStopActivityClickListener(this, point.getStationId()));
            }
            routeDetailRenderer.renderRouteInfo(this, routeDetails);

            // The progress dialog is closed only on the success path, after rendering.
            progressDialog.dismiss();
        } else {
            if (!isFinishing()) {
                NoResultsFoundDialog dialog = new NoResultsFoundDialog(this, getString(R.string.invalid_route));
                dialog.create().show();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Route";
    }
}
