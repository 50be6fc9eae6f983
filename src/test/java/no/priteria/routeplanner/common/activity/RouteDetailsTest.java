/*
 * Drives the route-details screen under Robolectric against the test server that TestSupport
 * starts. A server trip is fetched and opened, and its first leg is clicked; the queued intent is
 * then used to build RouteDetailsActivity. The tests check the stops and notes it lists, the
 * departures screen a stop opens, the dialogs for an unknown stop or journey, and what the map
 * draws for the leg. Server data arrives asynchronously, so each dependent check first polls
 * through TestSupport.waitUntil, either for views to fill or for a dialog with the expected text.
 */
package no.priteria.routeplanner.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.listener.onclick.ShowBusStopActivityClickListener;
import no.priteria.routeplanner.common.listener.onclick.ShowRouteDetailsClickListener;
import no.priteria.routeplanner.model.Station;

@RunWith(RobolectricTestRunner.class)
public class RouteDetailsTest {

    @Test
    public void routeDetailsListStopsAndOpenDepartures() throws Exception {
        RouteDetailsActivity activity = openFirstLeg();
        LinearLayout points = activity.findViewById(R.id.view_route_detail_points);
        // The stop list for this leg has six rows, but only the first three have their style
        // checked: row 1 is normal between two bold rows.
        assertEquals(6, points.getChildCount());
        assertEquals("Kaia", name(points, 0).getText().toString());
        assertEquals(Typeface.BOLD, name(points, 0).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, name(points, 1).getTypeface().getStyle());
        assertEquals(Typeface.BOLD, name(points, 2).getTypeface().getStyle());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.view_route_detail_notes)).getChildCount());
        assertTrue(((TextView) activity.findViewById(R.id.route_details_route)).getText().toString().startsWith("3 mot Myrlia"));

        // Clicking the second stop starts BusStopActivity asynchronously. peekNextStartedActivity
        // is polled because it leaves the intent queued, and getNextStartedActivity then takes it.
        points.getChildAt(1).performClick();
        TestSupport.waitUntil("the stop's departures", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent departures = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusStopActivity.class.getName(), departures.getComponent().getClassName());
        // The station travels as a serializable extra under "station", and this row's id must be
        // 1021.
        assertEquals("1021", ((Station) departures.getSerializableExtra("station")).getId());

        // A listener built by hand for stop id 9999 and clicked with no view must end in the
        // station_not_found dialog.
        new ShowBusStopActivityClickListener(activity, "9999").onClick(null);
        waitForDialog(activity.getString(R.string.station_not_found));
    }

    @Test
    public void unknownJourneyGivesNoResultsDialog() {
        // The server must be running before the journey is asked for.
        TestSupport.startServer();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The click only leaves an intent on the host, and Robolectric does not start queued
        // activities itself, so RouteDetailsActivity is built from that intent by hand.
        new ShowRouteDetailsClickListener(host, "3-9-unknown", Arrays.asList("1001")).onClick(null);
        Robolectric.buildActivity(RouteDetailsActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        waitForDialog(host.getString(R.string.invalid_route));
    }

    @Test
    public void routeMapDrawsStopsRoadAndLabel() throws Exception {
        RouteDetailsActivity activity = openFirstLeg();
        // The map menu item queues a MapActivity intent, which is then built and set up like any
        // other.
        shadowOf(activity).clickMenuItem(R.id.menu_show_on_map);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment);
        // The one-element array lets the callback lambda store the map, because a lambda cannot
        // assign to a local variable.
        GoogleMap[] googleMap = new GoogleMap[1];
        fragment.getMapAsync(m -> googleMap[0] = m);
        // Seven markers are awaited. The seventh shares the first marker's position, so it labels
        // the start. The single polyline has as many points as the details list has rows.
        TestSupport.waitUntil("the route and its label", () -> googleMap[0] != null && googleMap[0].getMarkers().size() == 7);
        Marker first = googleMap[0].getMarkers().get(0);
        assertTrue(first.getTitle().endsWith("Kaia"));
        assertEquals(first.getPosition(), googleMap[0].getMarkers().get(6).getPosition());
        assertEquals(1, googleMap[0].getPolylines().size());
        assertEquals(6, googleMap[0].getPolylines().get(0).getPoints().size());
        // A zoom above 10 shows that the camera has been moved in on the route.
        assertTrue(googleMap[0].getCameraPosition().zoom > 10);
    }

    /** Route details of the first leg (line 3 from Kaia to Elvetorget) of a server trip, opened by clicking the leg. */
    private static RouteDetailsActivity openFirstLeg() throws Exception {
        // start already waits for the trip's leg rows, so child 0 is a rendered leg when it is
        // clicked.
        TripActivity trip = TripDetailsTest.start(TripDetailsTest.serverTrip());
        ((LinearLayout) trip.findViewById(R.id.view_trip_points)).getChildAt(0).performClick();
        // The activity is built from the intent the click queued, and the method returns only once
        // the stop list has rows, so callers can read it straight away.
        RouteDetailsActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class,
                shadowOf(trip).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil("the stops", () ->
                ((LinearLayout) activity.findViewById(R.id.view_route_detail_points)).getChildCount() > 0);
        return activity;
    }

    private static TextView name(LinearLayout points, int index) {
        // Reads the name TextView inside the stop row at index, so the rows must already be
        // inflated.
        return points.getChildAt(index).findViewById(R.id.route_detail_point_name);
    }

    private static void waitForDialog(String message) {
        // Keeps polling until the latest dialog has exactly this message; no dialog, a dialog
        // without a message view or an older dialog all keep the wait going. contentEquals
        // compares with the CharSequence without turning it into a String.
        TestSupport.waitUntil("the dialog \"" + message + "\"", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog != null ? dialog.findViewById(android.R.id.message) : null;
            return text != null && message.contentEquals(text.getText());
        });
    }
}
