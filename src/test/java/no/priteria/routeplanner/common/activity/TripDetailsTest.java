/*
 * Tests the trip screen end to end under Robolectric. serverTrip asks the test server for a real
 * trip, and start opens TripActivity with it through IntentUtil and waits for the leg rows. The
 * tests cover legs, the price tab, refresh, favourites, links to other screens and the ticket
 * button. Some cases need states the server does not send, so set writes model fields by
 * reflection before start is called; the trip object is changed in place and reused. TripRenderer
 * is also called directly on inflated rows to pin the travel and waiting text rules.
 * RouteDetailsTest reuses serverTrip and start.
 */
package no.priteria.routeplanner.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.atb.RoutePlannerApplication;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.renderer.TripRenderer;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripPoint;

@RunWith(RobolectricTestRunner.class)
public class TripDetailsTest {

    /** This app with the ticket button and its time check turned on. */
    public static class TicketApp extends RoutePlannerApplication {
        /**
         * Both overrides return true so the ticket button shows and its time check runs;
         * ticketTimeCheckWarnsDeniesOrBuys selects this class through Config.
         */
        @Override
        public boolean showTicketLink() {
            return true;
        }

        @Override
        public boolean checkValidTicketPurchase() {
            return true;
        }
    }

    @Test
    public void tripShowsLegsAndPriceTab() throws Exception {
        Trip trip = serverTrip();
        TripActivity activity = start(trip);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // This trip carries a fare and shows two tabs. refreshShowsServerRealTime shows that a
        // trip without a fare gets no tab layout at all.
        assertEquals("Reise", tabs.getTabAt(0).getText());
        assertEquals("Pris", tabs.getTabAt(1).getText());

        LinearLayout legs = activity.findViewById(R.id.view_trip_points);
        // The three rows follow the trip's legs in order. The walking leg shows Gange where the
        // bus legs show line and destination.
        assertEquals(3, legs.getChildCount());
        TripPoint bus = trip.getTripPointList().get(0);
        assertEquals("3 mot Myrlia", text(legs.getChildAt(0), R.id.trip_point_line_destination));
        // Both expected times go through time, so the row must show planned and real-time
        // departure as HH:mm.
        assertEquals(time(bus.getDepartureDate()), text(legs.getChildAt(0), R.id.planned_departure_time));
        assertEquals(time(bus.getRealtimeDepartureDate()), text(legs.getChildAt(0), R.id.realtime_departure_time));
        assertEquals("Gange", text(legs.getChildAt(1), R.id.trip_point_line_destination));
        assertEquals("7 mot Kvernmoen", text(legs.getChildAt(2), R.id.trip_point_line_destination));
        // The note is looked up from the whole window rather than from the leg list.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.trip_note_view).contains("lavgulvbusser"));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The price page's WebView may not exist right after the page switch, so the test waits
        // for it.
        TestSupport.waitUntil("the price tab", () -> activity.findViewById(R.id.price_info_view) != null);
        WebView page = activity.findViewById(R.id.price_info_view);
        // Robolectric does not load pages, so onPageFinished is called by hand with the asset URL.
        // The screen answers by loading a javascript: URL that calls loadTripFare, and that URL
        // must contain Enkeltbillett and the adult category text.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/price_info.html");
        String script = shadowOf(page).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:loadTripFare(") && script.contains("Enkeltbillett")
                && script.contains(activity.getString(R.string.price_category_adult)));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.price_note_view).contains("Barn under 6"));

        // Emptying the fare categories while keeping the fare object still gives a second tab.
        // That tab shows the noprice view with no_price_info instead of the web page.
        trip.getTripFare().getTripFareCategories().clear();
        // A second TripActivity is built from the changed object; the first one is left as it is.
        TripActivity noPrice = start(trip);
        ((ViewPager) noPrice.findViewById(R.id.pager)).setCurrentItem(1);
        TestSupport.waitUntil("the price tab", () -> noPrice.findViewById(R.id.noprice_info_view) != null);
        assertEquals(View.VISIBLE, noPrice.findViewById(R.id.noprice_info_view).getVisibility());
        assertEquals(noPrice.getString(R.string.no_price_info), text(noPrice.getWindow().getDecorView(), R.id.noprice_info_view));
    }

    @Test
    public void refreshShowsServerRealTime() throws Exception {
        Trip trip = serverTrip();
        // The server's real time is saved before it is cleared so it can be compared after the
        // screen reloads it.
        Date realTime = trip.getTripPointList().get(0).getRealtimeDepartureDate();
        set(trip, "tripFare", null);
        // With the fare and every real-time field nulled, any real time on screen must come from
        // the screen's own request.
        for (TripPoint point : trip.getTripPointList()) {
            set(point, "realtimeDepartureDate", null);
            set(point, "realtimeArrivalDate", null);
        }
        TripActivity activity = start(trip);
        // No fare means no tab layout.
        assertNull(activity.findViewById(R.id.tab_layout));
        LinearLayout legs = activity.findViewById(R.id.view_trip_points);
        assertEquals(time(realTime), text(legs.getChildAt(0), R.id.realtime_departure_time));
        TextView updated = activity.findViewById(R.id.departure_header_last_updated);
        // The last-updated header becomes visible once the screen's own real-time request has
        // filled it.
        assertEquals(View.VISIBLE, updated.getVisibility());
        assertTrue(updated.getText().toString().startsWith("Sist oppdatert"));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.trip_swipe);
        // The rows are removed first, so the check after the refresh passes only if the refresh
        // renders them again.
        legs.removeAllViews();
        // SwipeRefreshLayout keeps its listener in the private mListener field. Reading it by
        // reflection and calling onRefresh runs the pull-to-refresh path without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refreshing is on while the request runs and turns off when it ends, which is what the
        // wait polls for.
        assertTrue(swipe.isRefreshing());
        TestSupport.waitUntil("the refresh", () -> !swipe.isRefreshing());
        assertEquals(time(realTime), text(legs.getChildAt(0), R.id.realtime_departure_time));
    }

    @Test
    public void tripFavouriteMapReplanAndRouteLinks() throws Exception {
        Trip trip = serverTrip();
        TripActivity activity = start(trip);
        Application app = RuntimeEnvironment.getApplication();
        // The menu item stores this trip as a favourite in DataManager, checked here against the
        // application context.
        shadowOf(activity).clickMenuItem(R.id.menu_favourite);
        assertTrue(DataManager.getInstance().isFavourite(app, trip));

        ((LinearLayout) activity.findViewById(R.id.view_trip_points)).getChildAt(2).performClick();
        // Clicking the third leg queues RouteDetailsActivity with that leg's trip id and a stop id
        // list that holds 1091.
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailsActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(trip.getTripPointList().get(2).getTripId(), route.getStringExtra(RouteDetailsActivity.BUNDLE_TRIP_ID));
        assertTrue(route.getStringArrayListExtra(RouteDetailsActivity.BUNDLE_STOP_ID).contains("1091"));

        // replanTrip is called directly with a null view. The RoutePlannerActivity built from its
        // intent must fill from and to with the trip's two end stops.
        activity.replanTrip(null);
        Intent replan = shadowOf(activity).getNextStartedActivity();
        RoutePlannerActivity planner = Robolectric.buildActivity(RoutePlannerActivity.class, replan).setup().get();
        assertEquals("Kaia", text(planner.getWindow().getDecorView(), R.id.text_routeplanner_from));
        assertEquals("Kvernmoen", text(planner.getWindow().getDecorView(), R.id.text_routeplanner_to));

        shadowOf(activity).clickMenuItem(R.id.menu_show_on_map);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment);
        GoogleMap[] googleMap = new GoogleMap[1];
        fragment.getMapAsync(m -> googleMap[0] = m);
        // The wait is for three polylines, one per leg. The first and last of the four markers
        // must name the trip's ends.
        TestSupport.waitUntil("the trip on the map", () -> googleMap[0] != null && googleMap[0].getPolylines().size() == 3);
        assertEquals(4, googleMap[0].getMarkers().size());
        assertTrue(googleMap[0].getMarkers().get(0).getTitle().endsWith("Kaia"));
        assertTrue(googleMap[0].getMarkers().get(3).getTitle().endsWith("Kvernmoen"));
    }

    @Test
    @Config(application = TicketApp.class)
    public void ticketTimeCheckWarnsDeniesOrBuys() throws Exception {
        Trip trip = serverTrip();
        Application app = RuntimeEnvironment.getApplication();
        // Departure is set relative to now. Thirty minutes back (1,800,000 ms) gives the passed
        // message, and three hours ahead (10,800,000 ms) gives the too-early message formatted
        // with 2. Five minutes ahead passes the check and ends in the not-installed message
        // because no ticket app is present.
        long now = System.currentTimeMillis();
        assertEquals(app.getString(R.string.buy_ticket_trip_passed), ticketAnswer(trip, now - 30 * 60000));
        assertEquals(app.getString(R.string.buy_ticket_too_early, 2), ticketAnswer(trip, now + 3 * 3600000));
        assertEquals(app.getString(R.string.ticket_app_not_installed), ticketAnswer(trip, now + 5 * 60000));
    }

    @Test
    public void travelAndWaitingTimeRules() throws Exception {
        // The row is inflated outside any activity, so the app theme is wrapped around the
        // application context.
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Each case is a leg of the first type lasting the given minutes, followed by a leg whose
        // waitingTime holds the given value. For example, 135 minutes renders as 2 timer 15 min
        // and a wait of 60 as Vent 1 time. Zero travel minutes give Under 1 min, a zero wait gives
        // an empty text, and a walking leg gets Gå in front and no waiting text even with a wait
        // of 9 after it.
        String[][] cases = {
                // type, travel minutes, next leg's type and waiting time, travel text, waiting text
                {"buss", "0", "buss", "0", "Under 1 min", ""},
                {"buss", "25", "buss", "7", "25 min", "Vent 7 min"},
                {"buss", "135", "trikk", "60", "2 timer 15 min", "Vent 1 time"},
                {"buss", "60", "buss", "75", "1 time", "Vent 1 time 15 min"},
                {"Gange", "4", "Gange", "9", "Gå 4 min", ""},
                {"Gange", "61", "buss", "0", "Gå 1 time 1 min", ""},
        };
        for (String[] c : cases) {
            View view = LayoutInflater.from(app).inflate(R.layout.view_stop_details_trip, null);
            // The first leg's own waitingTime is 0, yet the expected waiting text matches the
            // second leg's value, so the waiting time is taken from the following leg.
            new TripRenderer(app).renderTripPoint(view, leg(c[0], Integer.parseInt(c[1]), 0), leg(c[2], 5, Integer.parseInt(c[3])));
            assertEquals(c[4], text(view, R.id.traveltime));
            assertEquals(c[5], text(view, R.id.waitingtime));
        }
        View walk = LayoutInflater.from(app).inflate(R.layout.view_stop_details_trip, null);
        // With no next leg, a zero-minute walk hides the travel time completely instead of showing
        // Under 1 min.
        new TripRenderer(app).renderTripPoint(walk, leg("Gange", 0, 0), null);
        assertEquals(View.GONE, walk.findViewById(R.id.traveltime).getVisibility());
        // A leg without planned times shows no travel time.
        TripPoint undated = leg("buss", 5, 0);
        set(undated, "departureDate", null);
        View noTimes = LayoutInflater.from(app).inflate(R.layout.view_stop_details_trip, null);
        new TripRenderer(app).renderTripPoint(noTimes, undated, null);
        assertEquals(View.GONE, noTimes.findViewById(R.id.traveltime).getVisibility());
    }

    /** The server's first trip from Kaia to Kvernmoen (bus, walk, bus) tomorrow at noon, asked as FetchingTripsTask does. */
    static Trip serverTrip() throws Exception {
        // The server must run first because getTrips returns its answer directly on this thread.
        TestSupport.startServer();
        RoutePlannerInfo info = new RoutePlannerInfo();
        info.setSearchDepartureStopName("Kaia");
        info.setSearchArrivalStopName("Kvernmoen");
        // Noon tomorrow keeps the search in the future whatever the time of the run; minutes and
        // seconds keep their current values.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Only the first returned trip is used.
        return DataManager.getInstance().getTrips(info, noon).getTrips().get(0);
    }

    static TripActivity start(Trip trip) {
        // Builds TripActivity from the same intent the app uses for a trip and waits until at
        // least one leg row exists. Each call makes a new activity.
        TripActivity activity = Robolectric.buildActivity(TripActivity.class,
                IntentUtil.getTripIntent(RuntimeEnvironment.getApplication(), trip)).setup().get();
        TestSupport.waitUntil("the legs", () -> {
            LinearLayout legs = activity.findViewById(R.id.view_trip_points);
            return legs != null && legs.getChildCount() > 0;
        });
        return activity;
    }

    /** Clicks the ticket button with the first bus leg leaving at the given time; the dialog's text. */
    private static String ticketAnswer(Trip trip, long departure) throws Exception {
        set(trip.getTripPointList().get(0), "departureDate", new Date(departure));
        // The dialog is read straight after the click with no wait, so the time check must show
        // its dialog synchronously.
        start(trip).findViewById(R.id.trip_ticket_link).performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static TripPoint leg(String type, int minutes, int waitingTime) throws Exception {
        // Builds a bare leg that departs at epoch 0 and arrives minutes later, so its travel time
        // is exactly minutes; 135 gives an arrival of 8,100,000 ms. The long factor keeps large
        // minute counts from overflowing int.
        TripPoint point = new TripPoint();
        set(point, "transportationType", type);
        set(point, "departureDate", new Date(0));
        set(point, "arrivalDate", new Date(minutes * 60000L));
        set(point, "waitingTime", waitingTime);
        return point;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField sees private fields but only those of the object's own class. A field
        // declared in a superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String text(View parent, int id) {
        // Throws NullPointerException if the id is absent and ClassCastException if the view is
        // not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String time(Date date) {
        // The 24-hour pattern the assertions expect the screens to use for times.
        return DateFormat.format("HH:mm", date).toString();
    }
}
