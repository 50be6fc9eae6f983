/*
 * Hosts one route-planner fragment and passes activity-level callbacks on to it. On first creation
 * it copies the trip and route-planner extras from the launching intent into the fragment's
 * arguments, then puts the fragment into the layout container. Later activity results, new intents
 * and search requests all reach that same fragment instance through the routeplannerFragment
 * field.
 */
package no.priteria.routeplanner.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.fragment.RouteplannerFragment;

public class RoutePlannerActivity extends AbstractCompatActivity {

	private static final String TAG = "RoutePlannerActivity";

	public static final String INTENT_ACTION_BUSSTOP_SELECTED = "no.priteria.routeplanner.intent.action.BUSSTOP_SELECTED";

	/**
	 * Set in onCreate before any forwarding callback can run. Each forwarding method still checks
	 * it for null.
	 */
	private RouteplannerFragment routeplannerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routeplanner);
		setupToolbar(getString(R.string.routeplanner));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a configuration change the fragment manager has already restored the fragment. In
		// that case it is reused and its arguments are not rebuilt from the intent.
		routeplannerFragment = (RouteplannerFragment) fragmentManager.findFragmentById(R.id.activity_routeplanner_fragment);
		if (routeplannerFragment == null) {
			routeplannerFragment = new RouteplannerFragment();

			if (getIntent() != null) {
				Bundle args = new Bundle();

				// Only extras that are present are copied. A fragment launched without them gets
				// an empty arguments bundle rather than null values.
				if (getIntent().hasExtra(RouteplannerFragment.BUNDLE_TRIP_OBJECT)) {
					args.putSerializable(RouteplannerFragment.BUNDLE_TRIP_OBJECT,
							getIntent().getSerializableExtra(RouteplannerFragment.BUNDLE_TRIP_OBJECT));
				}

				if (getIntent().hasExtra(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO)) {
					args.putSerializable(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO,
							getIntent().getSerializableExtra(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO));
				}

				routeplannerFragment.setArguments(args);
			}
		}
		// This runs whether the fragment was just created or found, so the container always ends
		// up holding the instance this activity forwards to.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.activity_routeplanner_fragment, routeplannerFragment);
		fragmentTransaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception from the fragment's result handling is logged here and not propagated out
		// of the activity.
		try {
			if (routeplannerFragment != null) {
				routeplannerFragment.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			Log.e(TAG, "An error occurred", e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (routeplannerFragment != null) routeplannerFragment.onNewIntent(intent);
	}

	@Override
	public boolean onSearchRequested() {
		if (routeplannerFragment != null) routeplannerFragment.onSearchRequested();
		return super.onSearchRequested();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// There is no break, so after back navigation control falls through to the superclass
			// call below.
			case android.R.id.home: onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

}
