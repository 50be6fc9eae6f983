/*
 * Lists the user's stored favourites (stations, station groups, saved trip searches and trips) and
 * lets them be opened or reordered. The list is loaded from DataManager into the favorites field
 * and handed to FavoritesAdapter. An ItemTouchHelper drives drag reordering, and setEditMode
 * switches the touch helper, the adapter, the menu icon and the host's swiping together. Edits are
 * written back through saveFavorites only when the adapter reports changes: on leaving edit mode,
 * on back press, on losing visibility and in onStop. When the host Intent marks route-planner use,
 * a tapped stop is returned as an activity result instead of being opened.
 */
package no.priteria.routeplanner.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.AbstractMainActivity;
import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.StopSelectorActivity;
import no.priteria.routeplanner.common.adapter.FavoritesAdapter;
import no.priteria.routeplanner.common.callback.FavoriteItemTouchCallback;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.listener.DGOnBackPressedListener;
import no.priteria.routeplanner.common.listener.FavoritesListEventListener;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;
import no.priteria.routeplanner.model.Trip;

public class FavouritesFragment extends Fragment implements FavoritesListEventListener, DGOnBackPressedListener, TrackedFragment {

    private static final String TAG = "FavouritesFragment";

    private RecyclerView favoritesRecyclerView;

    /**
     * Reassigned by getFavorites and onViewCreated to the list handed to the adapter;
     * saveFavorites writes this list to storage.
     */
    protected List<Object> favorites;

    private FavoritesAdapter favoritesAdapter;

    /**
     * Set from the host Intent in onCreate. When true, taps on stops return a name to the caller
     * and onStop skips saving.
     */
    private boolean userIsUsingTheRoutePlanner;

    /**
     * Sent back with a picked stop in route-planner use; stays null otherwise.
     */
    private StopSelectorActivity.StopType stopType;

    /**
     * Kept on the fragment across view recreation and applied again in onResume.
     */
    private boolean editingMode = false;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Set only when the menu is inflated, which happens only under the main activity, so it can be
     * null; setEditMode checks for that.
     */
    private MenuItem editMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        setRetainInstance(false);

        Intent intent = getActivity().getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // Both fields keep their defaults unless the route-planner flag is true.
                if (bundle.getBoolean(AbstractMainActivity.BUNDLE_USER_IS_USING_THE_ROUTEPLANNER)) {
                    userIsUsingTheRoutePlanner = true;
                    stopType = (StopSelectorActivity.StopType) bundle.get(AbstractMainActivity.BUNDLE_ROUTEPLANNER_STOP_TYPE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the current mode again. With editingMode false this also detaches the touch
        // helper that onViewCreated attached, so dragging works only in edit mode. The false
        // argument leaves the page title as it is.
        setEditMode(editingMode, false);

        if (CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()) {
            AnalyticsUtil.logScreen(getScreenName());
        }

        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics() && getActivity() != null) {
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Saves only when the fragment is visible and is now being hidden.
        if (isVisible() && !isVisibleToUser) {
            saveFavorites();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);

        String mainActivityClassName = CommonInfo.getInstance().getApplicationFeatures().getMainActivity().getName();
        String fragmentActivityClassName = getActivity().getClass().getName();

        // The edit item is added only when the host is the configured main activity, compared by
        // class name; other hosts get no menu entries from this fragment.
        if (fragmentActivityClassName.equals(mainActivityClassName)) {
            inflater.inflate(R.menu.menu_favourites, menu);

            editMenuItem = menu.findItem(R.id.menu_item_edit);
            editMenuItem.getIcon().setColorFilter(colorFilter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_edit) {
            // Toggles the mode first, so the branches below read editingMode in its new state.
            setEditMode(!editingMode, true);

            if (editingMode) {
                AnalyticsUtil.logEvent(
                        AnalyticsUtil.EventCategory.favourites,
                        AnalyticsUtil.EventAction.edit_favourites,
                        AnalyticsUtil.EventLabel.edit_started
                );

                setDoneIcon(item);
            } else {
                AnalyticsUtil.logEvent(
                        AnalyticsUtil.EventCategory.favourites,
                        AnalyticsUtil.EventAction.edit_favourites,
                        AnalyticsUtil.EventLabel.edit_finished
                );

                // Finishing an edit stores the new order right away.
                saveFavorites();

                setEditIcon(item);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setEditIcon(MenuItem item) {
        setIcon(item, R.drawable.ic_edit_black_24dp);
    }

    private void setDoneIcon(MenuItem item) {
        setIcon(item, R.drawable.ic_done_black_24dp);
    }

    private void setIcon(MenuItem item, int iconId) {
        // The filter is applied to the drawable just assigned, matching the tint that
        // onCreateOptionsMenu gives the first icon.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);
        item.setIcon(iconId);
        item.getIcon().setColorFilter(colorFilter);
    }

    @Override
    public boolean onBackPressed() {
        if (!editingMode) {
            return false;
        }

        setEditMode(false, true);
        saveFavorites();
        setEditIcon(editMenuItem);

        return true;
    }

    /**
     * Needs onViewCreated to have run, since itemTouchHelper and favoritesAdapter are used without
     * a null check. setTitle is false from onResume, so the host's current title is kept there.
     */
    private void setEditMode(boolean editMode, boolean setTitle) {
        editingMode = editMode;

        // Attaching null detaches the helper, which turns off drag gestures outside edit mode.
        itemTouchHelper.attachToRecyclerView(editMode ? favoritesRecyclerView : null);

        favoritesAdapter.setEditMode(editMode);

        if (editMenuItem != null) {
            if (editMode) {
                setDoneIcon(editMenuItem);
            } else {
                setEditIcon(editMenuItem);
            }
        }

        if (getActivity() instanceof AbstractMainActivity) {
            AbstractMainActivity activity = (AbstractMainActivity) getActivity();

            // Swiping in the host is off while editing and on again afterwards.
            activity.setSwipeEnabled(!editMode);

            if (setTitle) {
                if (editMode) {
                    activity.setPageTitle(getString(R.string.reorder_title));
                } else {
                    activity.setPageTitle(getString(R.string.favourites));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View emptyView = view.findViewById(R.id.empty_view);

        favoritesRecyclerView = view.findViewById(R.id.favorites_recycler_view);

        // getFavorites also assigns the field; the copy made here then replaces it, so the field
        // and the adapter share this one list.
        favorites = new ArrayList<>(getFavorites());

        favoritesAdapter = new FavoritesAdapter(getActivity(), favorites, this, favoritesRecyclerView, emptyView, userIsUsingTheRoutePlanner);

        favoritesRecyclerView.setAdapter(favoritesAdapter);
        favoritesRecyclerView.setHasFixedSize(true);
        favoritesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        FavoriteItemTouchCallback favoriteItemTouchCallback = new FavoriteItemTouchCallback(favoritesAdapter);
        itemTouchHelper = new ItemTouchHelper(favoriteItemTouchCallback);
        // Attached here for the adapter's touch callback; onResume detaches it again unless edit
        // mode is on.
        itemTouchHelper.attachToRecyclerView(favoritesRecyclerView);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Route-planner picking skips the save here; leaving edit mode, the back press and being
        // hidden still save.
        if (!userIsUsingTheRoutePlanner) {
            saveFavorites();
        }
    }

    @Override
    public void onClick(Object clickedObject) {
        // Taps are ignored in edit mode, so touching items while reordering does not open them.
        if (!editingMode) {
            if (clickedObject instanceof Station) {
                Station station = (Station) clickedObject;

                if (userIsUsingTheRoutePlanner) {
                    // The picked name goes back as RESULT_OK together with stopType, and the
                    // activity closes.
                    getActivity().setResult(Activity.RESULT_OK, getRoutePlannerIntent(station.getName()));
                    getActivity().finish();
                } else {
                    startActivity(getBusStopIntent(station));
                }
            } else if (clickedObject instanceof StationGroup) {
                StationGroup stationGroup = (StationGroup) clickedObject;

                if (userIsUsingTheRoutePlanner) {
                    getActivity().setResult(Activity.RESULT_OK, getRoutePlannerIntent(stationGroup.getName()));
                    getActivity().finish();
                } else {
                    startActivity(getBusStopIntent(stationGroup));
                }
            } else if (clickedObject instanceof RoutePlannerInfo) {
                RoutePlannerInfo routePlannerInfo = (RoutePlannerInfo) clickedObject;

                try {
                    // The search is cloned before its date is cleared, so the stored favourite
                    // keeps its date; if cloning is not supported, the tap only logs the error.
                    routePlannerInfo = (RoutePlannerInfo) routePlannerInfo.clone();
                    routePlannerInfo.clearDate();
                    startActivity(IntentUtil.getTripSelectorIntent(getContext(), routePlannerInfo));
                } catch (CloneNotSupportedException e) {
                    Log.e(TAG, "Error cloning trip search: " + clickedObject.toString(), e);
                }
            } else if (clickedObject instanceof Trip) {
                Trip trip = (Trip) clickedObject;

                startActivity(getTripIntent(trip));
            }
        }
    }

    @Override
    public void onScrollToPosition(int position) {
        favoritesRecyclerView.getLayoutManager().scrollToPosition(position);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    private void saveFavorites() {
        // Writes only when the adapter has flagged edits, then clears the flag, so several save
        // triggers after one edit write only once.
        if (favoritesAdapter.hasEditedFavourites()) {
            DataManager.getInstance().storeFavouritesList(getActivity().getApplicationContext(), favorites);
            favoritesAdapter.setHasEditedFavourites(false);
        }
    }

    private void updateFavorites() {
        favoritesAdapter.setFavorites(getFavorites());
    }

    private List<Object> getFavorites() {
        // Without an attached activity there is no Context to read storage from, so an empty list
        // is returned and the field is left unchanged.
        if (getActivity() == null) {
            return new ArrayList<>();
        }

        favorites = new ArrayList<>(DataManager.getInstance().getFavourites(getActivity().getApplicationContext()));
        return favorites;
    }

    /**
     * Leaves edit mode and reloads from storage. An order that has not been saved yet is replaced
     * by the stored one. Before the view exists, onViewCreated loads the list and onResume applies
     * the mode.
     */
    public void showFavourites() {
        editingMode = false;
        if (favoritesAdapter == null) {
            return;
        }
        setEditMode(false, true);

        // Reloading needs an activity, since getFavorites returns an empty list without one.
        if (isAdded()) {
            updateFavorites();
        }
    }

    private Intent getRoutePlannerIntent(String startStopName) {
        return IntentUtil.getRoutePlannerIntent(getActivity().getApplicationContext(), null, startStopName, stopType);
    }

    private Intent getRoutePlannerIntent(Trip trip) {
        return IntentUtil.getRoutePlannerIntent(getActivity().getApplicationContext(), trip);
    }

    private Intent getBusStopIntent(Station station) {
        return IntentUtil.getBusStopIntent(getActivity().getApplicationContext(), station);
    }

    private Intent getBusStopIntent(StationGroup stationGroup) {
        return IntentUtil.getBusStopIntent(getActivity().getApplicationContext(), stationGroup);
    }

    private Intent getTripIntent(Trip trip) {
        return IntentUtil.getTripIntent(getActivity().getApplicationContext(), trip);
    }

    @Override
    public String getScreenName() {
        return "Favourites";
    }

}
