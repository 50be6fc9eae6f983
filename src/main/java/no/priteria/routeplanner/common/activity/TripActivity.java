/*
 * Shows a Trip passed in the intent, in one of two layouts. With fare information, a ViewPager
 * driven by TripPagerAdapter shows a trip tab and a price tab, and selecting a tab refreshes it
 * when it is a TripFragment. Without fare information a single TripFragment is added under its tag
 * and given the trip as an argument. replanTrip opens the route planner again, prefilled from the
 * same trip.
 */
package no.priteria.routeplanner.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.TripPagerAdapter;
import no.priteria.routeplanner.common.fragment.TripFragment;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Trip;

public class TripActivity extends AbstractCompatActivity implements ViewPager.OnPageChangeListener {

	private static final String TAG = "TripActivity";
	public static final String BUNDLE_ARGS_TRIP = "Trip";
	/**
	 * Read once in onCreate. It is used by both layouts and by replanTrip.
	 */
	private Trip trip;
	/**
	 * Only set in the fare branch. onPageSelected is reached only through the pager registered in
	 * that branch.
	 */
	private TripPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			trip = (Trip) getIntent().getSerializableExtra(BUNDLE_ARGS_TRIP);

			// The trip is dereferenced here, so the launching intent has to carry it under
			// BUNDLE_ARGS_TRIP.
			if(trip.hasFareInformation()) {
				setContentView(R.layout.activity_sherlockmain);
				setupToolbar(getString(R.string.trip));

				if (getSupportActionBar() != null) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}

				TabLayout tabLayout = findViewById(R.id.tab_layout);
				if (tabLayout != null) {
					tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
				}

				ViewPager viewPager = findViewById(R.id.pager);
				final List<String> tabTitles = Arrays.asList(getString(R.string.trip), getString(R.string.price_info));
				pagerAdapter = new TripPagerAdapter(getSupportFragmentManager(), trip, tabTitles);
				if (viewPager != null && tabLayout != null) {
					viewPager.addOnPageChangeListener(this);
					viewPager.setAdapter(pagerAdapter);
					tabLayout.setupWithViewPager(viewPager);
					if (savedInstanceState != null) {
						// Restores the tab index saved under "currentTabPos". If that key is
						// absent, getInt returns 0, the first tab.
						viewPager.setCurrentItem(savedInstanceState.getInt("currentTabPos"));
					}
				}

			} else {
				setContentView(R.layout.activity_trip);
				setupToolbar(getString(R.string.trip));
				if (getSupportActionBar() != null) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}

				View tripFragment = findViewById(R.id.fragment_trip);
				tripFragment.setVisibility(View.VISIBLE);
				final FragmentManager fragmentManager = getSupportFragmentManager();
				// After recreation the fragment manager already holds the fragment under this tag,
				// so a second one is not added.
				TripFragment myFragment = (TripFragment) fragmentManager.findFragmentByTag(TripFragment.TAG);
				if (myFragment == null) {
					myFragment = new TripFragment();
					Bundle args = new Bundle();
					args.putSerializable(BUNDLE_ARGS_TRIP, trip);
					myFragment.setArguments(args);

					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(R.id.fragment_trip, myFragment, TripFragment.TAG);
					transaction.commit();
				}
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Empty
	}

	public void replanTrip(View view) {
		// Starts the route planner with an intent IntentUtil builds from the current trip. This
		// activity stays open.
		Intent intent = IntentUtil.getRoutePlannerIntent(getApplicationContext(), trip);
		startActivity(intent);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Empty
	}

	@Override
	public void onPageSelected(int position) {
		// When the newly selected page is a TripFragment it is refreshed. Other page types are
		// left as they are.
		Fragment fragment = pagerAdapter.getFragment(position);
		if (fragment instanceof TripFragment) {
			TripFragment tripFragment = (TripFragment) fragment;
			tripFragment.refresh();
		}
	}

}
