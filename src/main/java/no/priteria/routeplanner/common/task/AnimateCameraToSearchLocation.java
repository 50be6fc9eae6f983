/*
 * Background task that resolves a search query to a stop group through DataManager and turns the
 * group's position into a Location. On the UI thread, it then starts a CameraPositionUpdator with
 * the map, tilt and fragment it was given.
 */
package no.priteria.routeplanner.common.task;

import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Resolves a search suggestion (the stop id or name of the suggestion) to a stop in the background,
 * then moves the map's camera there with CameraPositionUpdator. Nothing happens if no stop is found.
 */
public class AnimateCameraToSearchLocation extends AsyncTask<Void, Void, Location> {

    private final GoogleMap map;
    private final MapFragment fragment;
    private final int tilt;
    private final String query;

    public AnimateCameraToSearchLocation(GoogleMap map, MapFragment fragment, int tilt, String query) {
        this.map = map;
        this.fragment = fragment;
        this.tilt = tilt;
        this.query = query;
    }

    @Override
    protected Location doInBackground(Void... params) {
        // The same query string is passed as both arguments of getQueryStation.
        StationGroup group = DataManager.getInstance().getQueryStation(query, query);
        if (group == null) {
            return null;
        }
        LatLng position = group.getPosition();
        // The provider name is only a label on the Location; only its latitude and longitude are
        // set.
        Location location = new Location("search");
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        return location;
    }

    @Override
    protected void onPostExecute(Location location) {
        if (location != null) {
            // onPostExecute runs on the UI thread, which is where the follow-up task must be
            // started.
            new CameraPositionUpdator(map, tilt, fragment, location).execute();
        }
    }
}
