/*
 * Runs the route planner form. It keeps one RoutePlannerInfo that holds the departure and arrival
 * stop names and the search options, fills the form's views from it, and hands it to the trip
 * selector once validation passes. Stop names come in from several places: the stop selector's
 * activity result, search-suggestion intents through onNewIntent, launch intents that start an
 * automatic search, the station-by-id and location-name task callbacks, and the stop closest to
 * the device location. setDepartureSelection and setArrivalSelection write the model and the text
 * field together, so they need onCreateView to have run first. Default transport types arrive
 * asynchronously through DataManager and are written into the model in place, and the model
 * survives recreation through the instance-state bundle.
 */
package no.priteria.routeplanner.common.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.LineSearchActivity;
import no.priteria.routeplanner.common.activity.StopSelectorActivity;
import no.priteria.routeplanner.common.activity.StopSelectorActivity.StopType;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.task.FetchCallback;
import no.priteria.routeplanner.common.task.FetchStationsByIdTask;
import no.priteria.routeplanner.common.task.FetchingClosestStop;
import no.priteria.routeplanner.common.task.FetchingDefaultValuesTask;
import no.priteria.routeplanner.common.task.VerifyLocationNameTask;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.common.util.LocationPermissionManager;
import no.priteria.routeplanner.common.util.location.MyLocationProvider;
import no.priteria.routeplanner.model.DefaultValues;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.SearchOptions;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.TrafficType;
import no.priteria.routeplanner.model.Trip;

/**
 * The tasks started here receive this instance as their callback, so setStations, stationsFound
 * and the LocationListener methods all report back into this fragment and its single model.
 */
public class RouteplannerFragment extends Fragment implements FetchCallback, LocationListener, TrackedFragment, VerifyLocationNameTask.VerifyLocationIdCallback {

    /**
     * Action send along with the intent triggering a search.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String INTENT_ACTION_ROUTEPLANNER = ".intent.ROUTEPLANNER";

    /**
     * Full action string, matched in onNewIntent, where it copies both stop names from the Trip
     * stored under BUNDLE_TRIP_OBJECT.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String INTENT_ACTION_TRIP_UPDATE = "no.priteria.routeplanner.intent.action.TRIP_UPDATE";

    public static final String INTENT_ACTION_ROUTEPLANNER_UPDATE = "no.priteria.routeplanner.intent.action.ROUTEPLANNER_UPDATE";

    /**
     * Matched as a full string against the hosting activity's intent in onCreateView, unlike
     * INTENT_ACTION_ROUTEPLANNER and INTENT_ACTION_SEARCH_TRIP, which are suffixes appended to the
     * app's package name before comparing.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String INTENT_ACTION_BUSSTOP_SELECTED = "no.priteria.routeplanner.intent.action.BUSSTOP_SELECTED";

    /**
     * Action send along with the intent triggering a trip search.
     */
    public static final String INTENT_ACTION_SEARCH_TRIP = ".intent.TRIP_SEARCH";

    /**
     * Bundle keys below are prefixed with this class's package, e.g.
     * "no.priteria.routeplanner.common.fragment.departure_stop_id", not with the app's package name.
     */
    private static final String PACKAGE_NAME = RouteplannerFragment.class.getPackage().getName();

    /**
     * Key used to get the stop id for the departure stop.
     */
    public static final String BUNDLE_DEPATURE_STOP_ID = PACKAGE_NAME+".departure_stop_id";

    /**
     * Key used to get the stop name for the departure stop.
     */
    public static final String BUNDLE_DEPARTURE_STOP_NAME = PACKAGE_NAME+".departure_stop_name";

    @SuppressWarnings("WeakerAccess")
    public static final String BUNDLE_DEPARTURE_SINGLE_DIRECTION = PACKAGE_NAME+".single_direction";

    /**
     * Key used to get the stop id for the arrival stop.
     */
    public static final String BUNDLE_ARRIVAL_STOP_ID = PACKAGE_NAME+".arrival_stop_id";

    /**
     * Key used to get the stop name for the arrival stop.
     */
    public static final String BUNDLE_ARRIVAL_STOP_NAME = PACKAGE_NAME+".arrival_stop_name";

    /**
     * Key used to get the stop id for the optional waypoint.
     */
    public static final String BUNDLE_VIA_STOP_ID = PACKAGE_NAME+".via_stop_id";

    /**
     * Key used to get the stop name for the optional waypoint.
     */
    public static final String BUNDLE_VIA_STOP_NAME = PACKAGE_NAME+".via_stop_name";

    /**
     * A Trip under this key in the arguments wins over a RoutePlannerInfo argument:
     * getRoutePlannerInfo then ignores the saved info and a fresh model is seeded with the trip's
     * two stop names.
     */
    public static final String BUNDLE_TRIP_OBJECT = PACKAGE_NAME+".trip_object";

    /**
     * Used both for the fragment arguments and for the saved instance state, so either can carry a
     * ready model into getRoutePlannerInfo.
     */
    public static final String BUNDLE_ROUTEPLANNER_INFO = PACKAGE_NAME+".routeplannerInfo";

    @SuppressWarnings("WeakerAccess")
    public static final String BUNDLE_SEARCH_DATE_SERIALIZABLE = PACKAGE_NAME+".search_date_serializable";
    private static final String TAG = "RouteplannerFragment";
    /**
     * Request code for the fine location prompt, matched again in onRequestPermissionsResult to
     * continue the closest-stop lookup.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 8;
    /**
     * Every activity started for a result and every dialog target here uses this one code, so
     * onActivityResult tells the answers apart by result code. A result code equal to this value
     * is read as the transport type selector's answer.
     */
    public static final int ROUTEPLANNER_REQUEST_CODE = 1;
    /**
     * Null until the first onCreateView. It is then kept when the view is rebuilt, because
     * getRoutePlannerInfo returns the existing instance before looking at any bundle.
     */
    private RoutePlannerInfo routePlannerInfo;
    private EditText departureTextView;
    private EditText arrivalTextView;

    /**
     * When true, the next onSearchRequested opens the system search for a departure stop and
     * resets it to false. Otherwise that method leaves the search request unhandled.
     */
    private boolean routeplannerSearch;
    /**
     * Set by the from and to click listeners before they open the stop selector. onNewIntent reads
     * it to decide which field gets a suggestion whose stop name came only from the data URI.
     */
    private boolean isPickingDeparture = true;
    /**
     * Created fresh on each getClosestStop call because an AsyncTask can execute only once.
     * onLocationChanged checks its status before running it.
     */
    private FetchingClosestStop fetchingClosestStop;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu, which provides the switch-direction item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        // The fragment is rebuilt on configuration changes, so the model survives only through
        // onSaveInstanceState and the bundle read in getRoutePlannerInfo.
        setRetainInstance(false);
        // Icon preloading does not depend on the view, so it starts here, ahead of onCreateView.
        ensureTrafficTypesIconsAreCached();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_routeplanner, container, false);

        // The model must exist before the listeners and intent handling below, because
        // setDepartureSelection and setArrivalSelection write into it.
        routePlannerInfo = getRoutePlannerInfo(savedInstanceState);

        departureTextView = rootView.findViewById(R.id.text_routeplanner_from);

        departureTextView.setOnClickListener(createFromListener());
        // The field is not typed into. With focus off, a tap reaches the click listener, which
        // opens the stop selector for this side.
        departureTextView.setFocusable(false);

        arrivalTextView = rootView.findViewById(R.id.text_routeplanner_to);

        arrivalTextView.setOnClickListener(createToListener());

        arrivalTextView.setFocusable(false);

        // User came here by selecting a stop from the suggestions list
        Intent intent = getActivity().getIntent();

        // Prefix for the two suffix actions. For example, an app package "a.b" makes the trip
        // search action "a.b.intent.TRIP_SEARCH".
        String packageName = getContext().getPackageName();

        if(intent != null){
            // Only the stop name from the extras is stored; the stop id is not used here. The
            // StopType extra decides which of the two fields receives it.
            if(INTENT_ACTION_BUSSTOP_SELECTED.equals(intent.getAction())) {
                if((intent.hasExtra(BUNDLE_DEPATURE_STOP_ID) && intent.hasExtra(BUNDLE_DEPARTURE_STOP_NAME)) || (intent.hasExtra(BUNDLE_ARRIVAL_STOP_ID) && intent.hasExtra(BUNDLE_ARRIVAL_STOP_NAME))) {
                    StopSelectorActivity.StopType stopType = (StopSelectorActivity.StopType)intent.getSerializableExtra(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
                    if(stopType.equals(StopSelectorActivity.StopType.DEPARTURE)){
                        setDepartureSelection(intent.getStringExtra(BUNDLE_DEPARTURE_STOP_NAME));
                    }else if(stopType.equals(StopSelectorActivity.StopType.ARRIVAL)) {
                        setArrivalSelection(intent.getStringExtra(BUNDLE_ARRIVAL_STOP_NAME));
                    }
                }
            }else if((packageName+INTENT_ACTION_SEARCH_TRIP).equals(intent.getAction())
                    || (packageName+INTENT_ACTION_ROUTEPLANNER).equals(intent.getAction())) {
                // Fills the stops from the intent extras and may go straight on to the trip
                // selector.
                startAutomaticSearch(intent, rootView);
            }
        }

        rootView.findViewById(R.id.button_routeplanner_search).setOnClickListener(createRoutePlannerSearchOnClickListener());
        // Binding runs after the intent handling. It re-applies the model's stop names, which the
        // branches above have already written there, and then fills the date box and the advanced
        // boxes.
        bindRouteplannerInfoToView(routePlannerInfo, rootView);

        return rootView;
    }

    @SuppressWarnings("WeakerAccess")
    private RoutePlannerInfo getRoutePlannerInfo(Bundle savedInstanceState) {
        // Lookup order: the instance already held, then the saved state, then the arguments, and a
        // new model only when none of these supplies one.
        RoutePlannerInfo rpa = null;
        if (routePlannerInfo != null) {
            rpa = routePlannerInfo;
        }else if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_ROUTEPLANNER_INFO)) {
            rpa = (RoutePlannerInfo) savedInstanceState.get(BUNDLE_ROUTEPLANNER_INFO);
        } else if(getArguments() != null && getArguments().get(BUNDLE_TRIP_OBJECT) == null &&  getArguments().get(BUNDLE_ROUTEPLANNER_INFO) != null){
            rpa = (RoutePlannerInfo) getArguments().get(BUNDLE_ROUTEPLANNER_INFO);
        }

        if(rpa == null){
            rpa = createNewRoutePlannerInfo();
        }
        return rpa;
    }

    private RoutePlannerInfo createNewRoutePlannerInfo() {
        // Apart from the trip's stop names, everything else starts as the RoutePlannerInfo
        // constructor sets it. The transport type list may change later from the defaults
        // callback.
        final RoutePlannerInfo result = new RoutePlannerInfo();
        if(getArguments() != null && getArguments().get(BUNDLE_TRIP_OBJECT) != null){
            Trip trip = (Trip)getArguments().get(BUNDLE_TRIP_OBJECT);
            if(trip != null){
                result.setSearchDepartureStopName(trip.getDepartureStopName());
                result.setSearchArrivalStopName(trip.getArrivalStopName());
            }
        }
        // The defaults callback may run after this method has returned. It edits the returned
        // instance's transport type list in place and updates a view already bound. An empty list
        // means all types, so when every type is default the list is left empty. It is skipped
        // when the fragment has no context or no defaults arrived.
        DataManager.getInstance().fetchDefaultValues(new FetchingDefaultValuesTask.FetchingDefaultValuesCallback() {
            @Override
            public void fetchedDefaultValues(DefaultValues defaults) {
                if(getContext() != null && defaults != null) {
                    List<String> selectedTrafficTypes = result.getSearchOptions().getTransportTypes();
                    selectedTrafficTypes.clear();
                    if(!defaults.areAllTrafficsTypesDefault()){
                        // For example, with three traffic types of which two are selected by
                        // default, the list ends up holding those two names in the order
                        // getTrafficTypeNames gives them.
                        for (String trafficType : defaults.getTrafficTypeNames()) {
                            if(defaults.getTrafficType(trafficType).isSelectedByDefault()){
                                selectedTrafficTypes.add(trafficType);
                            }
                        }
                    }
                    // A view bound before the defaults arrived shows them now.
                    if (getView() != null) {
                        setSelectedTransportTypesSummary(selectedTrafficTypes, getView().findViewById(R.id.routeplanner_transport_types));
                    }
                }
            }
        });
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    private void bindRouteplannerInfoToView(RoutePlannerInfo rpa, View rootView) {
        // The date box shows either "now" or the formatted calendar, and its title shows departure
        // or arrival, taken from the model.
        SearchOptions searchOptions = rpa.getSearchOptions();
        setDepartureSelection(rpa.getSearchDepartureStopName());
        setArrivalSelection(rpa.getSearchArrivalStopName());
        View view = rootView.findViewById(R.id.routeplanner_date);
        if(searchOptions.isSearchNow()){
            setDateNow(view, rpa.isSearchForDeparture());
        }else{
            setDate(view, rpa.getCalendar(), rpa.isSearchForDeparture());
        }
        view.setOnClickListener(createDateSelectorClickListener());
        View transportTypeBox = rootView.findViewById(R.id.routeplanner_transport_types);
        View via = rootView.findViewById(R.id.routeplanner_via);
        View via_delay = rootView.findViewById(R.id.routeplanner_via_delay);
        View transferTime = rootView.findViewById(R.id.routeplanner_transfer_time);
        View linesBox = rootView.findViewById(R.id.routeplanner_lines);

        // Application feature flag. When it is off, the advanced boxes are hidden and get no
        // listeners.
        if(CommonInfo.getInstance().getApplicationFeatures().enableAdvancedSearch()){
            setAdvancedSearchTitle(transportTypeBox, getString(R.string.transport_types));
            setSelectedTransportTypesSummary(searchOptions.getTransportTypes(), transportTypeBox);
            transportTypeBox.setOnClickListener(createTransportTypeSelectorClickListener());
            setAdvancedSearchTitle(transferTime, getString(R.string.transfer_time));
            // A positive transfer time is shown highlighted as the over-ten-minutes choice. Zero
            // or less shows the normal choice in the default colour.
            if(searchOptions.getTransferTime() >0){
                setAdvancedSearchContent(transferTime, getString(R.string.over10mins), true);
            }
            else{
                setAdvancedSearchContent(transferTime, getString(R.string.normal), false);
            }
            // The listener opens a two-item dialog that writes both the model and this box.
            transferTime.setOnClickListener(createTransferTimeClickListener());
            setAdvancedSearchTitle(linesBox, getString(R.string.lines));
            setSelectedLines(searchOptions.getLines(), linesBox);
            linesBox.setOnClickListener(createLinesClickListener());
        }
        // if advanced search is not enabled, hide those advanced views
        else{
            transportTypeBox.setVisibility(View.GONE);
            via.setVisibility(View.GONE);
            via_delay.setVisibility(View.GONE);
            transferTime.setVisibility(View.GONE);
            linesBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The two analytics flags are checked independently, so one screen view may be logged to
        // both services.
        if(CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }
        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics() && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    private void ensureTrafficTypesIconsAreCached() {
        // The callback can arrive after the fragment has left its activity, hence the context
        // check. It then preloads the icon of each traffic type in the defaults.
        DataManager.getInstance().fetchDefaultValues(new FetchingDefaultValuesTask.FetchingDefaultValuesCallback() {
            @Override
            public void fetchedDefaultValues(DefaultValues defaults) {
                if(getContext() != null && defaults != null){
                    ImageLoader imageLoader = ImageLoader.getInstance(getContext());
                    for (TrafficType trafficType : defaults.getTrafficTypes().values()) {
                        imageLoader.preloadImage(getContext(), trafficType.getIconName());
                    }
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    private void setAdvancedSearchContent(View parent, String value, boolean selectedValue) {
        TextView content = parent.findViewById(R.id.content);
        content.setText(value);
        content.setTextColor(ResourcesCompat.getColor(getResources(), selectedValue ? R.color.routeplanner_text_selected : R.color.routeplanner_text_default, null));
    }

    @SuppressWarnings("WeakerAccess")
    private void setAdvancedSearchTitle(View parent, String value) {
        TextView title = parent.findViewById(R.id.title);
        title.setText(value);
    }

    @SuppressWarnings("WeakerAccess")
    private void setSelectedTransportTypesSummary(List<String> selectedTypes, View viewToBeUpdated) {
        // An empty list means no restriction and shows "all" in the default colour. Otherwise each
        // type key is turned into its display name by DataManager and the names are joined with ",
        // " in selection order.
        if(selectedTypes.isEmpty()) {
            setAdvancedSearchContent(viewToBeUpdated, getString(R.string.all), false);
        }else{
            List<String> transportTypes = new ArrayList<>();
            for (String type : selectedTypes) {
                transportTypes.add(DataManager.getInstance().getTransportationType(getContext(), type));
            }
            setAdvancedSearchContent(viewToBeUpdated, TextUtils.join(", ", transportTypes), true);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void setSelectedLines(List<String> lines, View linesBox) {
        // Line names are shown as they are, joined with ", ". An empty list shows "all", matching
        // the transport type box.
        if(lines.isEmpty()){
            setAdvancedSearchContent(linesBox, getString(R.string.all), false);
        }else{
            setAdvancedSearchContent(linesBox, TextUtils.join(", ", lines), true);
        }
    }

    private void setDateNow(View datetime, boolean departure) {
        // Not highlighted, since "now" is the default time choice.
        setDateString(datetime, getString(R.string.now), departure, false);
    }

    @SuppressWarnings("WeakerAccess")
    private void setDate(View datetime, Calendar calendar, boolean departure) {
        Date time = calendar.getTime();
        // The pattern comes from string resources and is applied in the default locale. A new
        // formatter is made on each call.
        String datetimeString = new SimpleDateFormat(getString(R.string.datetime_format), Locale.getDefault()).format(time);
        setDateString(datetime, datetimeString, departure, true);
    }

    private void setDateString(View datetime, String dateTimeString, boolean departure, boolean selectedValue) {
        // The title follows the search direction: "departure" when searching by departure time,
        // "arrival" otherwise.
        setAdvancedSearchTitle(datetime, getString(departure ? R.string.departure : R.string.arrival));
        setAdvancedSearchContent(datetime, dateTimeString, selectedValue);
    }

    @SuppressWarnings("WeakerAccess")
    private void startAutomaticSearch(Intent intent, View rootView) {
        if (intent.hasExtra("stopNameFrom")) {
            setDepartureSelection(intent.getStringExtra("stopNameFrom"));
        }
        if (intent.hasExtra("stopNameTo")) {
            setArrivalSelection(intent.getStringExtra("stopNameTo"));
        }
        // Both names are passed even when an extra is absent, so the task can receive null for
        // either one.
        new VerifyLocationNameTask(this).execute(intent.getStringExtra("stopNameFrom"), intent.getStringExtra("stopNameTo"));

        final String fromId = intent.getStringExtra("stopIdFrom");
        final String toId = intent.getStringExtra("stopIdTo");

        // Uses endsWith because the action carries the app package name as a prefix. With both
        // names known on a trip search, the trip selector opens at once without looking up ids.
        if(routePlannerInfo.getSearchArrivalStopName() != null && routePlannerInfo.getSearchDepartureStopName() != null && intent.getAction().endsWith(INTENT_ACTION_SEARCH_TRIP)){
            startActivity(IntentUtil.getTripSelectorIntent(getActivity().getApplicationContext(), routePlannerInfo));
        } else {
            // Otherwise the stop ids are resolved to stations. setStations then fills the names
            // and may start the trip search through launchTripSearch.
            if(fromId != null || toId != null) {
                FetchStationsByIdTask fetchStationTask = new FetchStationsByIdTask(this);
                fetchStationTask.execute(fromId, toId);
            }
        }
    }

    /**
     * Run this on button press.
     *
     * @param stopType    Type of stop (departure or arrival).
     */
    @SuppressWarnings("WeakerAccess")
    public void getClosestStop(StopSelectorActivity.StopType stopType){
        // The task is given the stop type and the model so it knows which side to fill once a
        // location reaches it.
        fetchingClosestStop = new FetchingClosestStop(this, stopType, routePlannerInfo);

        // Start location service
        if(! LocationPermissionManager.hasPermission(getContext())){
            // Without permission the lookup pauses here. It continues from
            // onRequestPermissionsResult if the user grants access.
            requestLocationPermission();
        }else{
            findPositionAndClosestStop();
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void findPositionAndClosestStop() {
        // A last known fix is used straight away. Without one, a single update is requested and
        // handled in onLocationChanged; with no providers at all, only an error toast is shown.
        Location location = MyLocationProvider.getInstance().getLastKnownLocation();

        if(location != null){
            fetchingClosestStop.execute(location);
        } else if(MyLocationProvider.getInstance().locationProvidersAvailable()){
            MyLocationProvider.getInstance().requestLocationUpdates(this);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_location_exception), Toast.LENGTH_LONG).show();
        }
    }

    private void requestLocationPermission() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The prompt is shown at most once according to LocationPermissionManager. Later attempts
        // without permission only show the error toast.
        if(LocationPermissionManager.hasAsked()){
            Toast.makeText(getActivity(), getString(R.string.error_location_exception), Toast.LENGTH_LONG).show();
        } else {
            requestPermissions(permissions, REQUEST_CODE_ACCESS_FINE_LOCATION);
            // Recorded right after requesting, whatever the user then answers.
            LocationPermissionManager.setHasAsked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION:
                // An empty result array, as on a cancelled prompt, or a denial leaves the lookup
                // stopped without a message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (MyLocationProvider.getInstance().locationProvidersAvailable()) {
                        findPositionAndClosestStop();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error_location_exception), Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setDepartureSelection(String stop){
        // Model first, then field, so both show the same name. The field is set from onCreateView
        // on, which this method relies on.
        routePlannerInfo.setSearchDepartureStopName(stop);
        departureTextView.setText(stop);
    }

    public void setArrivalSelection(String stop){
        routePlannerInfo.setSearchArrivalStopName(stop);
        arrivalTextView.setText(stop);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // If activity is returning from BusStopSelector, add textFrom
        if(resultCode == Activity.RESULT_OK && data != null){
            Bundle extras = data.getExtras();
            Log.w(TAG, "Action = " + data.getAction());
            if(extras != null && extras.getBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER)){
                StopType stopType = (StopType) extras.get(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
                if(stopType != null){
                    // The stop selector may ask for the current location instead of naming a stop.
                    // That starts the closest-stop lookup for the returned side.
                    if(extras.getBoolean(StopSelectorActivity.BUNDLE_CHOOSE_CURRENT_LOCATION)){
                        getClosestStop(stopType);
                    } else{
                        if(stopType.equals(StopSelectorActivity.StopType.DEPARTURE)){
                            setDepartureSelection((String) extras.get(RouteplannerFragment.BUNDLE_DEPARTURE_STOP_NAME));
                        } else if(stopType.equals(StopSelectorActivity.StopType.ARRIVAL)){
                            setArrivalSelection((String) extras.get(RouteplannerFragment.BUNDLE_ARRIVAL_STOP_NAME));
                        }
                    }
                }
            }
        }else if(resultCode == ROUTEPLANNER_REQUEST_CODE && data != null){
            // Only the transport types are copied from the returned options; the model keeps its
            // other search options.
            SearchOptions options = (SearchOptions)data.getSerializableExtra("SearchOptions");
            routePlannerInfo.getSearchOptions().setTransportTypes(options.getTransportTypes());
            View transportBox = getView().findViewById(R.id.routeplanner_transport_types);
            setSelectedTransportTypesSummary(routePlannerInfo.getSearchOptions().getTransportTypes(), transportBox);
        }else if(resultCode == LineSearchActivity.RESULT_CODE_SUCCESS && data != null){
            ArrayList<String> lines = data.getStringArrayListExtra("SelectedLines");
            routePlannerInfo.getSearchOptions().setLines(lines);
            View linesBox = getView().findViewById(R.id.routeplanner_lines);
            setSelectedLines(lines, linesBox);
        }
        else if(resultCode == DateSelectorDialogFragment.RETURN_DATE_SELECTED && data != null){
            View datetime = getView().findViewById(R.id.routeplanner_date);
            // A missing direction extra counts as a departure search.
            boolean departure = data.getBooleanExtra(DateSelectorDialogFragment.BUNDLE_DATE_IS_DEPARTURE, true);
            routePlannerInfo.getSearchOptions().setSearchForDeparture(departure);
            // The "now" flag wins over a date. If neither extra is present, only the direction
            // changes in the model and the date box is left as it was.
            if (data.getBooleanExtra(DateSelectorDialogFragment.BUNDLE_DATE_IS_NOW, false)) {
                routePlannerInfo.getSearchOptions().setSearchNow(true);
                setDateNow(datetime, departure);
            } else if (data.hasExtra(DateSelectorDialogFragment.BUNDLE_DATE)){
                Calendar calendar = (Calendar) data.getSerializableExtra(DateSelectorDialogFragment.BUNDLE_DATE);
                routePlannerInfo.getSearchOptions().setCalendar(calendar);
                routePlannerInfo.getSearchOptions().setSearchNow(false);
                setDate(datetime, calendar, departure);
            }
        }
    }

    /**
     * Returns true only when it opened the search itself, which happens once per setting of
     * routeplannerSearch.
     */
    public boolean onSearchRequested(){
        if(routeplannerSearch){
            routeplannerSearch = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER, true);
            bundle.putSerializable(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE, StopType.DEPARTURE);
            // The bundle is sent along as app data with the search, and onNewIntent reads it back
            // to learn that the planner is asking and for which side.
            getActivity().startSearch(null, false, bundle, false);
            return true;
        }
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    public void onNewIntent(Intent intent){
        // The three checks below are independent, so one intent can set a stop through more than
        // one of them.
        Bundle bundle = intent.getBundleExtra(SearchManager.APP_DATA);

        String query = intent.getStringExtra(SearchManager.QUERY);

        Log.w(TAG, "Action = " + intent.getAction());

        // If set as key-value in the Bundle
        if (bundle != null && bundle.getBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER)) {
            // The side comes from the app data. The chosen stop's name travels in EXTRA_DATA_KEY.
            final StopType stopType = (StopType) bundle.getSerializable(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
            if (stopType.equals(StopType.DEPARTURE)) {
                setDepartureSelection(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
            } else if (stopType.equals(StopType.ARRIVAL)) {
                setArrivalSelection(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
            }
        }

        // If set as extra in the Intent (required for searches from the suggestion list)
        if ("no.priteria.routeplanner.intent.action.SEARCH_SUGGESTION_SELECTED".equals(intent.getAction())) {
            // Without a query, the stop name is taken from the last segment of the data URI
            if (query == null || "null".equals(query)) {

                Uri data = intent.getData();
                Log.w(TAG, "Query was null, data was " + data + " lastPartSegment was " + getLastPathSegment(data));
                if (data != null) {
                    // The last path segment becomes the stop name. For example, a data URI ending
                    // in "/Central" gives "Central".
                    intent.putExtra(SearchManager.EXTRA_DATA_KEY, data.getLastPathSegment());
                    intent.putExtra(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER, true);
                    // The side is taken from the last from or to tap, since such an intent carries
                    // no stop type of its own.
                    intent.putExtra(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE, isPickingDeparture ? StopType.DEPARTURE : StopType.ARRIVAL);
                    // Replacing the bundle with the intent's own extras lets the block below apply
                    // the name just stored.
                    bundle = intent.getExtras();
                }
                query = null;
            }

            // When a query was present, the bundle is still the app data bundle and may be null,
            // which is only logged.
            if (bundle != null) {
                if (bundle.getBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER)) {
                    final StopType stopType = (StopType) bundle.get(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
                    if (stopType.equals(StopType.DEPARTURE)) {
                        setDepartureSelection(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
                    } else if (stopType.equals(StopType.ARRIVAL)) {
                        setArrivalSelection(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
                    }
                } else {
                    Log.w(TAG, "BUNDLE_USER_IS_USING_THE_ROUTEPLANNER not set");
                }
            } else {
                Log.w(TAG, "Extra bundle was null, data:" + intent.getData() + " , query: " + query);
            }
        }

        if(INTENT_ACTION_TRIP_UPDATE.equals(intent.getAction())){
            Serializable serializable = intent.getSerializableExtra(BUNDLE_TRIP_OBJECT);
            // instanceof already fails for null, so either way the else branch logs a missing or
            // foreign value.
            if(serializable != null && serializable instanceof Trip){
                final Trip trip = (Trip) serializable;
                Log.w(TAG, serializable + " is a Trip");
                setDepartureSelection(trip.getDepartureStopName());
                setArrivalSelection(trip.getArrivalStopName());
            } else {
                Log.w(TAG, serializable + " is null or not a Trip");
            }
        }

        try {
            updateRoutePlanner(false);
        } catch (NullPointerException ex) {
            Log.w(getClass().getName(), "Got KNEH-type exception", ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // SRC_ATOP paints the enabled-item colour only where the icon is opaque, so the icon keeps
        // its shape.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);
        inflater.inflate(R.menu.routeplanner, menu);
        MenuItem menuItemSwitch = menu.findItem(R.id.menu_item_switch_direction);
        menuItemSwitch.getIcon().setColorFilter(filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_item_switch_direction){
            // The departure name is saved first because setDepartureSelection overwrites it in the
            // model. Null names are swapped just like real ones.
            String oldDeparture = routePlannerInfo.getSearchDepartureStopName();
            setDepartureSelection(routePlannerInfo.getSearchArrivalStopName());
            setArrivalSelection(oldDeparture);
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back by getRoutePlannerInfo when a rebuilt fragment has no model yet.
        outState.putSerializable(BUNDLE_ROUTEPLANNER_INFO, routePlannerInfo);
        super.onSaveInstanceState(outState);
    }

    private String getLastPathSegment(Uri data) {
        // Lets the log line in onNewIntent print a null URI without failing.
        return data != null ? data.getLastPathSegment() : null;
    }

    @SuppressWarnings("WeakerAccess")
    private void updateRoutePlanner(boolean searchForDeparture) {
        if(getView() != null) {
            View view = getView().findViewById(R.id.routeplanner_date);
            if(searchForDeparture) {
                if (routePlannerInfo.getSearchOptions().isSearchNow()) {
                    setDateNow(view, routePlannerInfo.isSearchForDeparture());
                } else {
                    setDate(view, routePlannerInfo.getCalendar(), routePlannerInfo.isSearchForDeparture());
                }
            }
        }
    }

    private View.OnClickListener createTransportTypeSelectorClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The defaults are fetched before the selector opens. The values themselves are
                // not read here; the callback only opens the dialog.
                DataManager.getInstance().fetchDefaultValues(new FetchingDefaultValuesTask.FetchingDefaultValuesCallback() {
                    @Override
                    public void fetchedDefaultValues(DefaultValues defaults) {
                        showTransportTypeSelector();
                    }
                });
            }
        };
    }

    private void showTransportTypeSelector() {
        Bundle args = new Bundle();
        // The current options prefill the dialog. Setting the target fragment lets the dialog
        // deliver its choice to onActivityResult here.
        args.putSerializable("SearchOptions", routePlannerInfo.getSearchOptions());

        TransportSelectorFragment transportSelectorDialog = new TransportSelectorFragment();
        transportSelectorDialog.setArguments(args);
        transportSelectorDialog.setTargetFragment(this, ROUTEPLANNER_REQUEST_CODE);
        transportSelectorDialog.show(getFragmentManager(), "Transport types selector");
    }

    private View.OnClickListener createDateSelectorClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataManager.getInstance().fetchDefaultValues(new FetchingDefaultValuesTask.FetchingDefaultValuesCallback() {
                    @Override
                    public void fetchedDefaultValues(DefaultValues defaults) {
                        showDateSelector();
                    }
                });
            }
        };
    }

    private void showDateSelector() {
        final DateSelectorDialogFragment dateSelectorDialogFragment = new DateSelectorDialogFragment();
        Bundle arguments = new Bundle();
        // The dialog starts from the current now flag, calendar and direction. Its answer is
        // handled in onActivityResult under RETURN_DATE_SELECTED.
        arguments.putBoolean(DateSelectorDialogFragment.BUNDLE_DATE_IS_NOW, routePlannerInfo.getSearchOptions().isSearchNow());
        arguments.putSerializable(DateSelectorDialogFragment.BUNDLE_DATE, routePlannerInfo.getSearchOptions().getCalendar());
        arguments.putBoolean(DateSelectorDialogFragment.BUNDLE_DATE_IS_DEPARTURE, routePlannerInfo.getSearchOptions().isSearchForDeparture());
        dateSelectorDialogFragment.setArguments(arguments);
        dateSelectorDialogFragment.setTargetFragment(this, ROUTEPLANNER_REQUEST_CODE);
        dateSelectorDialogFragment.show(getFragmentManager(), "DateTime Dialog");
    }

    private View.OnClickListener createTransferTimeClickListener() {
        return new View.OnClickListener(){
            public void onClick(View view) {
                // The order of the items fixes the indexes used below: 0 is normal and 1 is over
                // ten minutes.
                final CharSequence[] items = {getString(R.string.normal), getString(R.string.over10mins)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
                builder.setTitle(getString(R.string.transfer_time))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // The view may be gone by the time an item is picked; in that case
                                // neither the box nor the model changes.
                                if (getView() != null) {
                                    View transferTimeView = getView().findViewById(R.id.routeplanner_transfer_time);
                                    switch (item) {
                                        case 0:
                                            setAdvancedSearchContent(transferTimeView, getString(R.string.normal), false);
                                            routePlannerInfo.getSearchOptions().setNormalTransferTime();
                                            break;

                                        case 1:
                                            setAdvancedSearchContent(transferTimeView, getString(R.string.over10mins), true);
                                            routePlannerInfo.getSearchOptions().setExtraTransferTime();
                                            break;

                                    }
                                }
                            }
                        }).create().show();
            }
        };
    }

    private View.OnClickListener createLinesClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // The current lines are passed for preselection. The answer comes back under
                // LineSearchActivity.RESULT_CODE_SUCCESS.
                Intent intent = IntentUtil.getLineSearchIntent(getContext(), routePlannerInfo.getSearchOptions().getLines());
                startActivityForResult(intent, ROUTEPLANNER_REQUEST_CODE);
            }
        };
    }

    private View.OnClickListener createToListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Recorded before the selector opens, so a later suggestion intent goes to the
                // arrival field.
                isPickingDeparture = false;

                Intent intent = IntentUtil.getSelectorIntent(getActivity().getApplicationContext(), StopType.ARRIVAL);
                startActivityForResult(intent, ROUTEPLANNER_REQUEST_CODE);
            }
        };
    }

    private View.OnClickListener createFromListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                isPickingDeparture = true;

                Intent intent = IntentUtil.getSelectorIntent(getActivity().getApplicationContext(), StopType.DEPARTURE);
                startActivityForResult(intent, ROUTEPLANNER_REQUEST_CODE);
            }
        };
    }

    private View.OnClickListener createRoutePlannerSearchOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure the validator has already shown its dialog, and no search starts.
                if(checkValidRoutePlannerInfo()){
                    Intent intent = IntentUtil.getTripSelectorIntent(getActivity().getApplicationContext(), routePlannerInfo);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * If one side is missing, the message names that side; for example, with only a departure set,
     * the message says the destination is missing. If both are present but equal, a separate
     * message is shown.
     */
    private boolean checkValidRoutePlannerInfo() {
        String errorMessage = null;

        if(!routePlannerInfo.hasDepartureArrivalData()){
            // Either only departure data or only arrival data
            if(routePlannerInfo.hasDepartureData()){
                errorMessage = this.getString(R.string.routeplanner_missing_to);
            } else {
                errorMessage = this.getString(R.string.routeplanner_missing_from);
            }
        } else {
            // Both are set
            if(routePlannerInfo.sameDepartureArrival()){
                errorMessage = this.getString(R.string.routeplanner_same_from_to);
            }
        }

        if(errorMessage != null){
            showSearchErrorMessage(errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Shows an alert/warning dialog.
     *
     * @param error message shown in the dialog
     */
    private void showSearchErrorMessage(String error) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        ad.setMessage(error);
        ad.setPositiveButton(android.R.string.ok, null);
        ad.create().show();
    }

    /**
     * Sets departure and arrival stops from the given stations.
     */
    @Override
    public void setStations(List<Station> stations) {
        // Stations are read as from, then to. Fewer than two, or no view, leave the names as they
        // were, and the trip search is still attempted.
        if(getView() != null ) {
            if (stations.size() >= 2) {
                Station fromStation = stations.get(0);
                Station toStation = stations.get(1);
                setDepartureSelection(fromStation.getName());
                setArrivalSelection(toStation.getName());
            }
        }

        launchTripSearch();
    }

    private void launchTripSearch() {
        // If both stops from and to have been set we can continue with the trip search, unless the
        // fragment has left its activity meanwhile
        if(routePlannerInfo.getSearchArrivalStopName() != null && routePlannerInfo.getSearchDepartureStopName() != null && getActivity() != null && getActivity().getIntent().getAction().endsWith(INTENT_ACTION_SEARCH_TRIP)) {
            // Sends the whole model, including the search options chosen on this form.
            startActivity(IntentUtil.getTripSelectorIntent(getActivity().getApplicationContext(), routePlannerInfo));
        }
    }

    public void clearFetchClosestStopTask(){
        // Drops the reference held for the closest-stop lookup.
        fetchingClosestStop = null;
    }

    @Override
    public void stationsFound(List<String> stations){
        // Check if the currently set departure and arrival stops exists as these come directly from input and deep links and may not be real stops
        if(routePlannerInfo.getSearchDepartureStopName() != null && !stations.contains(routePlannerInfo.getSearchDepartureStopName())){
            setDepartureSelection("");
        }
        if(routePlannerInfo.getSearchArrivalStopName() != null && !stations.contains(routePlannerInfo.getSearchArrivalStopName())){
            setArrivalSelection("");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // An AsyncTask runs only once, so a fix arriving while the task runs or after it finished
        // does not start it again.
        if(fetchingClosestStop.getStatus() != AsyncTask.Status.RUNNING && fetchingClosestStop.getStatus() != AsyncTask.Status.FINISHED){
            fetchingClosestStop.execute(location);
        }

        // Updates stop after the first fix, whether or not the task was started for it.
        MyLocationProvider.getInstance().removeLocationUpdates(this);
    }

    /**
     * Unavailable
     */
    public void onProviderDisabled(String provider){}
    /**
     * Unavailable
     */
    public void onProviderEnabled(String provider){}
    /**
     * Unavailable
     */
    public void onStatusChanged(String provider, int status, Bundle extras){}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A closest-stop request still waiting for a fix ends with the screen.
        MyLocationProvider.getInstance().removeLocationUpdates(this);
    }

    @Override
    public String getScreenName() {
        // Reported by onResume to the enabled analytics services.
        return "Trip planner";
    }
}
