/*
 * Configuration screen for the favourite-stop home screen widget. It lists only the favourites
 * that are Station or StationGroup objects. Picking one stores that favourite's hashCode in a
 * preferences file for the widget, broadcasts an update to FavouriteStopWidget, sets up the
 * refresh button and returns RESULT_OK with the widget id. The result is set to cancelled at
 * startup, so backing out or calling cancel leaves the widget unconfigured.
 */
package no.priteria.routeplanner.common.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.StopWidgetConfigAdapter;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.provider.FavouriteStopWidget;
import no.priteria.routeplanner.common.provider.RemoteViewsHelper;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

public class StopWidgetConfigurationActivity extends AbstractCompatActivity implements StopWidgetConfigAdapter.ItemClickListener {

	/**
	 * If the intent has no extras this keeps its default 0, which equals INVALID_APPWIDGET_ID, so
	 * onClick then does nothing.
	 */
	private int appWidgetId;
	private ArrayList<Object> favorites;
	/**
	 * Maps each kept favourite to its index in the full favourites list. Favourites that are equal
	 * as map keys share one entry, holding the last index seen.
	 */
	private Map<Object, Integer> favouritePosition = new HashMap<Object, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_widget_configuration);

		setupToolbar(getString(R.string.app_name_short));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The cancelled result is set first, so leaving by any path other than a selection
			// reports cancellation with the widget id.
			setResult(RESULT_CANCELED, resultValue);
		}

		View emptyView = findViewById(R.id.empty_view);
		RecyclerView favoritesRecyclerView = findViewById(R.id.favorites_recycler_view);
		// getFavorites also fills favouritePosition as a side effect. The list is copied so the
		// adapter holds its own ArrayList.
		favorites = new ArrayList<Object>(getFavorites());
		StopWidgetConfigAdapter stopWidgetConfigAdapter = new StopWidgetConfigAdapter(getApplicationContext(), favorites, favoritesRecyclerView, emptyView, this);
		favoritesRecyclerView.setAdapter(stopWidgetConfigAdapter);
		favoritesRecyclerView.setHasFixedSize(true);
		favoritesRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
	}

	/**
	 * Example: for a full list [StationGroup A, another type X, Station B] the result is [A, B],
	 * and favouritePosition gets A→0 and B→2.
	 */
	private List<Object> getFavorites() {
		List<Object> filteredList = new ArrayList<Object>();
		List<Object> favoritesList = DataManager.getInstance().getFavourites(getApplicationContext());

		for (int i = 0; i < favoritesList.size(); i++) {
			Object favourite = favoritesList.get(i);
			if (favourite instanceof StationGroup || favourite instanceof Station) {
				filteredList.add(favourite);
				favouritePosition.put(favourite, i);
			}
		}

		return filteredList;
	}

	@Override
	public void onClick(int position) {
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Each widget has its own preferences file; id 7 uses "WidgetConfiguration7". The
			// selected favourite is stored only as its hashCode.
			SharedPreferences.Editor editor = getSharedPreferences("WidgetConfiguration" + appWidgetId, MODE_PRIVATE).edit();
			editor.putInt("SelectedFavouriteHashCode", favorites.get(position).hashCode());
			editor.apply();

			// This is an explicit update broadcast to the widget provider for this single widget
			// id.
			Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, FavouriteStopWidget.class);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
			sendBroadcast(updateIntent);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			// Fresh views holding only the refresh button setup are pushed to the widget right
			// away.
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_favourite_stop);
			RemoteViewsHelper.setupRefreshButton(this, views, appWidgetId);
			appWidgetManager.updateAppWidget(appWidgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	}

	/**
	 * Reports cancellation with the widget id, which stays 0 if the intent had no extras.
	 */
	public void cancel() {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_CANCELED, resultValue);
		finish();
	}

	@SuppressWarnings("UnusedParameters")
	public void cancelClicked(View button) {
		cancel();

	}

}
