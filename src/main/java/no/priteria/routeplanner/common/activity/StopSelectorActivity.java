/*
 * Lets the user pick a departure or arrival stop and returns it to the calling screen as the
 * activity result. A stop can come from the autocomplete search, from the current location or from
 * a map picker. Each choice builds its result intent through IntentUtil together with the stop
 * type read at startup, then finishes with RESULT_OK. A map pick is relayed unchanged, and the
 * favourites fragment from the layout is told to show the saved favourites.
 */
package no.priteria.routeplanner.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.FragmentManager;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.StopSearchAdapter;
import no.priteria.routeplanner.common.fragment.FavouritesFragment;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.common.view.helpers.EditorActionDoneListener;
import no.priteria.routeplanner.model.StationGroup;

public class StopSelectorActivity extends AbstractCompatActivity {

	private static final String PACKAGE_NAME = StopSelectorActivity.class.getPackage().getName();
	public static final String BUNDLE_CHOOSE_CURRENT_LOCATION = PACKAGE_NAME + ".StopSelectorCurrentLocation";
	/**
	 * Read from the launching intent. Every result intent carries it so the receiver knows which
	 * end of the trip the stop fills.
	 */
	private StopType stopType;

	public enum StopType {
		DEPARTURE, ARRIVAL
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_selector);
		setupToolbar(getString(R.string.stop));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (getIntent() != null) {
			// The next line calls equals on this value, so the launching intent has to carry the
			// stop type. DEPARTURE gives the "from" title and ARRIVAL gives "to".
			stopType = (StopType) getIntent().getSerializableExtra(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
			setupToolbar(getString(stopType.equals(StopType.DEPARTURE) ? R.string.from : R.string.to));
		}

		AutoCompleteTextView searchText = findViewById(R.id.selector_textsearch);
		searchText.setOnEditorActionListener(new EditorActionDoneListener());
		// A threshold of 1 makes suggestions appear after the first typed character.
		searchText.setThreshold(1);
		searchText.setAdapter(new StopSearchAdapter(this, R.layout.view_autocomplete_dropdown_item));
		searchText.requestFocus();
		// Together with requestFocus this opens the keyboard as soon as the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The search adapter's items are StationGroup objects. Only their id and name go
				// into the result.
				StationGroup stop = (StationGroup) parent.getItemAtPosition(position);
				Intent data = IntentUtil.getRoutePlannerIntent(getApplicationContext(), stop.getId(), stop.getName(), stopType);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		FragmentManager fragmentManager = getSupportFragmentManager();
		FavouritesFragment favouritesFragment = (FavouritesFragment) fragmentManager.findFragmentById(R.id.selector_favorites);
		// The favourites fragment is declared in the layout, so it is looked up by id rather than
		// created here.
		favouritesFragment.showFavourites();
	}

	public void chooseMyLocation(View view) {
		// This result carries only the stop type and a current-location marker from IntentUtil; no
		// stop id is chosen here.
		Intent data = IntentUtil.getRoutePlannerCurrentLocationIntent(getApplicationContext(), this.stopType);
		AnalyticsUtil.logEvent(AnalyticsUtil.EventCategory.routeplanner, AnalyticsUtil.EventAction.choose_stop, AnalyticsUtil.EventLabel.my_location);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	public void chooseFromMap(View view) {
		Intent mapStopSelectorIntent = IntentUtil.getMapIntent(getApplicationContext(), this.stopType);
		// The map picker is started for a result. Its answer comes back through onActivityResult,
		// which ignores the request code.
		startActivityForResult(mapStopSelectorIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The map picker's data is passed back as this activity's result with RESULT_OK, whatever
		// request or result code arrived, and the selector then closes.
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishing without setResult leaves the default RESULT_CANCELED for the caller.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getScreenName() {
		return "Choose from/to";
	}

}
