/*
 * Drives the nearby list and the departures screens against the local test server and the stops in
 * its data file. Each test builds an activity and then waits through TestSupport.waitUntil for
 * rows that arrive from background loading. The helpers open a stop's departures, read line and
 * destination from the drawn rows, and fire a pull-to-refresh through the layout's stored
 * listener. Stops are looked up by id or by name through DataManager, so the tests depend on the
 * ids and names in that data.
 */
package no.priteria.routeplanner.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.atb.MainActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.fragment.NearbyFragment;
import no.priteria.routeplanner.common.receiver.ConnectivityChangeReceiver;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.common.util.LocationPermissionManager;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Nearby stops and the departures screens, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void nearbyListsGroupsNearestFirstAndOpensOne() throws Exception {
        // The location must be in place before MainActivity starts, so the nearby fragment has a
        // point to search from.
        TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NearbyFragment nearby = (NearbyFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NearbyFragment).findFirst().get();
        TestSupport.waitUntil("nearby stops", () -> nearby.getListAdapter() != null && !nearby.getListAdapter().isEmpty());
        ListView list = nearby.getListView();
        // Elvetorget must be the group nearest the test point. Each row's second text is a
        // distance such as "120 m", parsed after dropping " m" to check that the order never
        // decreases.
        assertEquals("Elvetorget", text(list.getAdapter().getView(0, null, list), android.R.id.text1));
        for (int i = 0, last = 0; i < list.getAdapter().getCount(); i++) {
            int metres = Integer.parseInt(text(list.getAdapter().getView(i, null, list), android.R.id.text2).replace(" m", ""));
            assertTrue("nearest first", metres >= last);
            last = metres;
        }

        // A refresh replaces the adapter, so the wait compares by identity against the one held
        // here.
        Object before = nearby.getListAdapter();
        refresh(nearby.getView().findViewById(R.id.nearby_swipe));
        TestSupport.waitUntil("refetched stops", () -> nearby.getListAdapter() != before);

        shadowOf(main).clickMenuItem(R.id.menu_item_reload);
        Intent reload = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        // Reload must restart MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, checked by masking
        // that bit out of the flags.
        assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Clicking position 1 must open BusStopActivity with that row's StationGroup as the
        // "stationGroup" extra.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BusStopActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(nearby.getListAdapter().getItem(1), open.getSerializableExtra("stationGroup"));

        // Far from every stop: no stops, and the tab says so.
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(59.9139);
        far.setLongitude(10.7522);
        // Stamped a minute ahead of now, later than the first location, and passed straight to the
        // fragment's onLocationChanged rather than through the location manager.
        far.setTime(System.currentTimeMillis() + 60000);
        nearby.onLocationChanged(far);
        TestSupport.waitUntil("no nearby stops", () -> nearby.getListAdapter().isEmpty());
        TextView empty = nearby.getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.no_nearby_stops_found), empty.getText().toString());
    }

    @Test
    public void nearbyAsksForLocationPermissionOnce() throws Exception {
        // asked is a static flag, so an earlier test in this class loader may have set it;
        // reflection resets it so the first start has to ask.
        Field asked = LocationPermissionManager.class.getDeclaredField("asked");
        asked.setAccessible(true);
        asked.set(null, false);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No permission is granted in this test, yet the second start must not ask again because
        // the first start set the flag.
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void departuresOfAStopRefreshAndOpenRouteDetails() throws Exception {
        BusStopActivity activity = open(IntentUtil.getBusStopIntent(RuntimeEnvironment.getApplication(), station("1001")));
        LinearLayout rows = activity.findViewById(R.id.departures_list);
        List<String> shown = routes(rows);
        // Stop 1001 must show both expected routes and no others.
        assertTrue(shown.toString(), shown.contains("3 Kaia") && shown.contains("7 Kvernmoen"));
        for (String route : shown) {
            assertTrue(route, route.equals("3 Kaia") || route.equals("7 Kvernmoen"));
        }

        // Rows are cleared before each reload, so the wait can only pass once new rows are drawn.
        // Both a pull to refresh and a connectivity broadcast must refill the list.
        rows.removeAllViews();
        refresh(activity.findViewById(R.id.departures_swipe_refresh));
        TestSupport.waitUntil("reloaded departures", () -> rows.getChildCount() > 0);
        rows.removeAllViews();
        activity.sendBroadcast(new Intent(ConnectivityChangeReceiver.CONNECTIVITY_CHANGE_ACTION));
        TestSupport.waitUntil("departures after reconnecting", () -> rows.getChildCount() > 0);

        View row = departureRow(rows);
        row.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The line is the first word of the route text, so "3 Kaia" gives "3" and the trip id must
        // start with "3-1-". The stop id extra must hold just the opened stop.
        String line = text(row, R.id.text_route_destination).split(" ")[0];
        assertTrue(details.getStringExtra(RouteDetailsActivity.BUNDLE_TRIP_ID).startsWith(line + "-1-"));
        assertEquals("[1001]", details.getStringArrayListExtra(RouteDetailsActivity.BUNDLE_STOP_ID).toString());
    }

    @Test
    public void departuresOfAGroupComeFromAllItsPlatforms() throws Exception {
        // A group must list departures from all of its platforms, so routes served at different
        // platforms appear together.
        StationGroup group = DataManager.getInstance().getStationGroupsByName("Elvetorget").get(0);
        BusStopActivity activity = open(IntentUtil.getBusStopIntent(RuntimeEnvironment.getApplication(), group));
        List<String> shown = routes(activity.findViewById(R.id.departures_list));
        assertTrue(shown.toString(), shown.contains("3 Kaia") && shown.contains("3 Myrlia")
                && shown.contains("7 Lundheim"));
    }

    @Test
    public void starTogglesTheStoredFavourite() throws Exception {
        Station station = station("1021");
        Intent intent = IntentUtil.getBusStopIntent(RuntimeEnvironment.getApplication(), station);
        BusStopActivity activity = open(intent);
        ImageButton star = activity.findViewById(R.id.departures_favourite);
        // The star's drawable shows the state: favorite_star_inverse means not a favourite and
        // favorite_star means stored. The stop must not be a favourite when the test starts.
        assertEquals(R.drawable.favorite_star_inverse, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertTrue(DataManager.getInstance().isFavourite(activity, station));
        assertEquals(R.drawable.favorite_star, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A second activity built from the same intent reads the stored state, and pressing its
        // star removes the favourite again.
        ImageButton reopened = open(intent).findViewById(R.id.departures_favourite);
        assertEquals(R.drawable.favorite_star, shadowOf(reopened.getDrawable()).getCreatedFromResId());
        reopened.performClick();
        assertFalse(DataManager.getInstance().isFavourite(activity, station));
    }

    @Test
    public void chosenLineFiltersTheDeparturesAndIsKeptByTheFavourite() throws Exception {
        BusStopActivity activity = open(IntentUtil.getBusStopIntent(RuntimeEnvironment.getApplication(), station("1001")));
        // Making the stop a favourite first lets the chosen line be saved into the stored
        // favourite.
        activity.findViewById(R.id.departures_favourite).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_departures_lines);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        DirectionSelectorActivity selector = Robolectric.buildActivity(DirectionSelectorActivity.class, choose).setup().get();
        ListView lines = selector.findViewById(R.id.line_selector_list);
        // Entry 0 is the all-lines choice. The loop scans from entry 1 for "7" and throws once it
        // runs past the end if that line is missing.
        assertEquals(selector.getString(R.string.all_lines), lines.getAdapter().getItem(0));
        int line7 = 1;
        while (!"7".equals(lines.getAdapter().getItem(line7))) {
            line7++;
        }
        lines.performItemClick(lines.getAdapter().getView(line7, null, lines), line7, line7);
        shadowOf(selector).clickMenuItem(R.id.line_selector_select);
        assertEquals(DirectionSelectorActivity.RESULT_CODE_SUCCESS, shadowOf(selector).getResultCode());

        LinearLayout rows = activity.findViewById(R.id.departures_list);
        // receiveResult passes the selector's result code and intent to the activity's result
        // handler. The rows are cleared first, so routes only sees rows drawn under the filter.
        rows.removeAllViews();
        shadowOf(activity).receiveResult(choose, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        List<String> shown = routes(rows);
        assertFalse(shown.isEmpty());
        for (String route : shown) {
            assertEquals("7 Kvernmoen", route);
        }
        // The favourites list must hold only this stop, now carrying ["7"] as its selected lines.
        List<Object> favourites = DataManager.getInstance().getFavourites(activity);
        assertEquals(1, favourites.size());
        assertEquals(Arrays.asList("7"), ((Station) favourites.get(0)).getSelectedLines());
    }

    @Test
    public void showOnMapHighlightsTheGroupsStops() throws Exception {
        StationGroup group = DataManager.getInstance().getStationGroupsByName("Bakkegata").get(0);
        BusStopActivity activity = open(IntentUtil.getBusStopIntent(RuntimeEnvironment.getApplication(), group));
        shadowOf(activity).clickMenuItem(R.id.menu_departures_map);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), show.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, show).setup().get();
        MapFragment fragment = (MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment);
        GoogleMap[] googleMap = new GoogleMap[1];
        // The map arrives later through the callback, so the wait checks both that it came and
        // that it already has at least the group's two markers.
        fragment.getMapAsync(m -> googleMap[0] = m);
        TestSupport.waitUntil("stop markers", () -> googleMap[0] != null && googleMap[0].getMarkers().size() >= 2);
        // Red pins (hue 0 in the stand-in's marker image) at both platforms.
        Field hue = BitmapDescriptor.class.getDeclaredField("hue");
        // hue is a private field, so it is made readable before each marker's icon is inspected.
        hue.setAccessible(true);
        List<LatLng> red = new ArrayList<>();
        for (Marker marker : googleMap[0].getMarkers()) {
            if (hue.getFloat(marker.getIcon()) == BitmapDescriptorFactory.HUE_RED) {
                red.add(marker.getPosition());
            }
        }
        // The red positions, in marker order, must equal exactly the group's first and second
        // stations, so no other marker may be red and the order must match.
        assertEquals(Arrays.asList(group.getStations().get(0).getCoordinates(), group.getStations().get(1).getCoordinates()), red);
    }

    /**
     * Takes the first stop with that id; get(0) throws if the data has none.
     */
    private static Station station(String id) throws Exception {
        return DataManager.getInstance().getStationsById(id).get(0);
    }

    /**
     * Builds the departures activity and waits for any child in the list, which may not yet be a
     * departure row; routes then waits for a real departure row.
     */
    private static BusStopActivity open(Intent intent) {
        BusStopActivity activity = Robolectric.buildActivity(BusStopActivity.class, intent).setup().get();
        LinearLayout rows = activity.findViewById(R.id.departures_list);
        TestSupport.waitUntil("departures", () -> rows.getChildCount() > 0);
        return activity;
    }

    /** Line and destination of each departure row, once drawn. */
    private static List<String> routes(LinearLayout rows) {
        TestSupport.waitUntil("departure rows", () -> departureRow(rows) != null);
        List<String> routes = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.text_route_destination);
            // Children without a route text view, such as other kinds of row, are skipped.
            if (text != null) {
                routes.add(text.getText().toString());
            }
        }
        return routes;
    }

    /**
     * Returns the first child that holds a route text view, or null while none has been drawn.
     */
    private static View departureRow(LinearLayout rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.text_route_destination) != null) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Does what a pull does: calls the refresh listener the app set on the layout. */
    private static void refresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the private mListener field through reflection. The app must have set a listener;
        // otherwise the value is null and calling onRefresh throws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
