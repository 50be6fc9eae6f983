/*
 * Supplies the three or four top-level tabs of a view pager and keeps its own map from position to
 * fragment, so callers can reach live tab fragments. With the info tab the order is first tab,
 * favourites, info, route planner; without it the info tab is dropped. The first tab is a map or a
 * nearby list depending on showMap. Entries enter the map through getItem and instantiateItem and
 * leave it through destroyItem. changeFirstTab only sets the flag, and getItemPosition then
 * reports the stale first-tab fragment as POSITION_NONE whenever the pager asks for positions
 * again.
 */
package no.priteria.routeplanner.common.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.fragment.FavouritesFragment;
import no.priteria.routeplanner.common.fragment.InfoFragment;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.fragment.NearbyFragment;
import no.priteria.routeplanner.common.fragment.RouteplannerFragment;

/**
 * Creates the tabs in the app
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Index of the last tab, always getCount() minus one: 3 with the info tab, 2 without.
     */
    int routeplannerPosition;
    boolean showMap;
    boolean showInfoTab;
    List<String> fragmentTitles;
    /**
     * Holds only pages that are currently instantiated, so lookups return null for pages not yet
     * created or already destroyed.
     */
    Map<Integer, Fragment> fragments;
    FragmentManager fragmentManager;

    public PagerAdapter(FragmentManager fragmentManager, List<String> fragmentTitles, boolean showInfoTab) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.fragmentTitles = fragmentTitles;
        this.showInfoTab = showInfoTab;
        showMap = false;
        fragments = new HashMap<>();
        // The route planner is the last tab
        routeplannerPosition = showInfoTab ? 3 : 2;
    }

    public void changeFirstTab(boolean showMap) {
        this.showMap = showMap;
    }

    public Fragment getFragment(int i) {
        return fragments.get(i);
    }

    @Override
    public Fragment getItem(int i) {
        // Positions outside 0 to 3 leave this null, and only non-null fragments are cached below.
        Fragment fragment = null;
        switch (i) {
            case 0:
                if (showMap) {
                    fragment = new MapFragment();
                } else {
                    fragment = new NearbyFragment();
                }
                break;
            case 1:
                fragment = new FavouritesFragment();
                break;
            case 2:
                if (showInfoTab) {
                    fragment = new InfoFragment();
                } else {
                    fragment = new RouteplannerFragment();
                }
                break;
            case 3:
                fragment = new RouteplannerFragment();
        }

        if (fragment != null) {
            fragments.put(i, fragment);
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass can return a fragment restored from saved state without calling getItem,
        // so that fragment is recorded here if the position has no entry yet.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

        if (!fragments.containsKey(position)) {
            fragments.put(position, createdFragment);
        }

        return createdFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Allow swapping between MapFragment and NearbyFragment
        if (((object instanceof NearbyFragment) && showMap) || ((object instanceof MapFragment) && !showMap)) {
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
        return FragmentStatePagerAdapter.POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        return showInfoTab ? 4 : 3;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return fragmentTitles.get(i);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry keeps getFragment and getFirstFragment from returning a fragment the
        // pager has removed.
        fragments.remove(position);
    }

    /**
     * @return the {@link RouteplannerFragment}
     */
    public RouteplannerFragment getRouteplannerFragment() {
        if (fragments.containsKey(routeplannerPosition)) {
            return (RouteplannerFragment)fragments.get(routeplannerPosition);
        }
        // When the cache has no entry, for example after restoration, the fragment manager is
        // scanned. The first RouteplannerFragment found is cached under routeplannerPosition, and
        // null is returned if there is none.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof RouteplannerFragment) {
                fragments.put(routeplannerPosition, fragment);
                return (RouteplannerFragment)fragment;
            }
        }
        return null;
    }

    /**
     * The result is either a MapFragment or a NearbyFragment, depending on showMap when it was
     * created.
     */
    public Fragment getFirstFragment() {
        return fragments.get(0);
    }
}
