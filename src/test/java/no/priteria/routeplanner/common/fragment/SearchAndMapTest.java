/*
 * Robolectric tests for stop search suggestions, the map tab and bus markers. Each test starts
 * with startMain, which brings up the mock server and a location, runs the splash screen and keeps
 * the resulting MainActivity's controller in a field. Later steps use that controller to deliver
 * intents, pause or recreate the screen. Suggestions are read straight from the app's content
 * provider, and chosen ones come back as the intent the search system would send. Map helpers
 * switch to the map tab, wait for the GoogleMap and sort its markers by their layer tag, and
 * chooseLayers drives the layer selector and returns its result to the main screen.
 */
package no.priteria.routeplanner.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.atb.MainActivity;
import no.priteria.routeplanner.atb.R;
import no.priteria.routeplanner.atb.RoutePlannerApplication;
import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.activity.BusStopActivity;
import no.priteria.routeplanner.common.activity.MapLayerSelector;
import no.priteria.routeplanner.common.activity.SplashActivity;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

/** Stop search suggestions, the map tab and bus positions. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndMapTest {

    /** An app that shows bus positions on the map. */
    public static class BusApplication extends RoutePlannerApplication {
        @Override
        public boolean enableBusInMap() {
            return true;
        }
    }

    /**
     * Set by startMain, so every test must call startMain before using it for newIntent, pause,
     * resume or recreate.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void suggestionsListServerStopsAndChoosingOneOpensDepartures() throws Exception {
        // Expects exactly one suggestion for the partial text "elve". Delivering the chosen row to
        // the running activity must start BusStopActivity with a group of two stations.
        MainActivity main = startMain();
        try (Cursor cursor = suggest("elve")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Elvetorget", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // newIntent hands the intent to the MainActivity that is already running, as the
            // system does for a suggestion chosen while it is on screen.
            controller.newIntent(suggestionIntent(cursor));
        }
        StationGroup group = (StationGroup) waitForStarted(main, BusStopActivity.class).getSerializableExtra("stationGroup");
        assertEquals("Elvetorget", group.getName());
        assertEquals(2, group.getStations().size());
    }

    @Test
    public void emptySuggestionQueryGivesNoRows() throws Exception {
        startMain();
        // The SearchView's empty text comes as the bare suggestion path; blanks would match every stop.
        for (String text : new String[]{"", " "}) {
            try (Cursor cursor = suggest(text)) {
                assertEquals(0, cursor.getCount());
            }
        }
    }

    /**
     * Every stop marker must lie inside the camera's visible bounds. Clicking a marker and then
     * its info window opens BusStopActivity for that single station. The nearby menu item then
     * swaps the first tab back to the list.
     */
    @Test
    public void mapTabShowsStopsAroundCameraAndInfoWindowOpensDepartures() {
        MainActivity main = startMain();
        GoogleMap map = showMap(main);
        List<Marker> stops = waitForMarkers(map, MapFragment.MapMarkerLayer.STATIONS);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : stops) {
            assertTrue(visible.contains(marker.getPosition()));
        }
        Marker elvetorget = stops.stream().filter(m -> "Elvetorget".equals(m.getTitle())).findFirst().get();
        map.clickMarker(elvetorget);
        map.clickInfoWindow(elvetorget);
        Station station = (Station) waitForStarted(main, BusStopActivity.class).getSerializableExtra("station");
        assertEquals("Elvetorget", station.getName());

        shadowOf(main).clickMenuItem(R.id.menu_item_show_nearby);
        TestSupport.waitUntil("the nearby list", () -> firstTab(main) instanceof NearbyFragment);
    }

    @Test
    public void searchSuggestionOnMapMovesCamera() throws Exception {
        MainActivity main = startMain();
        GoogleMap map = showMap(main);
        // The first suggestion row is taken without checking its count; the test passes once the
        // camera target comes within 1e-3 degrees of the expected latitude and longitude.
        try (Cursor cursor = suggest("Kvernmoen")) {
            cursor.moveToFirst();
            controller.newIntent(suggestionIntent(cursor));
        }
        TestSupport.waitUntil("the camera at Kvernmoen", () ->
                Math.abs(map.getCameraPosition().target.latitude - 63.441) < 1e-3
                        && Math.abs(map.getCameraPosition().target.longitude - 10.425) < 1e-3);
    }

    @Test
    public void cameraFollowsLocationAlsoAfterResumeUntilMapIsTouched() {
        MainActivity main = startMain();
        GoogleMap map = showMap(main);
        // Pausing and resuming first checks that camera following survives the lifecycle and is
        // not only set up on the first start.
        controller.pause().resume();
        moveGps(63.4395, 10.3932);
        TestSupport.waitUntil("the camera following", () -> map.getCameraPosition().target.latitude == 63.4395);

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the map tab's view counts as the user touching the map. After
        // it, a new GPS fix must leave the camera where the first fix put it.
        firstTab(main).getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        moveGps(63.419, 10.42);
        // The condition is already true, so this call only gives whatever waitUntil does before
        // its first check. The assertion below then expects the camera still at the earlier
        // latitude.
        TestSupport.waitUntil("idle", () -> true);
        assertEquals(63.4395, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void layerSelectorHidesAndShowsStops() {
        // Each chooseLayers call toggles the stops row once, so calls one, three and five leave
        // stops hidden and calls two and four show them again.
        MainActivity main = startMain();
        GoogleMap map = showMap(main);
        waitForMarkers(map, MapFragment.MapMarkerLayer.STATIONS);

        chooseLayers(main);
        assertTrue(markers(map, MapFragment.MapMarkerLayer.STATIONS).isEmpty());

        chooseLayers(main);
        waitForMarkers(map, MapFragment.MapMarkerLayer.STATIONS);

        // Hidden stops stay hidden when the screen is recreated: the selector turns them on again.
        chooseLayers(main);
        // recreate replaces the activity, so the new instance and its own map must be fetched
        // again. The stops must still be hidden afterwards, and a further toggle shows them.
        controller.recreate();
        MainActivity recreated = controller.get();
        GoogleMap restored = mapOf(recreated);
        assertTrue(markers(restored, MapFragment.MapMarkerLayer.STATIONS).isEmpty());
        chooseLayers(recreated);
        waitForMarkers(restored, MapFragment.MapMarkerLayer.STATIONS);
    }

    @Test
    @Config(application = BusApplication.class)
    public void busMarkersAppearAndMoveFromHubMessages() {
        // The data's vehicles run by day: the clock's zone is set so that it is about noon here.
        TimeZone zone = TimeZone.getDefault();
        // Picks an offset in [-43200, 43199] seconds that puts local time at about 12:00. If it is
        // 09:00 UTC (32400 s): 43200 - 32400 + 43200 = 54000, floorMod keeps 54000, minus 43200
        // gives +10800, that is +3 h. At 20:00 UTC (72000 s) the sum is 14400, which gives -28800,
        // that is -8 h.
        int offset = Math.floorMod(12 * 3600 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() + 43200, 86400) - 43200;
        // Integer division by 60 and back drops the leftover seconds, rounding toward zero to
        // whole minutes, so the zone offset is a plain minute value.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset / 60 * 60)));
        try {
            GoogleMap map = showMap(startMain());
            Map<Marker, LatLng> first = new HashMap<>();
            // Records each bus marker's first position, keyed by the marker object itself.
            for (Marker bus : waitForMarkers(map, MapFragment.MapMarkerLayer.BUS_IN_MAP)) {
                first.put(bus, bus.getPosition());
            }
            // A bus only counts as moved if the same marker object is still on the map with a new
            // position, so markers that were removed and added again do not count.
            TestSupport.waitUntil("a bus moving", () -> first.keySet().stream()
                    .anyMatch(bus -> map.getMarkers().contains(bus) && !bus.getPosition().equals(first.get(bus))));
            controller.pause();
            // Pausing the activity must clear all bus markers from the map.
            assertTrue(markers(map, MapFragment.MapMarkerLayer.BUS_IN_MAP).isEmpty());
        } finally {
            // Restoring the default zone keeps the changed clock from leaking into later tests in
            // the same JVM.
            TimeZone.setDefault(zone);
        }
    }

    private MainActivity startMain() {
        TestSupport.startServer();
        TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen decides when to go on. The test waits until it has queued the next
        // activity, then builds MainActivity from that same intent so that the intent's extras
        // carry over.
        TestSupport.waitUntil("the main activity", () -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        TestSupport.waitUntil("the menu", () -> true);
        return controller.get();
    }

    /** Queries the suggestions provider as the SearchView does for the typed text. */
    private Cursor suggest(String text) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String authority = null;
        // Reads the provider authority from the app's searchable XML. The loop stops at the first
        // start tag that has searchSuggestAuthority, or at the end of the document, where
        // authority stays null.
        XmlResourceParser parser = context.getResources().getXml(R.xml.searchable);
        while (authority == null && parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                authority = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
            }
        }
        Uri uri = new Uri.Builder().scheme("content").authority(authority)
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(text).build();
        return context.getContentResolver().query(uri, null, null, null, null);
    }

    /** The intent the system sends for a chosen suggestion (searchSuggestIntentAction). */
    private Intent suggestionIntent(Cursor cursor) {
        // Copies the row's intent data, extra data and query columns into the intent, so the
        // activity sees the same values as when a user taps the row.
        return new Intent(AbstractMainActivity.INTENT_ACTION_SEARCH_SUGGESTION_SELECTED)
                .setData(Uri.parse(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
                .putExtra(SearchManager.EXTRA_DATA_KEY, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)))
                .putExtra(SearchManager.QUERY, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
    }

    private GoogleMap showMap(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_show_on_map);
        return mapOf(main);
    }

    private GoogleMap mapOf(MainActivity main) {
        // firstTab may return null, and instanceof is then false, so the wait just keeps polling.
        TestSupport.waitUntil("the map tab", () -> firstTab(main) instanceof MapFragment);
        // A one-element array holds the map, because the lambda cannot assign a local variable.
        // The wait then holds until the callback has run and the camera zoom is above 2.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) firstTab(main)).getMapAsync(m -> map[0] = m);
        TestSupport.waitUntil("the map", () -> map[0] != null && map[0].getCameraPosition().zoom > 2);
        return map[0];
    }

    private Fragment firstTab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment that is either tab; if neither has been added yet, it
            // returns null.
            if (fragment instanceof MapFragment || fragment instanceof NearbyFragment) {
                return fragment;
            }
        }
        return null;
    }

    /** Opens the layer selector from the map button, toggles the stops row and confirms. */
    private void chooseLayers(MainActivity main) {
        firstTab(main).getView().findViewById(R.id.imagebutton_map_layer_selector).performClick();
        // Takes the for-result start the button queued and builds the selector from that same
        // intent, so the result can be matched back to the request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        MapLayerSelector selector = Robolectric.buildActivity(MapLayerSelector.class, request).setup().get();
        RecyclerView list = selector.findViewById(R.id.recycler_view_layer_selector);
        // Measuring and laying out the RecyclerView is what makes it create its row views; without
        // this, getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        shadowOf(selector).clickMenuItem(R.id.line_selector_select);
        // Hands the selector's result code and intent back to MainActivity as though the selector
        // had finished.
        shadowOf(main).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        TestSupport.waitUntil("idle", () -> true);
    }

    private Intent waitForStarted(MainActivity main, Class<?> activity) {
        // Looks only at the head of the started-activity queue. If some other activity is queued
        // first, this waits for it until waitUntil gives up.
        TestSupport.waitUntil(activity.getSimpleName(), () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(activity.getName());
        });
        // Pops the matching intent, so a later call waits for a new start.
        return shadowOf(main).getNextStartedActivity();
    }

    private List<Marker> waitForMarkers(GoogleMap map, MapFragment.MapMarkerLayer layer) {
        TestSupport.waitUntil(layer + " markers", () -> !markers(map, layer).isEmpty());
        // The list is built again after the wait, so it holds every marker of the layer present at
        // that moment.
        return markers(map, layer);
    }

    private static List<Marker> markers(GoogleMap map, MapFragment.MapMarkerLayer layer) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Markers carry their layer enum constant as the tag, so identity comparison is
            // enough.
            if (marker.getTag() == layer) {
                found.add(marker);
            }
        }
        return found;
    }

    /** A new GPS fix, past the app's minimum time between updates. */
    private static void moveGps(double latitude, double longitude) {
        // Advances the main looper's clock by six seconds before the fix, so its setTime and
        // elapsed-realtime stamps fall after the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }
}
