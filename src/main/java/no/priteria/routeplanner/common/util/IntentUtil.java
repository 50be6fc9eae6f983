/*
 * Builds every intent the app uses to move between screens, so each extra key and value type lives
 * in one place. Stop selection for the route planner passes BUNDLE_USER_IS_USING_THE_ROUTEPLANNER
 * and the StopType through the map, selector and planner intents. The planner result intent then
 * adds either the chosen stop or a current-location flag. Other methods wrap a single model object
 * under the key its target screen reads, and some of those keys are literal strings that must
 * match the receivers.
 */
package no.priteria.routeplanner.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.BusStopActivity;
import no.priteria.routeplanner.common.activity.LineSearchActivity;
import no.priteria.routeplanner.common.activity.MapActivity;
import no.priteria.routeplanner.common.activity.MapLayerSelector;
import no.priteria.routeplanner.common.activity.RoutePlannerActivity;
import no.priteria.routeplanner.common.activity.StopSelectorActivity;
import no.priteria.routeplanner.common.activity.TripActivity;
import no.priteria.routeplanner.common.activity.TripSelectorActivity;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.fragment.RouteplannerFragment;
import no.priteria.routeplanner.model.RouteDetailResult;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;
import no.priteria.routeplanner.model.Trip;

/**
 * The intents that open the app's screens, with the extras their receivers read.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /**
     * A chosen stop for the route planner: result data of the stop pickers, also usable to start
     * the planner (action BUSSTOP_SELECTED with id and name extras of the stop type).
     */
    public static Intent getRoutePlannerIntent(Context context, String stopId, String stopName, StopSelectorActivity.StopType stopType) {
        Intent intent = getRoutePlannerResultIntent(context, stopType);
        intent.setAction(RoutePlannerActivity.INTENT_ACTION_BUSSTOP_SELECTED);
        // Any stop type other than DEPARTURE, including null, writes BUNDLE_ARRIVAL_STOP_ID and
        // BUNDLE_ARRIVAL_STOP_NAME; only DEPARTURE writes BUNDLE_DEPATURE_STOP_ID and
        // BUNDLE_DEPARTURE_STOP_NAME.
        boolean departure = stopType == StopSelectorActivity.StopType.DEPARTURE;
        intent.putExtra(departure ? RouteplannerFragment.BUNDLE_DEPATURE_STOP_ID : RouteplannerFragment.BUNDLE_ARRIVAL_STOP_ID, stopId);
        intent.putExtra(departure ? RouteplannerFragment.BUNDLE_DEPARTURE_STOP_NAME : RouteplannerFragment.BUNDLE_ARRIVAL_STOP_NAME, stopName);
        return intent;
    }

    public static Intent getRoutePlannerIntent(Context context, RoutePlannerInfo info) {
        return new Intent(context, RoutePlannerActivity.class).putExtra(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO, info);
    }

    public static Intent getRoutePlannerIntent(Context context, Trip trip) {
        return new Intent(context, RoutePlannerActivity.class).putExtra(RouteplannerFragment.BUNDLE_TRIP_OBJECT, trip);
    }

    public static Intent getRoutePlannerCurrentLocationIntent(Context context, StopSelectorActivity.StopType stopType) {
        // Carries no stop id or name, only BUNDLE_CHOOSE_CURRENT_LOCATION set to true next to the
        // stop type.
        return getRoutePlannerResultIntent(context, stopType).putExtra(StopSelectorActivity.BUNDLE_CHOOSE_CURRENT_LOCATION, true);
    }

    /**
     * Uses the same two route-planner extras as getSelectorIntent and the planner result intent,
     * so the map screen receives the stop type being picked.
     */
    public static Intent getMapIntent(Context context, StopSelectorActivity.StopType stopType) {
        return new Intent(context, MapActivity.class)
                .putExtra(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER, true)
                .putExtra(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE, stopType);
    }

    public static Intent getSelectorIntent(Context context, StopSelectorActivity.StopType stopType) {
        return new Intent(context, StopSelectorActivity.class)
                .putExtra(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER, true)
                .putExtra(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE, stopType);
    }

    public static Intent getTripSelectorIntent(Context context, RoutePlannerInfo info) {
        // The search time is fixed when the intent is built, not when the screen opens.
        return new Intent(context, TripSelectorActivity.class)
                .putExtra(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO, info)
                .putExtra(RouteplannerFragment.BUNDLE_SEARCH_DATE_SERIALIZABLE, new Date());
    }

    public static Intent getTripIntent(Context context, Trip trip) {
        return new Intent(context, TripActivity.class).putExtra(TripActivity.BUNDLE_ARGS_TRIP, trip);
    }

    public static Intent getTripMapIntent(Context context, Trip trip) {
        // Literal keys such as "Trip" and "BUNDLE_TRIP_ROUTE_RESULT" have no shared constant, so
        // the reading side must use exactly the same spelling.
        return new Intent(context, MapActivity.class).putExtra("Trip", trip);
    }

    public static Intent getRouteMapIntent(Context context, RouteDetailResult route) {
        return new Intent(context, MapActivity.class).putExtra("BUNDLE_TRIP_ROUTE_RESULT", route);
    }

    public static Intent getBusStopIntent(Context context, Station station) {
        // Both overloads open BusStopActivity but use different keys, "station" and
        // "stationGroup", so the receiver can tell which object it got.
        return new Intent(context, BusStopActivity.class).putExtra("station", station);
    }

    public static Intent getBusStopIntent(Context context, StationGroup stationGroup) {
        return new Intent(context, BusStopActivity.class).putExtra("stationGroup", stationGroup);
    }

    /**
     * Opens the ticket app, or its store page when it is not installed.
     */
    public static Intent getTicketAppIntent(Context context, Trip trip) {
        // The package name is read from the ticket_app_package string resource.
        String ticketApp = context.getString(R.string.ticket_app_package);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(ticketApp);
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity, and that selects the market link.
        return intent != null ? intent : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ticketApp));
    }

    public static Intent getMapLayerSelectorIntent(Context context, Collection<MapFragment.MapMarkerLayer> selected,
                                                   Collection<MapFragment.MapMarkerLayer> available) {
        // Layers travel as their enum constant names in string lists rather than as objects.
        return new Intent(context, MapLayerSelector.class)
                .putStringArrayListExtra(MapLayerSelector.BUNDLE_SELECTED_MAP_LAYERS, layerNames(selected))
                .putStringArrayListExtra(MapLayerSelector.BUNDLE_AVAILABLE_MAP_LAYERS, layerNames(available));
    }

    public static Intent getLineSearchIntent(Context context, List<String> selectedLines) {
        // Copies the caller's list into the ArrayList that the extra requires; selectedLines must
        // not be null.
        return new Intent(context, LineSearchActivity.class)
                .putStringArrayListExtra(LineSearchActivity.BUNDLE_SELECTED_LINES, new ArrayList<>(selectedLines));
    }

    public static Intent getAnalyticsInfoIntent(Context context) {
        // The URL comes from the analytics_info_url string resource and opens in whatever app
        // handles ACTION_VIEW for it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.analytics_info_url)));
    }

    /**
     * Shared base of the planner intents: it marks the planner flow and carries the stop type
     * being chosen.
     */
    private static Intent getRoutePlannerResultIntent(Context context, StopSelectorActivity.StopType stopType) {
        return new Intent(context, RoutePlannerActivity.class)
                .putExtra(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER, true)
                .putExtra(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE, stopType);
    }

    private static ArrayList<String> layerNames(Collection<MapFragment.MapMarkerLayer> layers) {
        ArrayList<String> names = new ArrayList<>();
        for (MapFragment.MapMarkerLayer layer : layers) {
            // Names keep the collection's iteration order.
            names.add(layer.name());
        }
        return names;
    }
}
