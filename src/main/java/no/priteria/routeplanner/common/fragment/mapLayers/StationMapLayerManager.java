/*
 * Keeps stop markers in step with the map. enableLayer adds the highlighted stops and then calls
 * updateLayer, which on every camera move starts a FetchRegionTask for the visible region. The
 * task hands its result to showStops, which adds new stops and drops markers no longer wanted. Two
 * maps, from station id and from marker, are kept in step by addMarker, showStops and
 * removeMarkers; they let clicks and info windows find their station. The enabled flag stops late
 * background results from drawing after disableLayer.
 */
package no.priteria.routeplanner.common.fragment.mapLayers;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Station;

/**
 * Stop markers: the highlighted stops (red pins) and, when zoomed in, every stop in view, loaded in
 * the background whenever the camera moves. An info window click opens the stop's departures.
 */
public class StationMapLayerManager extends MapLayerManager {

    private static final String TAG = StationMapLayerManager.class.getSimpleName();
    /** Below this zoom level only the highlighted stops are shown. */
    private static final float MIN_ZOOM = 13;

    /**
     * Replaced as a whole by setHighlightedBusStops; showStops reads it to decide which markers
     * always stay.
     */
    private List<Station> highlightedStops;
    /**
     * Keyed by station id, so a stop that is both highlighted and inside the visible region gets a
     * single marker.
     */
    private final Map<String, Marker> markersById = new HashMap<>();
    private final Map<Marker, Station> stationsByMarker = new HashMap<>();
    /**
     * Set only between enableLayer and disableLayer; updateLayer and onPostExecute check it to
     * ignore work after the layer is hidden.
     */
    private boolean enabled;
    /**
     * The most recently started region load, cancelled before a newer one starts so that only the
     * latest region is applied.
     */
    private FetchRegionTask task;

    public StationMapLayerManager(GoogleMap map, MapFragment fragment, ArrayList<Station> highlightedStops) {
        super(map, fragment);
        this.highlightedStops = highlightedStops;
    }

    public void setHighlightedBusStops(List<Station> stops) {
        highlightedStops = stops;
        // All markers are removed first because addMarker skips ids it already has: a stop shown
        // as a plain dot would otherwise stay plain instead of turning red.
        if (enabled) {
            removeMarkers();
            enableLayer();
        }
    }

    public Station getStopFromMarker(Marker marker) {
        return stationsByMarker.get(marker);
    }

    @Override
    public void enableLayer() {
        enabled = true;
        // Highlighted stops are added before the region load, so they take their ids first and
        // keep the red marker when the same stop arrives from the region.
        for (Station station : highlightedStops) {
            addMarker(station, true);
        }
        updateLayer();
    }

    @Override
    public void disableLayer() {
        enabled = false;
        if (task != null) {
            task.cancel(true);
        }
        removeMarkers();
    }

    @Override
    public void updateLayer() {
        if (!enabled) {
            return;
        }
        // cancel(true) means the old task's onPostExecute never runs, so an earlier and slower
        // result cannot replace the newer region.
        if (task != null) {
            task.cancel(true);
        }
        // Zoomed out, an empty list goes to showStops, which removes every non-highlighted marker
        // without loading anything.
        if (map.getCameraPosition().zoom < MIN_ZOOM) {
            showStops(new ArrayList<Station>());
            return;
        }
        task = new FetchRegionTask();
        task.execute(map.getProjection().getVisibleRegion().latLngBounds);
    }

    @Override
    public void infoWindowClicked(Marker marker) {
        Station station = stationsByMarker.get(marker);
        // getActivity is null once the fragment is detached, and then the click is ignored.
        if (station != null && fragment.getActivity() != null) {
            fragment.startActivity(IntentUtil.getBusStopIntent(fragment.getActivity().getApplicationContext(), station));
        }
    }

    @Override
    public View getMarkerContent(Marker marker) {
        Station station = stationsByMarker.get(marker);
        // Markers of this layer that have no station in the map fall back to the default info
        // contents through null.
        return station != null ? textContent(station.getName()) : null;
    }

    /**
     * Keeps the highlighted stops and the given ones; other stop markers are removed.
     */
    private void showStops(List<Station> stations) {
        // For example, with highlighted {A}, a loaded region {B, C} and existing markers {A, B,
        // D}: C is added, D is removed, and A and B stay.
        Set<String> keep = new HashSet<>();
        for (Station station : highlightedStops) {
            keep.add(station.getId());
        }
        for (Station station : stations) {
            keep.add(station.getId());
            addMarker(station, false);
        }
        // The keys are copied first, because removing from markersById while iterating its own key
        // set would throw ConcurrentModificationException.
        for (String id : new ArrayList<>(markersById.keySet())) {
            if (!keep.contains(id)) {
                Marker marker = markersById.remove(id);
                stationsByMarker.remove(marker);
                marker.remove();
            }
        }
    }

    private void addMarker(Station station, boolean highlighted) {
        // Stops without coordinates cannot be placed and are skipped.
        if (markersById.containsKey(station.getId()) || station.getCoordinates() == null) {
            return;
        }
        MarkerOptions options = new MarkerOptions()
                .position(station.getCoordinates())
                .title(station.getName());
        if (highlighted) {
            options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        } else {
            // Plain stops use the small round icon centred on the position; highlighted stops use
            // the default red pin, anchored at its tip.
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.busstop_point)).anchor(0.5f, 0.5f);
        }
        Marker marker = map.addMarker(options);
        marker.setTag(MapFragment.MapMarkerLayer.STATIONS);
        markersById.put(station.getId(), marker);
        stationsByMarker.put(marker, station);
    }

    private void removeMarkers() {
        for (Marker marker : markersById.values()) {
            marker.remove();
        }
        markersById.clear();
        stationsByMarker.clear();
    }

    private class FetchRegionTask extends AsyncTask<LatLngBounds, Void, List<Station>> {

        @Override
        protected List<Station> doInBackground(LatLngBounds... bounds) {
            try {
                return DataManager.getInstance().getStationsInRegion(bounds[0]);
            } catch (DataException e) {
                Log.w(TAG, "Could not load stops in " + bounds[0], e);
                // null marks a failed load; onPostExecute then keeps the current markers.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Station> stations) {
            // A result that arrives after disableLayer, or after a failure, changes nothing.
            if (enabled && stations != null) {
                showStops(stations);
            }
        }
    }
}
