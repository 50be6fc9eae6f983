/*
 * Overrides the info-window click. When the marker belongs to a stop and the host is a
 * MapActivity, the stop goes to stopClicked.
 */
package no.priteria.routeplanner.common.fragment;

import com.google.android.gms.maps.model.Marker;

import no.priteria.routeplanner.common.activity.MapActivity;
import no.priteria.routeplanner.model.Station;

/**
 * The map used to pick a route-planner stop: a stop's info window returns that stop to the
 * hosting MapActivity instead of opening its departures.
 */
public class PickStopOnMapFragment extends MapFragment {

    @Override
    public void onInfoWindowClick(Marker marker) {
        Station station = getStopFromMarker(marker);
        if (station != null && getActivity() instanceof MapActivity) {
            ((MapActivity) getActivity()).stopClicked(station);
        } else {
            // Other markers, or other hosts, keep the handling inherited from MapFragment.
            super.onInfoWindowClick(marker);
        }
    }
}
