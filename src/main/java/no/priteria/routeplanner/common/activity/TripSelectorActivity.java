/*
 * Shows the trip alternatives for a route search as a list with a summary header and a "more
 * trips" footer, and lets the user open a trip, replan, reload or toggle the search as a
 * favourite. A FetchingTripsTask loads the first page and reports back through the
 * FetchingTripsCallback methods. When the list is scrolled to its end, a FetchingMoreTripsTask is
 * started from the last trip's time, and its result is appended. Both paths end in onTaskFinished,
 * which rebinds the adapter, keeps the scroll position and decides whether paging may continue.
 * The fields trips, moreTrips and loadingTrips are shared by all of these steps and gate when the
 * next page may load.
 */
package no.priteria.routeplanner.common.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.TripArrayAdapter;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.dialog.NoResultsFoundDialog;
import no.priteria.routeplanner.common.fragment.RouteplannerFragment;
import no.priteria.routeplanner.common.renderer.TripListRenderer;
import no.priteria.routeplanner.common.task.FetchingMoreTripsTask;
import no.priteria.routeplanner.common.task.FetchingTripsTask;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.NoTripFound;
import no.priteria.routeplanner.model.RoutePlannerData;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripPoint;
import no.priteria.routeplanner.model.TripSearchResult;
import no.priteria.routeplanner.model.TripSeparator;

public class TripSelectorActivity extends AbstractCompatActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, FetchingTripsTask.FetchingTripsCallback {
	private static final String TAG = "TripSelectorActivity";

	private View headerView;
    private ListView listView;
	private View footerView;

	/**
	 * moreTrips allows further paging and loadingTrips blocks a second page request while one is
	 * running; onScroll needs both to start a fetch.
	 */
	private boolean moreTrips;
	private boolean loadingTrips;
	private boolean dateIsDeparture;

	private MenuItem favouritesButton;
	private FetchingTripsTask task;
	private FetchingMoreTripsTask moreTripsTask;
	private SwipeRefreshLayout swipeContainer;
	private ProgressDialog progressDialog;

	private RoutePlannerInfo routePlannerInfo;

	private Date searchDate;

	private List<Trip> trips;

	/**
	 * First visible list position and its pixel offset, used to restore the scroll position after
	 * the adapter is replaced.
	 */
	private int visibleIndex, visibleTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trip_selector);
		setupToolbar(getString(R.string.trip_alternatives));

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		ListView listView = getListView();
		listView.setOnItemClickListener(this);

		swipeContainer = findViewById(R.id.trip_selector_swipe);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
			}
		});
		swipeContainer.setColorSchemeResources(R.color.refresh_blue, R.color.refresh_green, R.color.refresh_orange, R.color.refresh_red);

		// After a configuration change the retained trips and search are reused. The intent extras
		// are not read again. The new footer pages on as a fresh one does.
		if (getLastCustomNonConfigurationInstance() != null) {

			RoutePlannerData data = (RoutePlannerData) getLastCustomNonConfigurationInstance();
			routePlannerInfo = data.getRoutePlannerInfo();
			trips = data.getTrips();
			searchDate = data.getSearchDate();
			moreTrips = true;

		} else {

			Bundle extras = getIntent().getExtras();

			loadingTrips = false;
			moreTrips = true;

            if (extras != null) {
				routePlannerInfo = (RoutePlannerInfo) extras.getSerializable(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO);
				searchDate = (Date) extras.getSerializable(RouteplannerFragment.BUNDLE_SEARCH_DATE_SERIALIZABLE);
            }
		}

		// Searches older than one hour are dropped: with the clock at 12:00 the limit is 11:00, so
		// a 10:30 search closes the screen before anything is fetched.
		if(searchDate != null){

			final Calendar searchCalendar = Calendar.getInstance();
			searchCalendar.setTime(searchDate);

			final Calendar expiryLimit = Calendar.getInstance();
			expiryLimit.add(Calendar.HOUR, -1);

			if(searchCalendar.before(expiryLimit)){
				Log.w(TAG,"Search date: "+ searchDate);
				Log.w(TAG,"Search is expired. Navigate up");
				finish();
				return;
			}

		}



		if (routePlannerInfo != null) {
            loadTrips();
        }

		//Handle reload
		final View labelView = findViewById(R.id.view_last_updated);
		labelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
	}

    /**
     * Can run more than once, because onNewIntent calls it too; the header and footer are only
     * inflated and added the first time. The header is added as not selectable. Whatever is in
     * trips at this point is handed to the task together with the search.
     */
    private void loadTrips() {
        dateIsDeparture = routePlannerInfo.isSearchForDeparture();

        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.view_trip_summary, getListView(), false);
            getListView().addHeaderView(headerView, null, false);
        }

        if (footerView == null) {
            footerView = getLayoutInflater().inflate(R.layout.view_more_trips, getListView(), false);
            getListView().addFooterView(footerView);
        }

        task = new FetchingTripsTask(this, this, true);
        task.execute(trips, routePlannerInfo);
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle extras = intent.getExtras();

		loadingTrips = false;
		moreTrips = true;

        if (extras != null) {
			RoutePlannerInfo newRpi = (RoutePlannerInfo) extras.getSerializable(RouteplannerFragment.BUNDLE_ROUTEPLANNER_INFO);
			if (newRpi != null && !newRpi.equals(routePlannerInfo)) {
				// If the new RPI is different from the old, we prefer to fetch new trips.
				// Reset the trip attribute, and loadTrips() will fetch new trips.
				trips = null;
			}
			routePlannerInfo = newRpi;
			searchDate = (Date) extras.getSerializable(RouteplannerFragment.BUNDLE_SEARCH_DATE_SERIALIZABLE);
        }

		if (routePlannerInfo != null) {
			loadTrips();
		}
	}

	public void replan(){
		Intent intent = IntentUtil.getRoutePlannerIntent(getApplicationContext(),routePlannerInfo);
		startActivity(intent);
	}

	/**
	 * Clears the list and disables it during the fetch. Any running page task is cancelled so that
	 * its result does not arrive on top of the new first page.
	 */
	private void reload() {
		trips = null;
		getListView().setEnabled(false);
		swipeContainer.setRefreshing(true);
		loadingTrips = true;
		// The reloaded list pages on again, even if the old one had reached its end.
		moreTrips = true;
		((TextView) footerView.findViewById(R.id.load_more_results_text)).setText(R.string.fetching_trips);
		footerView.findViewById(R.id.load_more_results_spinner).setVisibility(View.VISIBLE);

		if(moreTripsTask != null){
			moreTripsTask.cancel(true);
		}

		task = new FetchingTripsTask(this, this, false);
		task.execute(trips, routePlannerInfo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (task != null && !task.isCancelled()) {
			task.cancelDialog();
			task.cancel(true);
		}

		if(moreTripsTask != null){
			moreTripsTask.cancel(true);
		}
	}

	public void setTrips(List<Trip> newTrips) {
		trips = newTrips;
	}

	public void addTrips(List<Trip> newTrips) {
		if (trips != null) {
			trips.addAll(newTrips);
		}
	}

	/**
	 * The search, trips and date returned here are what onCreate reads back after a configuration
	 * change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return new RoutePlannerData(routePlannerInfo, trips,searchDate);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_favourite, menu);

		favouritesButton = menu.findItem(R.id.menu_favourite);
		// The menu may be created before or after the first result arrives, so the icon is set
		// here and again in tripsFetched.
		setFavouriteState();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_favourite) {
			toggleFavouriteState();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The scroll listener is removed before the adapter is reset and the position restored, so
	 * these list changes cannot trigger onScroll and start another page. It is added back only
	 * when results were found.
	 */
	private void onTaskFinished(boolean resultsFound) {
		getListView().setEnabled(true);
		swipeContainer.setRefreshing(false);

		//Use to preserve scroll position
		visibleIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		visibleTop = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();
		getListView().setOnScrollListener(null);

		if (resultsFound) {

			TripArrayAdapter adapter = (TripArrayAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
			getListView().setAdapter(adapter);

			// If no trip point has a transportation type other than empty or "Gange", paging stops
			// and the footer is hidden.
			boolean allWalking = true;
			for (Trip trip : trips) {
				for (TripPoint point : trip.getTripPointList()) {
					if (!"".equals(point.getTransportationType()) && !point.getTransportationType().equals("Gange")) {
						allWalking = false;
						break;
					}
				}
			}
			if (allWalking) {
				moreTrips = false;
				footerView.setVisibility(View.INVISIBLE);
			}

			getListView().setSelectionFromTop(visibleIndex, visibleTop);
			getListView().setOnScrollListener(this);

			loadingTrips = false;

		} else {
			// Reached last trip, remove appropriate view.
			TextView textView = footerView.findViewById(R.id.load_more_results_text);
			if (trips == null || trips.isEmpty()) {
				// When no trips are found, tell the user to navigate back to the search.
				textView.setText(getString(R.string.no_trips_found_navigate_back));
			} else {
				// When we are at the end of the existing trip list, let the user know.
				textView.setText(getString(R.string.no_more_trips));
			}
			footerView.findViewById(R.id.load_more_results_spinner).setVisibility(View.GONE);
			moreTrips = false;
		}
	}

	//Code to handle list view
	//Should only handle moving search results forward not back

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The position is remembered only when scrolling stops.
		if (scrollState == SCROLL_STATE_IDLE) {
			visibleIndex = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			visibleTop = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last row, normally the footer, is visible. The next search starts one
		// minute past the last trip: a departure search whose last trip leaves at 14:05 asks from
		// 14:06, and an arrival search whose last trip arrives at 14:05 asks up to 14:04.
		if (moreTrips && !loadingTrips && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {

			Calendar searchTime =  Calendar.getInstance();
			if (dateIsDeparture) {
				searchTime.setTime(trips.get(trips.size() - 1).getDepartureDate());
				searchTime.add(Calendar.MINUTE, 1);
			} else {
				searchTime.setTime(trips.get(trips.size() - 1).getArrivalDate());
				searchTime.add(Calendar.MINUTE, -1);
			}

			loadingTrips = true;

			// The position is saved before the page task starts, because onTaskFinished measures
			// it again and restores it after the list is rebuilt.
			visibleIndex = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			visibleTop = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();

			if(moreTripsTask != null){
				moreTripsTask.cancel(true);
			}

			moreTripsTask = new FetchingMoreTripsTask(this,this);
			moreTripsTask.execute(null,routePlannerInfo,searchTime);

		}
	}

	public View getHeaderView(){
        return headerView;
    }

	public ListView getListView() {
		if (listView == null) {
			listView = findViewById(android.R.id.list);
		}
		return listView;
	}

    /**
     * Adding header or footer views makes the ListView wrap its adapter in a
     * HeaderViewListAdapter, so this returns the adapter inside it.
     */
    public Object getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

	private void setFavouriteState() {
		if (favouritesButton != null) {
			if (DataManager.getInstance().isFavourite(getApplicationContext(), routePlannerInfo))
				favouritesButton.setIcon(R.drawable.favorite_star);
			else
				favouritesButton.setIcon(R.drawable.favorite_star_inverse);

			// The icon is tinted with the enabled menu colour using SRC_ATOP, so only its opaque
			// pixels take the colour.
			int enableColor = ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null);
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(enableColor, PorterDuff.Mode.SRC_ATOP);

			favouritesButton.getIcon().setColorFilter(colorFilter);
		}
	}

	private void toggleFavouriteState() {
		Context context = getApplicationContext();
		if (DataManager.getInstance().isFavourite(context, routePlannerInfo)) {
			DataManager.getInstance().removeFavourite(context, routePlannerInfo);
			Toast.makeText(getApplicationContext(), R.string.removed_from_favs, Toast.LENGTH_SHORT).show();
		} else {
			DataManager.getInstance().addFavourite(context, routePlannerInfo);
			Toast.makeText(getApplicationContext(), R.string.added_to_favs, Toast.LENGTH_SHORT).show();
		}
		setFavouriteState();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header takes list position 0, so trip n sits at position n + 1 and the footer at
		// trips.size() + 1, which this check excludes. NoTripFound placeholder rows do not open a
		// trip.
		if (trips != null && position <= trips.size()) { // ignore clicks on the footer view
			Trip trip = trips.get(position - 1);
			if (!(trip instanceof NoTripFound)) {
				Intent intent = IntentUtil.getTripIntent(getApplicationContext(), trip);
				startActivity(intent);
			}
		}
	}

	@Override
	public void tripFetchStarted() {
		// A dialog that is already showing is reused, so repeated start callbacks do not stack
		// dialogs. The dialog is indeterminate and can be cancelled by the user.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.fetching_trips), true, true);
		}
	}

	@Override
	public void tripFetchCancelled() {
		if (progressDialog != null && !isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void tripFetchFinished() {
		if (!isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void tripsFetched(TripSearchResult result) {

		// The local trips hides the field; setTrips stores it. A null result shows the no-results
		// dialog, and an empty one clears the adapter. In both cases onTaskFinished then shows the
		// end-of-list text.
		boolean resultsFound = false;
		if (result != null) {
			//Show header to see that something is happening (when loading new trips)
			List<Trip> trips = insertDateSeparators(result.getTrips(), result.getDatetime(), true);
			TripListRenderer renderer = new TripListRenderer(getApplicationContext());

			View headerView = getHeaderView();

            renderer.renderTripListHeader(headerView, result);
            headerView.findViewById(R.id.route_replan_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replan();
                }
            });
            setFavouriteState();

            TextView labelView = headerView.findViewById(R.id.departure_header_last_updated);
            renderer.renderLastUpdated(labelView);

			if (trips != null && trips.size() > 0) {
				resultsFound = true;

				boolean isSameDayFirstTrip = true;
				for (Trip trip : trips) {
					if (!(trip instanceof TripSeparator)) {
						isSameDayFirstTrip = isSameDay(result.getDatetime(), trip.getDepartureDate());
						break;
					}
				}

				// When the first real trip is not on the search day, a separator with the search
				// time and a NoTripFound row are put at the top. Inserting both at index 0 puts
				// the separator first.
				if (!isSameDayFirstTrip) {
					trips.add(0, new NoTripFound());
					TripSeparator separator = getTripSeparator(getFormattedDate(routePlannerInfo));
					trips.add(0, separator);
				}

				setTrips(trips);

				TripArrayAdapter adapter = new TripArrayAdapter(getApplicationContext(), renderer, trips);
				getListView().setAdapter(adapter);
			//    no new trips from the search:
			} else if (!isFinishing()) {
				getListView().setAdapter(null);
			}
		} else if (!isFinishing()) {
			NoResultsFoundDialog dialog = new NoResultsFoundDialog(this, getString(R.string.no_trips_found));
			dialog.create().show();
		}
		onTaskFinished(resultsFound);
	}

	/**
	 * A page that adds no trips ends paging through onTaskFinished. Found trips are appended to
	 * the existing list, and onTaskFinished rebinds the adapter.
	 */
	@Override
	public void moreTripsFetched(TripSearchResult result) {

		List<Trip> trips = result.getTrips();
		Calendar time = result.getDatetime();

		boolean resultsFound = false;
		List<Trip> newTrips = insertDateSeparators(trips, time, false);
		if (newTrips != null && newTrips.size() > 0) {
			resultsFound = true;
			addTrips(newTrips);
		}
		onTaskFinished(resultsFound);
	}

	/**
	 * Compares year and day of year. Each value is read through its own Calendar, so a trip at
	 * 23:50 on a Monday matches a Monday search but one at 00:10 on Tuesday does not.
	 */
	private boolean isSameDay(Calendar time, Date date) {
		Calendar newTripCalendar = Calendar.getInstance();
		newTripCalendar.setTime(date);
		return time.get(Calendar.YEAR) == newTripCalendar.get(Calendar.YEAR) &&
				time.get(Calendar.DAY_OF_YEAR) == newTripCalendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A separator goes before the first trip of each date string. With alwaysAdd false, trips on
	 * the same day as time get none. A same-day separator shows the search date and time instead
	 * of the trip's date. For a Monday search with trips on Monday 23:50 and Tuesday 00:10,
	 * alwaysAdd true gives search-time separator, trip, Tuesday separator, trip; alwaysAdd false
	 * leaves out the first separator. The set of seen dates is new on each call, so dates are
	 * deduplicated only within one batch.
	 */
	protected List<Trip> insertDateSeparators(List<Trip> trips, Calendar time, boolean alwaysAdd) {
		List<Trip> result = new ArrayList<>();
		HashSet<String> formattedDatesWithTrips = new HashSet<>();
		for (Trip trip : trips) {
			boolean isSameDay = isSameDay(time, trip.getDepartureDate());
			String formattedDate = getFormattedDate(trip);
			if (!formattedDatesWithTrips.contains(formattedDate) && (alwaysAdd || !isSameDay)) {
				formattedDatesWithTrips.add(formattedDate);
				if (isSameDay) {
					formattedDate = getFormattedDate(routePlannerInfo);
				}
				TripSeparator separator = getTripSeparator(formattedDate);
				result.add(separator);
			}
			result.add(trip);
		}
		return result;
	}

	protected TripSeparator getTripSeparator(String header) {
		TripSeparator separator = new TripSeparator();
		separator.setHeader(header);
		return separator;
	}

	/**
	 * A "search now" request is labelled with the current time, and other searches with their
	 * chosen calendar, using the date-and-time format.
	 */
	protected String getFormattedDate(RoutePlannerInfo routePlannerInfo) {
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.datetime_format), Locale.getDefault());

		Date time = routePlannerInfo.getSearchOptions().isSearchNow() ? new Date() : routePlannerInfo.getCalendar().getTime();
		return sdf.format(time);
	}

	/**
	 * Uses the date-only format. A trip without a departure date is grouped under today's date.
	 */
	protected String getFormattedDate(Trip trip) {
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
		if (trip.getDepartureDate() != null) {
			return sdf.format(trip.getDepartureDate());
		} else {
			return sdf.format(new Date());
		}
	}

	@Override
	public String getScreenName() {
		return "Trip alternatives";
	}

}
