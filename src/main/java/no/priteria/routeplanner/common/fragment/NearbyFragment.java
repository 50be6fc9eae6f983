/*
 * Shows transit stop groups near the device and re-fetches them as the device's location changes.
 * Location updates are registered in onResume and removed in onPause; each new reading that passes
 * a distance and quality check is stored in myLocation and fed to FetchingStationsTask along with
 * a flag read from the activity's start intent. Before that, onStart requests fine-location
 * permission, and a one-time dialog warns when permission exists but MyLocationProvider reports no
 * location provider. The options menu adds search, reload and map actions only when the fragment
 * is hosted by the app's configured main activity. Tapping a row opens that stop group's screen.
 */
package no.priteria.routeplanner.common.fragment;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.NearbyNavigation;
import no.priteria.routeplanner.common.task.FetchingStationsTask;
import no.priteria.routeplanner.common.task.SearchSuggestionSelectedTask;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.common.util.LocationPermissionManager;
import no.priteria.routeplanner.common.util.location.MyLocationProvider;
import no.priteria.routeplanner.model.StationGroup;

public class NearbyFragment extends ListFragment implements LocationListener,TrackedFragment {

    private static final String TAG = "NearbyFragment";
    private MyLocationProvider myLocationProvider;
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 8;
    /**
     * Key under which locationServiceWarningShown is saved and restored.
     */
    static final String STATE_LOCATION_WARNING_SHOWN = "LocationWarningShown";

    /**
     * Stays null until the first location is accepted; the refresh gesture may still pass null to
     * the task before that.
     */
    private Location myLocation = null;
    /**
     * Only ever set to true, in setupNearbyStops, and never cleared in this fragment.
     */
    private boolean userIsUsingTheRouteplanner;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Once true, the provider warning is not shown again, and saving it in the instance state
     * keeps it true across recreation.
     */
    private boolean locationServiceWarningShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nearby, container, false);
        final NearbyFragment fragment = this;

        swipeContainer = v.findViewById(R.id.nearby_swipe);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe re-runs the fetch with the current location, and the spinner is cleared
                // at once without waiting for the task to finish.
                new FetchingStationsTask(fragment).execute(myLocation, userIsUsingTheRouteplanner);
                swipeContainer.setRefreshing(false);


            }
        });
        swipeContainer.setColorSchemeResources(R.color.refresh_blue,
                R.color.refresh_green,
                R.color.refresh_orange,
                R.color.refresh_red);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        myLocationProvider = MyLocationProvider.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the flag stops the provider warning from appearing again after a rotation
            // or other recreation.
            locationServiceWarningShown = savedInstanceState.getBoolean(STATE_LOCATION_WARNING_SHOWN, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for permission on every start while it is missing; requestLocationPermission limits
        // how often the system prompt actually appears.
        if (!LocationPermissionManager.hasPermission(this.getContext())) {
            requestLocationPermission();
        }
    }


    private void requestLocationPermission() {
        // Permission request must be called from fragment
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // While LocationPermissionManager reports that it has already asked, no new prompt is
        // issued and a verbose log line is written instead.
        if (!LocationPermissionManager.hasAsked()) {
            this.requestPermissions(permissions, REQUEST_CODE_ACCESS_FINE_LOCATION);
            LocationPermissionManager.setHasAsked();
        } else {
            Log.v(TAG, "Already asked this session");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION:
                // Only the first result is checked, since only one permission is requested. The
                // provider warning is then shown at most once, and only when permission is present
                // but no location provider is available.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // User granted permission
                    if (LocationPermissionManager.hasPermission(getActivity().getApplicationContext())
                            && !locationServiceWarningShown && !MyLocationProvider.getInstance().locationProvidersAvailable()) {
                        showLocationServiceWarning();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the same provider check on every resume, because the user may have turned location
        // services off while away.
        if (LocationPermissionManager.hasPermission(getActivity().getApplicationContext())
                && !locationServiceWarningShown && !MyLocationProvider.getInstance().locationProvidersAvailable()) {
            showLocationServiceWarning();
        }

        // Registers this fragment for updates and takes the last known location, which may be
        // null.
        Location lastLocation = MyLocationProvider.getInstance().requestLocationUpdates(this);
        //Switches between networkProvider and gpsProvider when moving from inside to outdoors
        if (lastLocation != null && (myLocation == null || (lastLocation.distanceTo(myLocation) > 500 && MyLocationProvider.getInstance().isBetterLocation(lastLocation, myLocation)))) {
            myLocation = lastLocation;
            setupNearbyStops();
        }
        if(CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()){
            AnalyticsUtil.logScreen(getScreenName());
        }

        if(CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics()&& getActivity() != null){
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putBoolean(STATE_LOCATION_WARNING_SHOWN, locationServiceWarningShown);
    }

    private void showLocationServiceWarning() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        alert.setTitle(R.string.no_providers_found_headline);
        alert.setMessage(R.string.no_providers_found);
        alert.setPositiveButton(R.string.ok, null);
        alert.create().show();
        // Setting the flag after showing the dialog keeps later resumes and permission results
        // from showing it again.
        locationServiceWarningShown = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no location updates arrive while the
        // fragment is paused.
        MyLocationProvider.getInstance().removeLocationUpdates(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListAdapter adapter = l.getAdapter();
        if (null != adapter) {
            // Every item in the list adapter is cast to StationGroup, so any adapter set on this
            // list must hold StationGroup objects.
            StationGroup stationGroup = (StationGroup) adapter.getItem(position);
            Intent intent = IntentUtil.getBusStopIntent(getActivity().getApplicationContext(), stationGroup);
            startActivity(intent);
        }
    }

    /**
     * Does nothing while the fragment is detached. Otherwise it reads the route-planner flag from
     * the start intent's extras and starts a fetch for the current location.
     */
    private void setupNearbyStops() {
        if(getActivity() != null) {
            Intent startIntent = getActivity().getIntent();
            if (startIntent != null) {
                Bundle extras = startIntent.getExtras();
                if (extras != null) {
                    if (extras.getBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER)) {
                        userIsUsingTheRouteplanner = true;
                    }
                }
            }

            new FetchingStationsTask(this).execute(myLocation, userIsUsingTheRouteplanner);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Because && binds tighter than ||, a new location is taken either when none is stored, or
        // when it is over 100 m away and judged better. For example, a stored location with a new
        // reading 80 m away stays unchanged, while one 150 m away that isBetterLocation accepts
        // replaces it and triggers a new fetch.
        if (myLocation == null || myLocation.distanceTo(location) > 100 && myLocationProvider.isBetterLocation(location, myLocation)) {
            myLocation = location;
            setupNearbyStops();
        }
        // Runs for every update, whether or not the location was accepted.
        myLocationProvider.checkRemoveLocationUpdates(this, location);
    }

    /**
     * Provider and status callbacks do nothing; only onLocationChanged reacts to location data.
     */
    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tint applied to the search, reload and map icons.
        PorterDuffColorFilter enabledColor = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);
        String name=CommonInfo.getInstance().getApplicationFeatures().getMainActivity().getName();
        // Only show this menu when hosted by the application's main activity itself
        if (getActivity().getClass().getName().equals(name)) {
            inflater.inflate(R.menu.menu_nearby, menu);

            final MenuItem searchItem = menu.findItem(R.id.menu_search);
            searchItem.getIcon().setColorFilter(enabledColor);
            menu.findItem(R.id.menu_item_reload).getIcon().setColorFilter(enabledColor);
            menu.findItem(R.id.menu_show_on_map).getIcon().setColorFilter(enabledColor);
            // The action view of menu_search must be an androidx SearchView for this cast to work.
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            // Search configuration comes from the hosting activity's component, so that activity
            // is the one whose searchable setup applies.
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));

            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_search);
            ImageView searchButton = searchView.findViewById(R.id.search_button);
            searchButton.setImageDrawable(icon);

            // When the search field opens, every other item in the menu is hidden, and all of them
            // are made visible again when it closes.
            MenuItemCompat.OnActionExpandListener searchExpandListener = new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    setItemsVisibility(menu, searchItem, false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    setItemsVisibility(menu, searchItem, true);
                    return true;
                }
            };

            MenuItemCompat.setOnActionExpandListener(searchItem, searchExpandListener);

            // Both callbacks close the search field and return false, so the SearchView still
            // carries out its default handling of the chosen suggestion.
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    collapseSearchView(menu);
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    collapseSearchView(menu);
                    return false;
                }
            });
            // Registers this fragment as the search origin when the host is an
            // AbstractMainActivity.
            if (getActivity() instanceof AbstractMainActivity) {
                ((AbstractMainActivity) getActivity()).setSearchOrigin(this);
            }

            // The map item is hidden unless the host implements NearbyNavigation, which
            // onOptionsItemSelected needs in order to show the map.
            if(!(getActivity() instanceof NearbyNavigation)) {
                menu.findItem(R.id.menu_show_on_map).setVisible(false);
            }
        }
    }

    /**
     * Items are compared by identity, so only the exact exception item keeps its current
     * visibility.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Collapses both the menu item and the SearchView itself, leaving the field closed after a
     * suggestion is picked.
     */
    private void collapseSearchView(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.collapseActionView(searchMenuItem);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.onActionViewCollapsed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_show_on_map && getActivity() instanceof NearbyNavigation){
                ((NearbyNavigation) getActivity()).showMap();
        }
        else if (item.getItemId() == R.id.menu_item_reload) {
            // Reloads by restarting the host activity with its own start intent, with CLEAR_TOP
            // and without a transition animation.
            Intent intent = getActivity().getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
        } else {
            // Items not handled here go to the superclass, and its return value is passed on; the
            // map and reload cases return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Acts only when the intent has extras, an action and an attached activity; any action that
     * contains "SEARCH_SUGGESTION_SELECTED" starts a SearchSuggestionSelectedTask with the intent.
     */
    public void onNewIntent(Intent intent) {
        if (intent.getExtras() != null && getActivity() != null && intent.getAction() != null) {
            if (intent.getAction().contains("SEARCH_SUGGESTION_SELECTED")) {
                new SearchSuggestionSelectedTask(this).execute(intent);
            }
        }
    }
    @Override
    public String getScreenName(){
        // Name logged by the analytics calls in onResume.
        return  "Nearby stops";
    }

}
