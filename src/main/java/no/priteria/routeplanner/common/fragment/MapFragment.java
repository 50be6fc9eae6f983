/*
 * Shows a Google Map whose markers come from per-layer managers, chosen by what the fragment was
 * given: a route, a trip, or highlighted stations with optional vehicle journey refs. State is
 * read in onActivityCreated from the saved bundle, or else from the fragment arguments. The map is
 * requested after the first layout, and onMapReady builds the managers, places the camera and
 * enables layers. Camera changes, marker clicks and info windows then go to the manager named by
 * each marker's tag. The visibleLayers set and the layerManagers map are shared by every callback,
 * and customMapLocation decides whether device location fixes move the camera.
 */
package no.priteria.routeplanner.common.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.MapLayerSelector;
import no.priteria.routeplanner.common.activity.NearbyNavigation;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.mapLayers.BusInMapLayerManager;
import no.priteria.routeplanner.common.fragment.mapLayers.BusRouteLayerManager;
import no.priteria.routeplanner.common.fragment.mapLayers.BusTripLayerManager;
import no.priteria.routeplanner.common.fragment.mapLayers.MapLayerManager;
import no.priteria.routeplanner.common.fragment.mapLayers.StationMapLayerManager;
import no.priteria.routeplanner.common.task.AnimateCameraToSearchLocation;
import no.priteria.routeplanner.common.task.FetchingDefaultValuesTask;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.common.util.MapUtil;
import no.priteria.routeplanner.common.util.location.MyLocationProvider;
import no.priteria.routeplanner.common.view.TouchableWrapper;
import no.priteria.routeplanner.model.DefaultValues;
import no.priteria.routeplanner.model.RouteDetailResult;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;
import no.priteria.routeplanner.model.Trip;

/**
 * Implements LocationListener so MyLocationProvider can deliver location fixes here, and
 * OnMapReadyCallback so getMapAsync can hand over the GoogleMap.
 */
public class MapFragment extends SupportMapFragment implements LocationListener, OnMapReadyCallback, TrackedFragment, GoogleMap.OnInfoWindowClickListener {

    /**
     * Bundle key read from saved state, or from the fragment arguments when there is no saved
     * state.
     */
    public static final String DEPARTURES_MAP = "DeparturesMap";
    private final static String TAG = "MapFragment";
    /**
     * Zoom used whenever the camera is centred on a location fix.
     */
    private static final int INITIAL_ZOOM = 16;
    private static final int TILT = 0;
    private static final String ACTIVE_MAP_LAYERS = "ACTIVE_LAYERS";
    /**
     * Matched in onActivityResult to recognise the answer from the layer selector.
     */
    private static final int MAP_LAYER_SELECTOR_REQUEST_CODE = 100;
    /**
     * A camera position stored under this key on save marks the restored map as placed by hand, so
     * location fixes no longer move it.
     */
    private static final String CURRENT_LOCATION = "CURRENT_LOCATION";
    /**
     * onActivityCreated sets this to a non-null list, possibly empty, and later code calls isEmpty
     * on it without a null check, so it must not be used before then.
     */
    private ArrayList<Station> highlightedBusStops = null;
    private ArrayList<String> vehicleJourneyRefs = null;
    private Trip trip;
    private RouteDetailResult route;
    /**
     * Updated on every camera change and location fix; moveToLastCameraPosition moves the camera
     * back to it.
     */
    private CameraPosition lastCameraPosition = null;
    /**
     * When true the camera stops following the device: a route or trip, highlighted stops, a
     * search or a restored camera sets it, and onDestroy clears it.
     */
    private boolean customMapLocation = false;
    private GoogleMap map = null;
    private boolean inMainActivity = false;
    private boolean locationWarningShown;
    private boolean departuresMap;
    /**
     * Layers meant to be shown; after a restore it can name layers whose managers are not built
     * yet, so readers check layerManagers.containsKey first.
     */
    private HashSet<MapMarkerLayer> visibleLayers = new HashSet<>();
    /**
     * Filled in onMapReady with one manager for each layer that applies to what the fragment
     * shows.
     */
    private Map<MapMarkerLayer, MapLayerManager> layerManagers = new HashMap<>();
    /**
     * True when onActivityCreated received a saved bundle; managers and camera placement treat a
     * recreated map differently.
     */
    private boolean isRecreated = false;
    /**
     * Camera saved before recreation; onMapReady moves to it, and its presence marks the visible
     * layers as restored.
     */
    private CameraPosition customLocation;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        // The fragment is not kept across recreation, so its state travels through
        // onSaveInstanceState.
        setRetainInstance(false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        String mainActivityName = CommonInfo.getInstance().getApplicationFeatures().getMainActivity().getName();
        // Class names are compared, so a subclass of the configured main activity does not count
        // as the main activity.
        inMainActivity = getActivity() != null && getActivity().getClass().getName().equals(mainActivityName);
        // Each reader prefers the saved bundle and falls back to the fragment arguments only when
        // there is none.
        departuresMap = readStateDeparturesMap(bundle);
        route = readStateRouteDetailsResult(bundle);
        trip = readStateTrip(bundle);
        vehicleJourneyRefs = readStateVehicleJourneyRefs(bundle);
        highlightedBusStops = readHighlightedBusStops(bundle);
        locationWarningShown = readLocationWarningShown(bundle);
        // No managers exist yet at this point, so with stops present this only sets
        // customMapLocation; the stops reach the stations manager through its constructor in
        // onMapReady.
        setupHighlightedBusStopsLayer();
        isRecreated = bundle != null;
        // On a first creation there is nothing to restore; default layers are chosen in
        // onMapReady.
        if (!isRecreated) {
            return;
        }
        ArrayList<String> activeLayers = bundle.getStringArrayList(ACTIVE_MAP_LAYERS);
        if (activeLayers != null) {
            for (String visibleLayer : activeLayers) {
                // valueOf throws IllegalArgumentException for a name that is not a MapMarkerLayer
                // constant.
                visibleLayers.add(MapMarkerLayer.valueOf(visibleLayer));
            }
        }
        if (bundle.containsKey(CURRENT_LOCATION)) {
            customLocation = bundle.getParcelable(CURRENT_LOCATION);
            // Also stops location updates, so the restored camera is not replaced by the next fix.
            setCustomMapLocation();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The wrapper fills its parent and holds the map view with the buttons layer added after
        // it, so the buttons draw on top of the map.
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wrapper.addView(view);
        View mapButtonsView = inflater.inflate(R.layout.view_map_buttons, wrapper, false);
        wrapper.addView(mapButtonsView);
        View mapLayerSelector = mapButtonsView.findViewById(R.id.imagebutton_map_layer_selector);
        // Opens the layer selector activity, whose result returns through onActivityResult.
        mapLayerSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapLayerSelector();
            }
        });
        return wrapper;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewTreeObserver vto = view.getViewTreeObserver();
        // The map is only requested once the view has been laid out for the first time.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                MapFragment.this.getMapAsync(MapFragment.this);
                // Remove global layout listener
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself, so getMapAsync runs once; the pre-Jelly Bean
                    // branch uses the older method name.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }
        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics() && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
        // Before the map is ready, onMapReady enables the layers and asks for the location instead.
        if(map != null){
            // A camera placed by hand is left alone, so location updates are only requested while
            // the camera follows the user.
            if (!customMapLocation) {
                MyLocationProvider.getInstance().requestLocationUpdates(this);
            }
            for(MapMarkerLayer layer: visibleLayers){
                // Visible layers restored from a bundle may have no manager until onMapReady
                // builds one.
                if(layerManagers.containsKey(layer)) {
                    layerManagers.get(layer).enableLayer();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop while paused, and onResume asks for them again while the camera
        // follows the user. Every manager is disabled here, and onResume re-enables only the
        // visible ones.
        MyLocationProvider.getInstance().removeLocationUpdates(this);
        // Records the current camera so the map comes back to the same spot instead of the user's
        // location.
        if (customMapLocation) {
            // Save last camera position.
            updateLastCameraPosition();
        }
        for(MapLayerManager layerManager: layerManagers.values()){
            layerManager.disableLayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LocationWarningShown", locationWarningShown);
        // The key is left out when no layer is visible, so a restore then starts with an empty
        // visibleLayers set.
        if(!visibleLayers.isEmpty()) {
            ArrayList<String> visibleLayersString = new ArrayList<>();
            for (MapMarkerLayer visibleLayer : visibleLayers) {
                visibleLayersString.add(visibleLayer.name());
            }
            outState.putStringArrayList(ACTIVE_MAP_LAYERS, visibleLayersString);
        }
        if(map != null){
            // Saved only once the map is ready; on restore this key switches the map to custom
            // location and makes onMapReady keep the visible layers.
            outState.putParcelable(CURRENT_LOCATION, map.getCameraPosition());
        }
        outState.putBoolean(DEPARTURES_MAP, departuresMap);

        if (route != null) {
            outState.putSerializable("BUNDLE_TRIP_ROUTE_RESULT", route);
        }
        if (trip != null) {
            outState.putSerializable("Trip", trip);
        }
        // An empty list is not saved, so a restore then reads null refs.
        if (vehicleJourneyRefs != null && !vehicleJourneyRefs.isEmpty()) {
            outState.putStringArrayList("journeyrefs", vehicleJourneyRefs);
        }
        if(!highlightedBusStops.isEmpty()) {
            // readHighlightedBusStops reads back only the stations of the group, so its name
            // fields and coordinates are never used.
            StationGroup stationGroup = new StationGroup("", "", new LatLng(0.0, 0.0));
            stationGroup.addStations(highlightedBusStops);
            outState.putSerializable("stationGroup", stationGroup);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag so a later onMapReady on this instance follows the device again unless
        // other state sets it.
        customMapLocation = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the selector's result code must match, so a cancelled selector
        // changes nothing.
        if (requestCode == MAP_LAYER_SELECTOR_REQUEST_CODE && resultCode == MapLayerSelector.MAP_LAYER_SELECTOR_RESULT_CODE) {
            if (data.hasExtra("Selected map Layers")) {
                List<MapMarkerLayer> selectedMarkers = new ArrayList<>();
                // Every name in the extra must be a MapMarkerLayer constant, or valueOf throws.
                for (String mapMarkerLayer : data.getStringArrayListExtra("Selected map Layers")) {
                    selectedMarkers.add(MapMarkerLayer.valueOf(mapMarkerLayer));
                }
                updateMapLayersVisibility(selectedMarkers);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The map menu is only added when the host is the configured main activity.
        if (inMainActivity) {
            // The filter tints the search icon with the enabled menu colour.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);
            inflater.inflate(R.menu.map, menu);
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            searchMenuItem.getIcon().setColorFilter(filter);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            // The SearchView uses the searchable configuration registered for the host activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_search);
            final ImageView searchButton = searchView.findViewById(R.id.search_button);
            searchButton.setImageDrawable(icon);

            // Expanding the search hides every other menu item, and collapsing shows them again;
            // returning true lets the expand or collapse go ahead.
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    setItemsVisibility(menu, searchMenuItem, false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    setItemsVisibility(menu, searchMenuItem, true);
                    return true;
                }
            });

            // Picking a suggestion collapses the search; returning false leaves the SearchView to
            // handle the suggestion as usual.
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

            // The main activity gets this fragment as the origin of searches it runs.
            if (getActivity() instanceof AbstractMainActivity) {
                ((AbstractMainActivity) getActivity()).setSearchOrigin(this);
            }

            // The nearby item only makes sense when the host can show nearby places.
            if (!(getActivity() instanceof NearbyNavigation)) {
                menu.findItem(R.id.menu_item_show_nearby).setVisible(false);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (inMainActivity) {
            int id = item.getItemId();
            // Returns true only for the nearby item in the main activity, so other items go on to
            // other handlers.
            if (id == R.id.menu_item_show_nearby && getActivity() instanceof NearbyNavigation) {
                ((NearbyNavigation) getActivity()).showNearby();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers without a MapMarkerLayer tag have no manager and the click is ignored.
        MapLayerManager layerManager = layerForMarker(marker);
        if(layerManager != null){
            layerManager.infoWindowClicked(marker);
        }
    }

    @Override
    public String getScreenName() {
        // Screen name sent to analytics in onResume.
        return departuresMap ? "Departures map" : "Nearby map";
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // A map recreated after it was ready (its camera was saved) keeps the layers the user left
        // visible instead of the default ones.
        boolean layersRestored = isRecreated && customLocation != null;
        // A departures map with stops leaves STATIONS out of visibleLayers, so camera changes and
        // onResume skip it, yet the final loop still enables it.
        boolean singleSelectedStationExists = departuresMap && !highlightedBusStops.isEmpty();
        List<String> refs = null;
        // A route wins over a trip, and a trip wins over plain stations; only one of these three
        // kinds of layer is built.
        if (route != null) {
            customMapLocation = true;
            // For a route, the bus layer tracks only the route's own journey ref, or no journey
            // when the route has none.
            refs = new ArrayList<>();
            if (route.getVehicleJourneyRef() != null) {
                refs.add(route.getVehicleJourneyRef());
            }
            //Add bus route to layers
            visibleLayers.add(MapMarkerLayer.BUS_ROUTE);
            // The last argument is true only on first creation, when the manager may place the
            // camera itself.
            layerManagers.put(MapMarkerLayer.BUS_ROUTE, new BusRouteLayerManager(map, this, route, !isRecreated));
        } else if (trip != null) {
            customMapLocation = true;
            // For a trip, the bus layer tracks all of the trip's journey refs.
            refs = new ArrayList<>(trip.getVehicleJourneyRefs());
            //Add bus trip to layers
            visibleLayers.add(MapMarkerLayer.BUS_TRIP);
            layerManagers.put(MapMarkerLayer.BUS_TRIP, new BusTripLayerManager(map, this, trip, !isRecreated));
        } else {
            if (vehicleJourneyRefs != null) {
                // Refs stay null when none were given, and BusInMapLayerManager receives that
                // null.
                refs = new ArrayList<>(vehicleJourneyRefs);
            }
            // STATIONS becomes visible by default only without a single selected station and
            // without restored layers; its manager is built either way.
            if (!singleSelectedStationExists && !layersRestored) {
                visibleLayers.add(MapMarkerLayer.STATIONS);
            }
            layerManagers.put(MapMarkerLayer.STATIONS, new StationMapLayerManager(map, this, highlightedBusStops));
        }
        if (CommonInfo.getInstance().getApplicationFeatures().enableBusInMap()) {
            // A restored map keeps the user's choice for the bus layer instead of turning it on
            // again.
            if (!layersRestored) {
                visibleLayers.add(MapMarkerLayer.BUS_IN_MAP);
            }
            layerManagers.put(MapMarkerLayer.BUS_IN_MAP, new BusInMapLayerManager(this, googleMap, refs));
        }

        if (getActivity() instanceof AbstractMainActivity) {
            // Bottom padding of 200 pixels moves the map's controls and centre up inside the main
            // activity.
            map.setPadding(0, 0, 0, 200);
        }

        // The blue location dot is only turned on when one of the location permissions is granted.
        if (isLocationPermissionEnabled()) {
            map.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setZoomControlsEnabled(true);

        if (!customMapLocation) {
            // The call returns a location or null; when a location is given the camera animates
            // there at zoom 16, then jumps to lastCameraPosition if one was recorded.
            Location location = MyLocationProvider.getInstance().requestLocationUpdates(this);
            if (location != null) {
                updateCameraPosition(location);
                moveToLastCameraPosition(map);
            } else {
                // Without a location, defaults are fetched asynchronously and the camera moves to
                // their base location and zoom when they arrive.
                DataManager.getInstance().fetchDefaultValues(new FetchingDefaultValuesTask.FetchingDefaultValuesCallback() {
                    @Override
                    public void fetchedDefaultValues(DefaultValues value) {
                        if (value != null) {
                            updateLocationAndZoomLevel(value.getBaseLocation(), value.getBaseZoom());
                        }
                    }
                });
            }
        } else {
            // A restored camera is applied at once; a route or trip without a saved camera is left
            // to its layer manager.
            if (customLocation != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(customLocation));
            }
        }
        // Listeners are set after the camera is placed and the managers exist, since every
        // callback dispatches to layerManagers.
        map.setOnCameraChangeListener(onCameraChange);
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(infoWindowAdapter);
        map.setOnMarkerClickListener(onMarkerClickListener);
        map.setOnInfoWindowCloseListener(onInfoWindowCloseListener);

        // Stops are framed only on first creation, so a restored camera is not overridden.
        if (!highlightedBusStops.isEmpty() && !isRecreated) {
            //Resize to view stops
            if (highlightedBusStops.size() > 1) {
                // Two or more stops are fitted into a rectangle the size of the screen with no
                // padding.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtil.getMapRegion(highlightedBusStops), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 0));
            } else {
                // A single stop is centred at zoom 17.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(highlightedBusStops.get(0).getCoordinates(), 17));
            }
        }

        // Layers are enabled last, after every manager and map listener is in place. Restored
        // layers that the user hid stay off; a departures map's own stops stay on.
        for(MapMarkerLayer layer: layerManagers.keySet()){
            // Example: restored with visibleLayers {BUS_IN_MAP}, managers STATIONS and BUS_IN_MAP
            // and no departures stops, so only BUS_IN_MAP is enabled; on first creation every
            // manager is enabled.
            if (!layersRestored || visibleLayers.contains(layer)
                    || (layer == MapMarkerLayer.STATIONS && singleSelectedStationExists)) {
                layerManagers.get(layer).enableLayer();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is kept as a zoom 16 camera with no tilt or bearing, so moveToLastCameraPosition
        // can return to it later.
        lastCameraPosition = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()), INITIAL_ZOOM, TILT, 0);
        updateCameraPosition(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Appends to the existing stops, so it must run after onActivityCreated has created the list;
     * it also stops the camera from following the device.
     */
    public void setHighlightedBusStops(List<Station> stations) {
        highlightedBusStops.addAll(stations);
        setupHighlightedBusStopsLayer();
    }

    public void onNewIntent(Intent intent) {
        // Only the suggestion-selected action is handled; other intents are ignored.
        if ("no.priteria.routeplanner.intent.action.SEARCH_SUGGESTION_SELECTED".equals(intent.getAction())) {
            Log.w(TAG, "Data uri: " + intent.getData());
            Bundle extras = intent.getExtras();
            // The query comes from the suggestion's extra data, not from the intent's data URI.
            String query = (String) extras.get(SearchManager.EXTRA_DATA_KEY);
            try {
                // The camera is moved to the search result, then location updates stop so the next
                // fix does not pull the camera back.
                new AnimateCameraToSearchLocation(map, this, TILT, query).execute();
                setCustomMapLocation();
            } catch (Exception e) {
                // Any exception from creating or starting the task is logged and the map keeps its
                // current camera.
                Log.w(TAG, "Could not animate camera to search location", e);
            }
        }
    }

    /**
     * Records the current camera, then moves to it again and turns the location dot back on when
     * permitted; before the map is ready it does nothing.
     */
    public void updateLastCameraPosition() {
        if (map != null) {
            lastCameraPosition = map.getCameraPosition();
            moveToLastCameraPosition(map);
        }
    }

    /**
     * Stops location updates, and the flag keeps onResume and onMapReady from requesting them
     * again.
     */
    public void setCustomMapLocation() {
        customMapLocation = true;
        MyLocationProvider.getInstance().removeLocationUpdates(this);

    }

    /**
     * Keeps lastCameraPosition current and lets each visible layer that has a manager refresh for
     * the new viewport.
     */
    private GoogleMap.OnCameraChangeListener onCameraChange = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (map != null && map.getCameraPosition() != null) {
                lastCameraPosition = map.getCameraPosition();
            }
            for(MapMarkerLayer visibleLayer : visibleLayers){
                if(layerManagers.containsKey(visibleLayer)){
                    layerManagers.get(visibleLayer).updateLayer();
                }
            }
        }

    };

    private GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            MapLayerManager layerManager = layerForMarker(marker);
            boolean shouldAddBusRouteLayer = false;
            boolean returnValue = false;
            if(layerManager != null){
                returnValue = layerManager.markerClicked(marker);
                // A click on a bus marker is also passed to the route manager when one exists,
                // which lets the route layer react to the bus marker.
                if(layerManager instanceof BusInMapLayerManager){
                    shouldAddBusRouteLayer = layerManagers.containsKey(MapMarkerLayer.BUS_ROUTE);
                }
            }
            if(shouldAddBusRouteLayer){
                layerManager = layerManagers.get(MapMarkerLayer.BUS_ROUTE);
                layerManager.markerClicked(marker);
            }
            return returnValue;
        }
    };

    private GoogleMap.OnInfoWindowCloseListener onInfoWindowCloseListener = new GoogleMap.OnInfoWindowCloseListener() {
        @Override
        public void onInfoWindowClose(Marker marker) {
            MapLayerManager layerManager = layerForMarker(marker);
            boolean shouldRemoveBusRoute = false;
            if(layerManager != null){
                layerManager.markerClosed();
                if(layerManager instanceof BusInMapLayerManager){
                    shouldRemoveBusRoute = layerManagers.containsKey(MapMarkerLayer.BUS_ROUTE);
                }
            }
            if(shouldRemoveBusRoute) {
                layerManager = layerManagers.get(MapMarkerLayer.BUS_ROUTE);
                layerManager.markerClosed();
            }
        }
    };

    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        // Returning null from getInfoWindow keeps the default window frame, and its contents come
        // from getInfoContents.
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Null contents, such as for an untagged marker, make the map fall back to its default
            // info window.
            MapLayerManager layerManager = layerForMarker(marker);
            if(layerManager != null){
                return layerManager.getMarkerContent(marker);
            }
            return null;
        }
    };

    /**
     * With no stops this does nothing; with stops it marks the camera as placed by hand and passes
     * the stops to the stations manager if onMapReady has built it.
     */
    private void setupHighlightedBusStopsLayer() {
        if(highlightedBusStops.isEmpty()){
            return;
        }
        customMapLocation = true;
        if(layerManagers.containsKey(MapMarkerLayer.STATIONS)) {
            StationMapLayerManager stationMapLayerManager = (StationMapLayerManager) layerManagers.get(MapMarkerLayer.STATIONS);
            if (stationMapLayerManager != null) {
                stationMapLayerManager.setHighlightedBusStops(highlightedBusStops);
            }
        }
    }

    /**
     * Returns null when no stations manager exists, such as when a route or trip is shown.
     */
    Station getStopFromMarker(Marker marker) {
        StationMapLayerManager stationMapLayerManager = (StationMapLayerManager)layerManagers.get(MapMarkerLayer.STATIONS);
        if(stationMapLayerManager != null){
            return stationMapLayerManager.getStopFromMarker(marker);
        }
        return null;
    }

    /**
     * Collapses the action view and resets the SearchView so its query field closes.
     */
    private void collapseSearchView(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.collapseActionView(searchMenuItem);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.onActionViewCollapsed();
    }

    /**
     * The selector receives both the visible layers and every layer that has a manager, so it can
     * only offer layers this map supports.
     */
    private void showMapLayerSelector() {
        Intent intent = IntentUtil.getMapLayerSelectorIntent(getContext(), visibleLayers, layerManagers.keySet());
        startActivityForResult(intent, MAP_LAYER_SELECTOR_REQUEST_CODE);
    }

    /**
     * The item passed as the exception is never touched, so the search item stays visible while
     * others hide.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
        }
    }

    /**
     * The location button is turned on again, and the camera only moves when a position has been
     * recorded.
     */
    private void moveToLastCameraPosition(GoogleMap map) {
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        if (lastCameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
        }
        if (isLocationPermissionEnabled()) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Only user-controllable layers with a manager change; route and trip layers are never hidden
     * here. Example: visible {STATIONS, BUS_IN_MAP} and selected [BUS_IN_MAP] disables and removes
     * STATIONS and leaves BUS_IN_MAP as is.
     */
    private void updateMapLayersVisibility(List<MapMarkerLayer> selectedMarkers) {
        for (MapMarkerLayer potentialUserControlledLayer : layerManagers.keySet()) {
            if (!MapMarkerLayer.USER_VISIBILITY_CONTROLLABLE.contains(potentialUserControlledLayer)){
                continue;
            }
            boolean layerIsVisible = visibleLayers.contains(potentialUserControlledLayer);
            boolean layerShouldBeVisible = selectedMarkers.contains(potentialUserControlledLayer);
            if (layerIsVisible && !layerShouldBeVisible) {
                layerManagers.get(potentialUserControlledLayer).disableLayer();
                visibleLayers.remove(potentialUserControlledLayer);
            } else if(!layerIsVisible && layerShouldBeVisible){
                layerManagers.get(potentialUserControlledLayer).enableLayer();
                visibleLayers.add(potentialUserControlledLayer);
            }
        }
    }

    /**
     * Does nothing before the map is ready; a null base location falls back to the coordinates in
     * string resources, animated to at zoom 16.
     */
    private void updateLocationAndZoomLevel(LatLng latLng, Integer zoomLevel) {
        if (map != null) {
            if (latLng != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder().tilt(TILT).target(latLng).zoom(zoomLevel).build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                map.moveCamera(cameraUpdate);
                // Records the new camera so onPause and moveToLastCameraPosition return to it.
                updateLastCameraPosition();
            } else {
                final Location location = new Location("");
                // Double.valueOf throws NumberFormatException if the resource text is not a
                // number.
                location.setLatitude(Double.valueOf(getResources().getString(R.string.default_latitude)));
                location.setLongitude(Double.valueOf(getResources().getString(R.string.default_longitude)));
                updateCameraPosition(location);
            }
        }
    }

    /**
     * Always zooms to INITIAL_ZOOM.
     */
    private void updateCameraPosition(final Location location) {
        updateCameraPosition(location, true);
    }

    /**
     * With zoom true the camera goes to zoom 16, otherwise it keeps the current zoom; the move is
     * animated and does nothing before the map is ready.
     */
    public void updateCameraPosition(final Location location, boolean zoom) {
        if (map != null) {
            LatLng currentLocationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate camera;
            if (zoom) {
                camera = CameraUpdateFactory.newLatLngZoom(currentLocationLatLng, INITIAL_ZOOM);
            } else {
                camera = CameraUpdateFactory.newLatLngZoom(currentLocationLatLng, map.getCameraPosition().zoom);
            }
            map.animateCamera(camera);
        }
    }

    /**
     * Markers carry their layer as the tag, so a tag of any other type, or none, yields null.
     */
    private MapLayerManager layerForMarker(Marker marker) {
        if (marker.getTag() instanceof MapMarkerLayer) {
            MapMarkerLayer tag = (MapMarkerLayer)marker.getTag();
            return layerManagers.get(tag);
        }
        return null;
    }

    /**
     * Either fine or coarse location permission is enough; a fragment with no context reports
     * false.
     */
    private boolean isLocationPermissionEnabled() {
        if (getContext() == null) {
            return false;
        }
        boolean fineAccessLocationEnabled =
                ActivityCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        boolean coarseAccessLocationEnabled =
                ActivityCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        return fineAccessLocationEnabled || coarseAccessLocationEnabled;
    }

    /**
     * A saved bundle is preferred, so the arguments are only read on a first creation.
     */
    private boolean readStateDeparturesMap(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState == null) {
            return false;
        }

        return savedInstanceState.getBoolean(DEPARTURES_MAP, false);
    }

    /**
     * Always returns a list, empty when nothing was given; a station group takes precedence over a
     * single station.
     */
    private ArrayList<Station> readHighlightedBusStops(Bundle savedInstanceState) {
        final ArrayList<Station> stations = new ArrayList<>();

        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState == null) {
            return stations;
        }
        if (savedInstanceState.containsKey("stationGroup")) {
            StationGroup stationGroup = (StationGroup) savedInstanceState.get("stationGroup");
            if (stationGroup != null) {
                stations.addAll(stationGroup.getStations());
            }
        } else if (savedInstanceState.containsKey("station")) {
            Station station = (Station) savedInstanceState.get("station");
            if (station != null) {
                stations.add(station);
            }
        }
        return stations;
    }

    /**
     * Read only from saved state, so every first creation starts with the warning not shown.
     */
    private boolean readLocationWarningShown(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return false;
        }
        return savedInstanceState.getBoolean("LocationWarningShown");
    }

    private RouteDetailResult readStateRouteDetailsResult(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState == null) {
            return null;
        }

        return (RouteDetailResult) savedInstanceState.getSerializable("BUNDLE_TRIP_ROUTE_RESULT");
    }

    private Trip readStateTrip(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState == null) {
            return null;
        }
        return (Trip) savedInstanceState.getSerializable("Trip");
    }

    private ArrayList<String> readStateVehicleJourneyRefs(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState == null) {
            return null;
        }
        return savedInstanceState.getStringArrayList("journeyrefs");
    }

    /**
     * Each constant names one kind of marker layer and is also the tag set on its markers, which
     * is how layerForMarker finds the manager.
     */
    public enum MapMarkerLayer{
        BUS_IN_MAP("BusInMap"),
        STATIONS("Stations"),
        BUS_ROUTE("Bus route"),
        BUS_TRIP("Bus trip");

        /**
         * Only these two layers can be switched by the user in updateMapLayersVisibility.
         */
        public static final List<MapMarkerLayer> USER_VISIBILITY_CONTROLLABLE = Arrays.asList(STATIONS, BUS_IN_MAP);

        private String title;

        MapMarkerLayer(String title) {
            this.title = title;
        }
    }
}
