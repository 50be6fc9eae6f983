/*
 * Drives the favourites list inside the real activities, with the test server running and four
 * favourites stored before each test: a stop, a stop group, a trip search and a found trip. Rows
 * are checked by their title and subtitle text, then clicked to see which activity the started
 * Intent targets and which extra it carries. Edit mode is toggled through the options menu and a
 * row is dragged with synthetic touch events. The stored order is then read back through
 * DataManager and from a freshly built activity.
 */
package no.priteria.routeplanner.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.atb.MainActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.BusStopActivity;
import no.priteria.routeplanner.common.activity.StopSelectorActivity;
import no.priteria.routeplanner.common.activity.TripActivity;
import no.priteria.routeplanner.common.activity.TripSelectorActivity;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.RoutePlannerInfo;

/**
 * The favourites tab: each kind of stored favourite is listed and opens its screen, the stop
 * picker returns a tapped stop, and a new order made in edit mode is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The order of the addFavourite calls sets the list order the tests expect: stop, group,
     * search, trip.
     */
    @Before
    public void storeOneFavouriteOfEachKind() throws Exception {
        TestSupport.startServer();
        DataManager data = DataManager.getInstance();
        RoutePlannerInfo search = new RoutePlannerInfo();
        search.setSearchDepartureStopName("Myrlia");
        search.setSearchArrivalStopName("Kvernmoen");
        // Stop 1041 is Furuhaugen, and the Bakkegata group holds two stops.
        data.addFavourite(app, data.getStationsById("1041").get(0));
        data.addFavourite(app, data.getStationGroupsByName("Bakkegata").get(0));
        data.addFavourite(app, search);
        // The trip search runs with a null Calendar, and the first trip found is stored as the
        // fourth favourite.
        data.addFavourite(app, data.getTrips(search, null).getTrips().get(0));
    }

    @Test
    public void tabListsEachKindAndOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.favorites_recycler_view);
        // Each row gives its title, its subtitle (null where unchecked), the activity class its
        // click must start, and an extra that Intent must carry. The search and the trip share the
        // title "Myrlia – Kvernmoen".
        String[][] expected = {
                {"Furuhaugen", "1 stopp, Alle linjer", BusStopActivity.class.getName(), "station"},
                {"Bakkegata", "2 stopp, Alle linjer", BusStopActivity.class.getName(), "stationGroup"},
                {"Myrlia – Kvernmoen", app.getString(R.string.favourite_trip_search), TripSelectorActivity.class.getName(),
                        RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO},
                {"Myrlia – Kvernmoen", null, TripActivity.class.getName(), TripActivity.BUNDLE_ARGS_TRIP}};
        // getChildCount counts only laid-out rows, so all four must be on screen.
        assertEquals(expected.length, list.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.stop_title_text));
            if (expected[i][1] != null) {
                assertEquals(expected[i][1], text(row, R.id.lines_stops_text));
            }
            row.performClick();
            // getNextStartedActivity removes the Intent it returns, so each pass sees only the one
            // its own click started.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(expected[i][2], opened.getComponent().getClassName());
            assertTrue(opened.hasExtra(expected[i][3]));
        }
    }

    @Test
    public void stopPickerListsStopsOnlyAndReturnsTheTappedName() {
        // Opened as a departure-stop picker, the list shows only the two stop favourites and
        // leaves out the search and the trip.
        Activity picker = Robolectric.buildActivity(StopSelectorActivity.class,
                IntentUtil.getSelectorIntent(app, StopSelectorActivity.StopType.DEPARTURE)).setup().get();
        RecyclerView list = picker.findViewById(R.id.favorites_recycler_view);
        assertEquals(2, list.getChildCount());

        // The second row is the Bakkegata group. Tapping it finishes the picker with RESULT_OK and
        // its name as the departure stop.
        list.getChildAt(1).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Bakkegata", shadowOf(picker).getResultIntent().getStringExtra(RouteplannerFragment.BUNDLE_DEPARTURE_STOP_NAME));
    }

    @Test
    public void orderDraggedInEditModeIsStoredOnLeavingByMenuOrBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.favorites_recycler_view);

        // The first menu click enters edit mode. The second leaves it, and only then must the
        // dragged order be stored, with Bakkegata first.
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        dragFirstRowDownOne(list);
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        assertEquals("Bakkegata", DataManager.getInstance().getFavourites(app).get(0).toString());

        // A new activity reads the favourites afresh, so Bakkegata first proves the order was
        // stored, not just shown.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView restartedList = restarted.findViewById(R.id.favorites_recycler_view);
        assertEquals("Bakkegata", text(restartedList.getChildAt(0), R.id.stop_title_text));
        assertEquals("Furuhaugen", text(restartedList.getChildAt(1), R.id.stop_title_text));

        // The second round leaves edit mode with back instead of the menu. The activity stays open
        // and the swap is stored, putting Furuhaugen first again.
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        dragFirstRowDownOne(list);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Furuhaugen", DataManager.getInstance().getFavourites(app).get(0).toString());
    }

    @Test
    public void showingFavouritesBeforeTheViewExistsLeavesThemToTheView() {
        // showFavourites runs before the fragment has a view. Once attached, the adapter still
        // holds all four items, so the early call neither fails nor leaves the list empty.
        FavouritesFragment early = new FavouritesFragment();
        early.showFavourites();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, early).commitNow();
        RecyclerView list = early.getView().findViewById(R.id.favorites_recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** Touches the first row (which starts a drag in edit mode) and moves it below the second. */
    private static void dragFirstRowDownOne(RecyclerView list) {
        // Lets pending layout and animation run so rows have their sizes before they are touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(0);
        // Touches the middle of the first row.
        float x = row.getWidth() / 2f;
        float y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 0.16 row height each, 1.6 rows in total, carry the row past the middle of
        // the second. Event times are 10 ms apart.
        for (int i = 1; i <= 10; i++) {
            y += row.getHeight() * 0.16f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the drop animation and its callbacks finish before the caller reads the order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
