/*
 * Drives the route planner screens with the test server running. It covers filling stop fields,
 * swapping from and to, date and time, transport type, transfer time and line choices, trip
 * searches opening the trip list, deep-link intents, lookups ending after the planner closed, and
 * choices surviving recreation. Stop fields are usually filled by handing the planner a result
 * Intent built with IntentUtil, the way the selector would answer. The selector, line and map
 * screens are built only where their own behaviour is tested. Dialogs are found through
 * ShadowDialog, and anything loaded asynchronously is awaited with TestSupport.waitUntil before
 * the next step acts on it.
 */
package no.priteria.routeplanner.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.LineSearchActivity;
import no.priteria.routeplanner.common.activity.MapActivity;
import no.priteria.routeplanner.common.activity.RoutePlannerActivity;
import no.priteria.routeplanner.common.activity.StopSelectorActivity;
import no.priteria.routeplanner.common.activity.StopSelectorActivity.StopType;
import no.priteria.routeplanner.common.activity.TripSelectorActivity;
import no.priteria.routeplanner.common.comparator.NaturalOrderComparator;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripPoint;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the server before building so the planner's startup loads reach it. setup() drives
     * the activity through create, start and resume.
     */
    private RoutePlannerActivity planner(Intent intent) {
        TestSupport.startServer();
        return Robolectric.buildActivity(RoutePlannerActivity.class, intent).setup().get();
    }

    private RoutePlannerActivity planner() {
        return planner(new Intent(app, RoutePlannerActivity.class));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the content text inside one of the option boxes, which shows the current choice.
     */
    private static String summary(Activity activity, int box) {
        return ((TextView) activity.findViewById(box).findViewById(R.id.content)).getText().toString();
    }

    /** Taps a stop field; the stop selector answers with a chosen stop. */
    private void pick(RoutePlannerActivity planner, int field, String id, String name, StopType type) {
        planner.findViewById(field).performClick();
        // The selector is never built here. Its Intent is taken only so receiveResult can pair the
        // reply with that request.
        Intent selector = shadowOf(planner).getNextStartedActivity();
        shadowOf(planner).receiveResult(selector, Activity.RESULT_OK, IntentUtil.getRoutePlannerIntent(app, id, name, type));
    }

    /**
     * The planner only starts the trip list, so the list activity is built from that Intent. A
     * non-null list adapter marks the trips as loaded.
     */
    private static TripSelectorActivity search(RoutePlannerActivity planner) {
        planner.findViewById(R.id.button_routeplanner_search).performClick();
        Intent intent = shadowOf(planner).getNextStartedActivity();
        TripSelectorActivity trips = Robolectric.buildActivity(TripSelectorActivity.class, intent).setup().get();
        TestSupport.waitUntil("trips", () -> trips.getListAdapter() != null);
        return trips;
    }

    /** Taps the first suggestion of an autocomplete field. */
    private void chooseSuggestion(AutoCompleteTextView field, String typed) {
        field.setText(typed);
        // Waits for the filtered list: the unfiltered one may already have rows.
        TestSupport.waitUntil("suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0
                && field.getAdapter().getItem(0).toString().toLowerCase(Locale.ROOT).contains(typed));
        // showDropDown opens the popup so its ListView exists. Row 0 is clicked with the view its
        // adapter builds for that position.
        field.showDropDown();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void stopSelectorSearchFieldReturnsStopAndSwapSwitchesThem() {
        RoutePlannerActivity planner = planner();
        planner.findViewById(R.id.text_routeplanner_from).performClick();
        Intent started = shadowOf(planner).getNextStartedActivity();
        StopSelectorActivity selector = Robolectric.buildActivity(StopSelectorActivity.class, started).setup().get();
        // The lower-case "elvet" finds Elvetorget, and choosing it finishes the selector.
        chooseSuggestion(selector.findViewById(R.id.selector_textsearch), "elvet");
        assertTrue(selector.isFinishing());
        // Hands the selector's real result back to the planner as the answer to its request.
        shadowOf(planner).receiveResult(started, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("Elvetorget", text(planner, R.id.text_routeplanner_from));

        pick(planner, R.id.text_routeplanner_to, "1031", "Kaia", StopType.ARRIVAL);
        // The switch-direction menu item swaps the two stop fields.
        shadowOf(planner).clickMenuItem(R.id.menu_item_switch_direction);
        assertEquals("Kaia", text(planner, R.id.text_routeplanner_from));
        assertEquals("Elvetorget", text(planner, R.id.text_routeplanner_to));
    }

    @Test
    public void arrivalTimeSearchListsTripsArrivingBeforeIt() {
        RoutePlannerActivity planner = planner();
        planner.findViewById(R.id.routeplanner_date).performClick();
        TestSupport.waitUntil("date dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.datetime_arrival)).setChecked(true);
        TimePicker time = dialog.findViewById(R.id.datetime_time_picker);
        time.setHour(15);
        time.setMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(summary(planner, R.id.routeplanner_date).endsWith("15:00"));

        pick(planner, R.id.text_routeplanner_from, "1051", "Myrlia", StopType.DEPARTURE);
        pick(planner, R.id.text_routeplanner_to, "1031", "Kaia", StopType.ARRIVAL);
        TripSelectorActivity trips = search(planner);
        ListAdapter rows = (ListAdapter) trips.getListAdapter();
        // The last trip listed must arrive by 15:00. Comparing "HH:mm" strings works because both
        // are zero-padded 24-hour times on the same day.
        Date arrival = ((Trip) rows.getItem(rows.getCount() - 1)).getArrivalDate();
        assertTrue(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(arrival).compareTo("15:00") <= 0);
    }

    @Test
    public void advancedOptionsReachTheSearchAndItsHeader() {
        RoutePlannerActivity planner = planner();
        // The summary leaves the "all" text once the default transport types have arrived.
        TestSupport.waitUntil("default types", () -> !summary(planner, R.id.routeplanner_transport_types)
                .equals(planner.getString(R.string.all)));
        planner.findViewById(R.id.routeplanner_transport_types).performClick();
        TestSupport.waitUntil("types dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = (ListView) ((ViewGroup) types.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // After this row is toggled and confirmed, only Buss remains in the summary.
        rows.performItemClick(null, 2, 2); // trikk off
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("types chosen", () -> summary(planner, R.id.routeplanner_transport_types).equals("Buss"));

        planner.findViewById(R.id.routeplanner_transfer_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(planner.getString(R.string.over10mins), summary(planner, R.id.routeplanner_transfer_time));

        planner.findViewById(R.id.routeplanner_lines).performClick();
        Intent started = shadowOf(planner).getNextStartedActivity();
        LineSearchActivity lines = Robolectric.buildActivity(LineSearchActivity.class, started).setup().get();
        chooseSuggestion(lines.findViewById(R.id.line_search_view), "3");
        // Leaving with an unsaved line change asks first. The dialog is dismissed and the choice
        // is confirmed through the select menu item instead.
        lines.onBackPressed();
        assertFalse(lines.isFinishing()); // leaving with a change asks first
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(lines).clickMenuItem(R.id.line_selector_select);
        shadowOf(planner).receiveResult(started, shadowOf(lines).getResultCode(), shadowOf(lines).getResultIntent());
        assertEquals("3", summary(planner, R.id.routeplanner_lines));

        pick(planner, R.id.text_routeplanner_from, "1051", "Myrlia", StopType.DEPARTURE);
        pick(planner, R.id.text_routeplanner_to, "1031", "Kaia", StopType.ARRIVAL);
        TripSelectorActivity trips = search(planner);
        // The trip list header shows three advanced-option rows, the first ending with the chosen
        // transport type.
        LinearLayout header = trips.getHeaderView().findViewById(R.id.trip_header_advanced_options);
        assertEquals(3, header.getChildCount());
        assertTrue(((TextView) header.getChildAt(0)).getText().toString().endsWith("Buss"));
        ListAdapter found = (ListAdapter) trips.getListAdapter();
        for (int i = 0; i < found.getCount(); i++) {
            for (TripPoint leg : ((Trip) found.getItem(i)).getTripPointList()) {
                assertTrue(leg.getPointType() != 2 || "3".equals(leg.getLineNo()));
            }
        }
    }

    @Test
    public void tripSearchDeepLinkOpensAlternativesAndClearsUnknownName() {
        // The action is the package name plus the constant. It must resolve to
        // RoutePlannerActivity within this package.
        Intent link = new Intent(app.getPackageName() + RouteplannerFragment.INTENT_ACTION_SEARCH_TRIP)
                .setPackage(app.getPackageName()).putExtra("stopIdFrom", "1051").putExtra("stopIdTo", "1091");
        assertEquals(RoutePlannerActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Only stop ids are given. The planner fills the names itself (Kvernmoen for 1091) and
        // starts the trip list without a tap.
        RoutePlannerActivity planner = planner(link);
        TestSupport.waitUntil("trip alternatives", () -> shadowOf(planner).peekNextStartedActivity() != null);
        assertEquals(TripSelectorActivity.class.getName(), shadowOf(planner).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Kvernmoen", text(planner, R.id.text_routeplanner_to));

        // A destination name no stop matches clears that field, while the known departure name
        // stays.
        RoutePlannerActivity unknown = planner(new Intent(app.getPackageName() + RouteplannerFragment.INTENT_ACTION_ROUTEPLANNER)
                .putExtra("stopNameFrom", "Myrlia").putExtra("stopNameTo", "Atlantis"));
        TestSupport.waitUntil("unknown name cleared", () -> text(unknown, R.id.text_routeplanner_to).isEmpty());
        assertEquals("Myrlia", text(unknown, R.id.text_routeplanner_from));
    }

    @Test
    public void stopLookupEndingAfterThePlannerClosedStartsNothing() {
        TestSupport.startServer();
        // The planner is built from names plus one id and then destroyed. setStations is then
        // called by hand, standing for a lookup that ends late, and nothing may be started.
        ActivityController<RoutePlannerActivity> controller = Robolectric.buildActivity(RoutePlannerActivity.class,
                new Intent(app.getPackageName() + RouteplannerFragment.INTENT_ACTION_ROUTEPLANNER)
                        .putExtra("stopNameFrom", "Myrlia").putExtra("stopNameTo", "Kaia").putExtra("stopIdFrom", "1051")).setup();
        RouteplannerFragment fragment = (RouteplannerFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.activity_routeplanner_fragment);
        controller.pause().stop().destroy();
        fragment.setStations(new ArrayList<>());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopPickedOnARecreatedMapIsReturned() {
        TestSupport.startServer();
        // Supplies a device location before the map activity is built.
        TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                IntentUtil.getMapIntent(app, StopType.ARRIVAL)).setup();
        // Recreation replaces the activity, and the stop picked afterwards must become the new
        // activity's result.
        controller.recreate();
        MapActivity map = controller.get();
        // One-element array so the async map callback can hand the GoogleMap out of its lambda.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment))
                .getMapAsync(m -> googleMap[0] = m);
        TestSupport.waitUntil("stop markers", () -> googleMap[0] != null && googleMap[0].getMarkers().stream()
                .anyMatch(m -> "Elvetorget".equals(m.getTitle())));
        Marker stop = googleMap[0].getMarkers().stream().filter(m -> "Elvetorget".equals(m.getTitle())).findFirst().get();
        // Clicking the stop's info window finishes the map and returns Elvetorget as the arrival
        // name, matching the ARRIVAL type it was opened with.
        googleMap[0].clickInfoWindow(stop);
        assertTrue(map.isFinishing());
        assertEquals("Elvetorget", shadowOf(map).getResultIntent().getStringExtra(RouteplannerFragment.BUNDLE_ARRIVAL_STOP_NAME));
    }

    @Test
    public void removedLinesStayRemovedWhenTheLineChoiceIsRecreated() {
        TestSupport.startServer();
        ActivityController<LineSearchActivity> controller = Robolectric.buildActivity(LineSearchActivity.class,
                IntentUtil.getLineSearchIntent(app, Arrays.asList("3"))).setup();
        RecyclerView selected = controller.get().findViewById(R.id.selected_lines);
        TestSupport.waitUntil("the chosen lines", () -> selected.getAdapter() != null);
        // Measuring and laying out by hand makes the RecyclerView create its rows; without this,
        // getChildAt(0) would be null.
        selected.measure(0, 0);
        selected.layout(0, 0, 1000, 1000);
        selected.getChildAt(0).findViewById(R.id.icon_delete).performClick();
        controller.recreate();
        shadowOf(controller.get()).clickMenuItem(R.id.line_selector_select);
        assertEquals(Arrays.asList(), shadowOf(controller.get()).getResultIntent()
                .getStringArrayListExtra(LineSearchActivity.BUNDLE_SELECTED_LINES));
    }

    /**
     * Search with invalid stops must show a dialog with the expected message and start no
     * activity.
     */
    private static void assertSearchRefused(RoutePlannerActivity planner, int message) {
        planner.findViewById(R.id.button_routeplanner_search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(planner.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        assertEquals(null, shadowOf(planner).getNextStartedActivity());
    }

    @Test
    public void missingOrEqualStopsGiveTheirMessage() {
        RoutePlannerActivity planner = planner();
        // The checks run in this order: a missing from stop, then a missing to stop, then the same
        // stop at both ends.
        assertSearchRefused(planner, R.string.routeplanner_missing_from);
        pick(planner, R.id.text_routeplanner_from, "1031", "Kaia", StopType.DEPARTURE);
        assertSearchRefused(planner, R.string.routeplanner_missing_to);
        pick(planner, R.id.text_routeplanner_to, "1031", "Kaia", StopType.ARRIVAL);
        assertSearchRefused(planner, R.string.routeplanner_same_from_to);
    }

    @Test
    public void lineNamesSortNaturally() {
        List<String> lines = Arrays.asList("10A", "10", "2");
        // Digit runs compare as numbers, so 2 precedes 10. 10 precedes 10A because the shorter
        // equal prefix sorts first.
        lines.sort(new NaturalOrderComparator());
        assertEquals(Arrays.asList("2", "10", "10A"), lines);
    }
}
