/*
 * Tests the trip list screen under Robolectric. search builds the intent for a planned search
 * between two named stops, and open starts the test server and TripSelectorActivity and waits for
 * the adapter. The helpers read the adapter back as Trip rows and as the headers of its
 * TripSeparator rows. Separator and NoTripFound rows are Trip items too, so row indexes count
 * them. The tests cover day headers, paging at the end of the list, pull-to-refresh, a recreated
 * screen, favourites, replanning, opening a trip, a day with no trips, an unknown stop and an
 * expired search.
 */
package no.priteria.routeplanner.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.RouteplannerFragment;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.NoTripFound;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripSeparator;

@RunWith(RobolectricTestRunner.class)
public class TripSelectorTest {

    /** A search from one stop to another at a time of today. */
    private static Intent search(String from, String to, int hour, int minute) {
        RoutePlannerInfo info = new RoutePlannerInfo();
        info.setSearchDepartureStopName(from);
        info.setSearchArrivalStopName(to);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Search-now is turned off so the chosen clock time is searched rather than the present;
        // seconds and milliseconds keep their current values.
        info.getSearchOptions().setSearchNow(false);
        info.getSearchOptions().setCalendar(time);
        return IntentUtil.getTripSelectorIntent(RuntimeEnvironment.getApplication(), info);
    }

    private static TripSelectorActivity open(Intent intent) {
        // Starts the server before the activity is set up and returns once the list has an
        // adapter.
        TestSupport.startServer();
        TripSelectorActivity activity = Robolectric.buildActivity(TripSelectorActivity.class, intent).setup().get();
        TestSupport.waitUntil("trips", () -> activity.getListAdapter() != null);
        return activity;
    }

    private static List<Trip> rows(TripSelectorActivity activity) {
        ListAdapter adapter = (ListAdapter) activity.getListAdapter();
        List<Trip> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item is cast to Trip, separators and no-trip rows included, so an item of any
            // other type would throw here.
            rows.add((Trip) adapter.getItem(i));
        }
        return rows;
    }

    private static List<String> separators(TripSelectorActivity activity) {
        return rows(activity).stream().filter(row -> row instanceof TripSeparator)
                .map(row -> ((TripSeparator) row).getHeader()).collect(Collectors.toList());
    }

    private static String format(int pattern, Date date) {
        // The pattern comes from the app's string resources and is applied in the default locale,
        // like the headers under test.
        return new SimpleDateFormat(RuntimeEnvironment.getApplication().getString(pattern), Locale.getDefault()).format(date);
    }

    @Test
    public void plannedSearchListsTripsByDayPagesOnAndRefreshes() throws Exception {
        Intent intent = search("Myrlia", "Kvernmoen", 22, 0);
        // The calendar is read back from the intent so the expected header uses exactly the time
        // that was searched.
        Calendar time = ((RoutePlannerInfo) intent.getSerializableExtra(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO)).getCalendar();
        TripSelectorActivity activity = open(intent);
        TextView from = activity.getHeaderView().findViewById(R.id.trip_header_from);
        assertTrue(from.getText().toString().contains("Myrlia"));
        List<Trip> rows = rows(activity);
        // The first separator shows the full date and time of the search, while later day
        // separators show only the date.
        assertEquals(format(R.string.datetime_format, time.getTime()), separators(activity).get(0));
        Calendar tomorrow = (Calendar) time.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // A 22:00 search runs past midnight, so a separator for the next day must be present.
        assertTrue(separators(activity).contains(format(R.string.date_format, tomorrow.getTime())));
        // Row 1 is the first trip after the leading separator, and its start text must begin with
        // its departure time.
        TextView start = ((ListAdapter) activity.getListAdapter()).getView(1, null, activity.getListView())
                .findViewById(R.id.trip_alt_start);
        assertTrue(start.getText().toString().startsWith(format(R.string.time_format, rows.get(1).getDepartureDate())));

        // Scrolling to the end fetches the next page; its day already has a separator.
        activity.getListView().setSelection(activity.getListView().getCount() - 1);
        // Idling the main looper for 100 ms lets the scroll handling run before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.waitUntil("more trips", () -> rows(activity).size() > rows.size());
        // A list that equals its own set in size has no header twice.
        assertEquals(separators(activity).size(), new HashSet<>(separators(activity)).size());

        // Pull-to-refresh reloads the first page (no frames end a swipe here: its listener is called).
        SwipeRefreshLayout swipe = activity.findViewById(R.id.trip_selector_swipe);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        // The list must drop back to the first page's size, losing the page that scrolling added.
        TestSupport.waitUntil("refreshed", () -> !swipe.isRefreshing() && rows(activity).size() == rows.size());
    }

    @Test
    public void recreatedScreenStillLoadsMoreTrips() {
        TestSupport.startServer();
        ActivityController<TripSelectorActivity> controller = Robolectric.buildActivity(TripSelectorActivity.class,
                search("Myrlia", "Kvernmoen", 12, 0)).setup();
        TestSupport.waitUntil("trips", () -> controller.get().getListAdapter() != null);
        // recreate destroys and rebuilds the activity, and controller.get then returns the new
        // instance, which must still page on when scrolled to its end.
        controller.recreate();
        TripSelectorActivity activity = controller.get();
        TestSupport.waitUntil("trips again", () -> activity.getListAdapter() != null);
        int shown = rows(activity).size();
        activity.getListView().setSelection(activity.getListView().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.waitUntil("more trips", () -> rows(activity).size() > shown);
    }

    @Test
    public void starStoresSearchReplanAndRowOpenTheirScreens() {
        Intent intent = search("Myrlia", "Kvernmoen", 12, 0);
        RoutePlannerInfo info = (RoutePlannerInfo) intent.getSerializableExtra(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO);
        TripSelectorActivity activity = open(intent);
        // The star stores the search info itself as a favourite, not a trip.
        shadowOf(activity).clickMenuItem(R.id.menu_favourite);
        assertTrue(DataManager.getInstance().isFavourite(activity, info));

        activity.getHeaderView().findViewById(R.id.route_replan_button).performClick();
        Intent replan = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoutePlannerActivity.class.getName(), replan.getComponent().getClassName());
        // Replanning must reopen the planner with a RoutePlannerInfo that equals the searched one.
        assertEquals(info, replan.getSerializableExtra(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO));

        // Adapter index 1 is the first trip. List position 2 opens it, because list positions run
        // one ahead of adapter indexes here.
        Trip first = rows(activity).get(1);
        activity.getListView().performItemClick(null, 2, 0);
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(first.getDepartureDate(), ((Trip) trip.getSerializableExtra(TripActivity.BUNDLE_ARGS_TRIP)).getDepartureDate());
    }

    @Test
    public void firstTripOnAnotherDayComesAfterANoTripsRow() {
        // At 23:59 nothing leaves before the day ends. The list opens with that day's separator
        // and a NoTripFound row, then the next day's separator and a trip.
        TripSelectorActivity activity = open(search("Myrlia", "Kvernmoen", 23, 59));
        List<Trip> rows = rows(activity);
        assertTrue(rows.get(0) instanceof TripSeparator);
        assertTrue(rows.get(1) instanceof NoTripFound);
        assertTrue(rows.get(2) instanceof TripSeparator);
        assertFalse(rows.get(3) instanceof TripSeparator);
    }

    @Test
    public void unknownStopGivesNoResultsDialog() {
        TestSupport.startServer();
        // An unknown stop name must end in an AlertDialog with no_trips_found.
        TripSelectorActivity activity = Robolectric.buildActivity(TripSelectorActivity.class,
                search("Atlantis", "Kvernmoen", 12, 0)).setup().get();
        TestSupport.waitUntil("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_trips_found), message.getText().toString());
    }

    @Test
    public void expiredSearchClosesTheScreen() {
        Intent intent = search("Myrlia", "Kaia", 12, 0);
        // A search date two hours back, 7,200,000 ms before now, makes the screen finish during
        // setup and leaves the adapter unset.
        intent.putExtra(RouteplannerFragment.BUNDLE_SEARCH_DATE_SERIALIZABLE, new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
        TripSelectorActivity activity = Robolectric.buildActivity(TripSelectorActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.getListAdapter());
    }
}
