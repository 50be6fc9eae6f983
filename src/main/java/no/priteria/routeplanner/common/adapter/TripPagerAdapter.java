package no.priteria.routeplanner.common.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.fragment.PriceInfoFragment;
import no.priteria.routeplanner.common.fragment.TripFragment;
import no.priteria.routeplanner.model.Trip;

/**
 * The two tabs of a trip with fares: the trip itself and its price information.
 */
public class TripPagerAdapter extends FragmentStatePagerAdapter {

    private final Trip trip;
    private final List<String> tabTitles;
    /**
     * Fragments by tab position, filled by getItem and instantiateItem, cleared by destroyItem.
     */
    private final Map<Integer, Fragment> fragments = new HashMap<>();

    public TripPagerAdapter(FragmentManager fm, Trip trip, List<String> tabTitles) {
        super(fm);
        this.trip = trip;
        this.tabTitles = tabTitles;
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = position == 0 ? new TripFragment() : new PriceInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("Trip", trip);
        fragment.setArguments(args);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }
}
