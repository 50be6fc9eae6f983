/*
 * Hosts a map fragment chosen from the intent. When the intent carries the route-planner key it
 * hosts a PickStopOnMapFragment, and stopClicked later returns the clicked stop as the result.
 * Otherwise it hosts a MapFragment whose arguments are copied from known intent extras. The
 * fragment is built only on a first start. After recreation, the one the fragment manager restored
 * is looked up by container id, and the picker flag and stop type come back from saved state.
 */
package no.priteria.routeplanner.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.fragment.PickStopOnMapFragment;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.common.view.TouchableWrapper;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

public class MapActivity extends AbstractCompatActivity implements TouchableWrapper.UpdateMapAfterUserInteraction {
    private static final String TAG = "MapActivity";
    /**
     * While false, stopClicked ignores every click.
     */
    private boolean userIsUsingTheRouteplanner = false;
    /**
     * The role of the picked stop, passed on to the route-planner intent.
     */
    private StopSelectorActivity.StopType stopType;

    private MapFragment mapFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        setupToolbar(getString(R.string.map));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only a first start with extras builds a fragment. A recreated activity reuses the one
        // restored in the container.
        if (savedInstanceState == null && getIntent()!=null && getIntent().getExtras()!=null) {
            // The presence of the key, not its value, selects the picker fragment. A false value
            // still creates PickStopOnMapFragment, but stopClicked then does nothing.
            if(getIntent().hasExtra(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER)){
                mapFragment = new PickStopOnMapFragment();
                userIsUsingTheRouteplanner =  getIntent().getExtras().getBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER);
                stopType = (StopSelectorActivity.StopType) getIntent().getExtras().get(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
            }else {
                Bundle extras = getIntent().getExtras();
                mapFragment = new MapFragment();
                Bundle bundle = new Bundle();
                // Checked apart from the chain below, so journey refs can be forwarded together
                // with any one of the other extras.
                if (extras.containsKey("journeyrefs")) {
                    bundle.putStringArrayList("journeyrefs", extras.getStringArrayList("journeyrefs"));
                }
                // At most one of stationGroup, station, the route result and Trip is forwarded, in
                // that priority. Example: an intent holding both station and Trip forwards only
                // station.
                if (extras.containsKey("stationGroup")) {
                    // The flag is set even when the stored value turns out to be null.
                    bundle.putBoolean("DeparturesMap", true);
                    StationGroup stations = (StationGroup) extras.get("stationGroup");
                    if (stations != null) {
                        bundle.putSerializable("stationGroup", stations);
                    }
                } else if (extras.containsKey("station")) {
                    bundle.putBoolean("DeparturesMap", true);
                    Station station = (Station) extras.get("station");
                    if (station != null) {
                        bundle.putSerializable("station", station);
                    }
                } else if (extras.containsKey("BUNDLE_TRIP_ROUTE_RESULT")) {
                    bundle.putSerializable("BUNDLE_TRIP_ROUTE_RESULT", getIntent().getSerializableExtra("BUNDLE_TRIP_ROUTE_RESULT"));
                } else if (extras.containsKey("Trip")) {
                    bundle.putSerializable("Trip", getIntent().getSerializableExtra("Trip"));
                }
                mapFragment.setArguments(bundle);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.activity_map_fragment, mapFragment);
            fragmentTransaction.commit();
        } else {
            // The cast also covers PickStopOnMapFragment, since that type is assignable to a
            // MapFragment field.
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment);
            // This branch also runs on a first start without extras, so saved state must be
            // null-checked before it is read.
            if (savedInstanceState != null) {
                userIsUsingTheRouteplanner = savedInstanceState.getBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER);
                stopType = (StopSelectorActivity.StopType) savedInstanceState.getSerializable(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so that a recreated picker still returns the clicked stop.
        outState.putBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER, userIsUsingTheRouteplanner);
        outState.putSerializable(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE, stopType);
    }

    public void stopClicked(Station station) {
        // Clicks with no station, or outside picker mode, leave the activity open.
        if(station!=null && userIsUsingTheRouteplanner) {
            Log.w(TAG, "Station clicked " + station.getName());
            // Returns RESULT_OK with a route-planner intent built from the stop's id, name and the
            // stored stop type.
            setResult(Activity.RESULT_OK,
                    IntentUtil.getRoutePlannerIntent(getApplicationContext(), station.getId(), station.getName(), stopType)
            );
            finish();
        }
    }

    @Override
    public void onUpdateMapAfterUserInteraction() {
        // Forwards user map interaction to the hosted fragment.
        mapFragment.setCustomMapLocation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
