/*
 * Moves a Google map's camera to a given location. The background step only returns null, so all
 * the work runs in onPostExecute on the main thread, where the map may be touched. After the move,
 * the map fragment is told to record the new camera position.
 */
package no.priteria.routeplanner.common.task;

import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import no.priteria.routeplanner.common.fragment.MapFragment;

public class CameraPositionUpdator extends AsyncTask<String, String, String> {

        private final Location loc;
        private GoogleMap myMap;
        private int tilt;
        private MapFragment mf;

        public CameraPositionUpdator(GoogleMap googleMap, int tilt, MapFragment mapFragment, Location location) {
            this.myMap = googleMap;
            this.tilt = tilt;
            this.mf = mapFragment;
            this.loc = location;
        }

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // With no map the camera is left alone and the fragment is not notified.
            if(myMap != null)
            {
                // Centres on the location with the given tilt and a fixed zoom of 16.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .tilt(this.tilt)
                        .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                        .zoom(16)
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                // moveCamera jumps without animation, so the fragment records the position right
                // after it changes.
                myMap.moveCamera(cameraUpdate);
                mf.updateLastCameraPosition();
            }
        }
    }
