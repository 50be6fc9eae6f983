/*
 * Main tabbed screen: a view pager tied to a tab layout holds departure times (a nearby list or a
 * map in the first tab), favourites, an optional info tab and the route planner. Page changes set
 * the title and refresh the selected fragment, while back presses, new search intents, search
 * requests and route planner results are routed to the right fragment through the pager adapter.
 * The selected tab and a restart flag survive recreation in the saved state bundle, and a static
 * field records the concrete subclass so getMainClass can hand it out.
 */
package no.priteria.routeplanner.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import no.priteria.routeplanner.common.activity.NearbyNavigation;
import no.priteria.routeplanner.common.adapter.PagerAdapter;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.FavouritesFragment;
import no.priteria.routeplanner.common.fragment.InfoFragment;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.fragment.NearbyFragment;
import no.priteria.routeplanner.common.fragment.RouteplannerFragment;
import no.priteria.routeplanner.common.listener.DGOnBackPressedListener;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.common.view.CustomViewPager;
import no.priteria.routeplanner.common.view.TouchableWrapper;

public abstract class AbstractMainActivity extends AbstractCompatActivity implements
        NearbyNavigation, TouchableWrapper.UpdateMapAfterUserInteraction, ViewPager.OnPageChangeListener {

    @SuppressWarnings("unused")
    private static final String TAG = "Activity";

    public static final int LOG_LEVEL = 3;

    public static final String INTENT_ACTION_SEARCH_SUGGESTION_SELECTED =
            "no.priteria.routeplanner.intent.action.SEARCH_SUGGESTION_SELECTED";

    /**
     * Bundle keys are prefixed with this package's name so they do not clash with keys from other
     * packages.
     */
    private static final String PACKAGE_NAME = AbstractMainActivity.class.getPackage().getName();

    public static final String BUNDLE_USER_IS_USING_THE_ROUTEPLANNER =
            PACKAGE_NAME + ".routeplanner";

    public static final String BUNDLE_USER_IS_PICKING_DEPATURE_STOP =
            PACKAGE_NAME + ".routeplanner_depature";

    public static final String BUNDLE_ROUTEPLANNER_STOP_TYPE =
            PACKAGE_NAME + ".routeplanner_stop_type";


    private PagerAdapter adapter;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * The fragment that last started a search, set by setSearchOrigin; onNewIntent forwards new
     * intents to it and skips forwarding while it is null or of another type.
     */
    private Fragment searchOrigin = null;

    /**
     * Restored from saved state as true after any recreation, because onSaveInstanceState always
     * writes true.
     */
    private boolean locationServiceWarningShown = false;

    /**
     * Static, so it holds the most recently constructed subclass; getMainClass returns null until
     * one has been created.
     */
    private static Class<? extends AbstractMainActivity> mainClass = null;

    public AbstractMainActivity() {
        mainClass = this.getClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // DataManager is initialised before super.onCreate because the base onCreate reads
        // DataManager.getInstance.
        DataManager.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sherlockmain);
        setupToolbar(getString(R.string.stops));
        List<String> itemNames = null;

        boolean hasInfoTab = CommonInfo.getInstance().getApplicationFeatures().infoTab();
        if (hasInfoTab) {
            // Tab titles run departure times, favourites, info, route planner, with info left out
            // when the flag is off; the same flag is passed to the adapter below.
            itemNames = Arrays.asList(getString(R.string.departure_times), getString(R.string.favourites), getString(R.string.info), getString(R.string.routeplanner));
        } else {
            itemNames = Arrays.asList(getString(R.string.departure_times), getString(R.string.favourites), getString(R.string.routeplanner));
        }


        //add the tablayout for tabs
        tabLayout = findViewById(R.id.tab_layout);
        if(hasInfoTab) {
            // With the info tab there are four titles, so tabs scroll; the three-tab layout uses
            // fixed tabs.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);


        //binds the viewpager and the tabs together
        viewPager = findViewById(R.id.pager);


        adapter = new PagerAdapter(getSupportFragmentManager(), itemNames, hasInfoTab);

        viewPager.setAdapter(adapter);
        // Leaves this activity as the only page-change listener on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one attached; with three tabs that is
        // all of them.
        viewPager.setOffscreenPageLimit(2); //caches 2 items
        tabLayout.setupWithViewPager(viewPager);



        //reload savedInstanceState
        if (savedInstanceState != null) {
            // Restores the tab that onSaveInstanceState stored from the tab layout's selected
            // position.
            locationServiceWarningShown = savedInstanceState.getBoolean("IsRestarted");
            viewPager.setCurrentItem(savedInstanceState.getInt("currentTabPos"));
        }

    }

    public void setSwipeEnabled(boolean newValue)
    {
        viewPager.setSwipeEnabled(newValue);
    }

    private void changeFirstTab(boolean updateFirstTabToMap) {
        // Swaps the first tab between map (true) and nearby list (false); notifyDataSetChanged
        // makes the pager re-query the adapter.
        adapter.changeFirstTab(updateFirstTabToMap);
        adapter.notifyDataSetChanged();
    }

    public void showMap() {
        changeFirstTab(true);
        // Recreates the options menu after the first tab changes.
        invalidateOptionsMenu();
    }

    public void showNearby() {
        changeFirstTab(false);
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // A fragment implementing DGOnBackPressedListener gets first chance; the activity's
        // default back handling runs only when the fragment returns false or has no such listener.
        Fragment fragment = adapter.getFragment(viewPager.getCurrentItem());
        if (fragment instanceof DGOnBackPressedListener) {
            boolean consumed = ((DGOnBackPressedListener) fragment).onBackPressed();
            if (!consumed) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the favourites page is refreshed here on resume; other pages are refreshed when
        // selected in onPageSelected.
        final Fragment fragment = adapter.getFragment(viewPager.getCurrentItem());

        //Refresh lists
        if (fragment instanceof FavouritesFragment) {
            ((FavouritesFragment) fragment).showFavourites();
        }
    }

    private void showAnalyticsNotification() {
        String notificationMessage = getString(R.string.app_name) + " bruker Google Analytics.\nLes mer";

        SpannableStringBuilder builder = new SpannableStringBuilder(notificationMessage);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = IntentUtil.getAnalyticsInfoIntent(getApplicationContext());
                startActivity(intent);
            }
        };
        builder.setSpan(clickableSpan, notificationMessage.length() - 7, notificationMessage.length(), 0);

        final Snackbar snackbar = Snackbar.make(viewPager, builder, Snackbar.LENGTH_INDEFINITE);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        snackbar.setAction(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a map, nearby or route planner fragment registered through setSearchOrigin receives
        // the intent, and it gets it before the base handling runs.
        if (searchOrigin instanceof MapFragment) {
            ((MapFragment) searchOrigin).onNewIntent(intent);
        } else if (searchOrigin instanceof NearbyFragment) {
            ((NearbyFragment) searchOrigin).onNewIntent(intent);
        } else if (searchOrigin instanceof RouteplannerFragment) {
            ((RouteplannerFragment) searchOrigin).onNewIntent(intent);
        }

        super.onNewIntent(intent);
    }

    @Override
    public boolean onSearchRequested() {
        // Lets the route planner fragment react before the standard search request goes ahead.
        adapter.getRouteplannerFragment().onSearchRequested();
        return super.onSearchRequested();
    }

    public void setSearchOrigin(Fragment searchOrigin) {
        this.searchOrigin = searchOrigin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Route planner results go straight to the route planner fragment and are dropped when no
        // data intent came back; all other request codes use the default handling.
        if (requestCode == RouteplannerFragment.ROUTEPLANNER_REQUEST_CODE) {
            if (intent != null) {
                adapter.getRouteplannerFragment().onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("IsRestarted", true);
        outState.putInt("currentTabPos", tabLayout.getSelectedTabPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUpdateMapAfterUserInteraction() {
        // After the user moves the map, only a map in the first tab records the custom location;
        // when the first tab is the nearby list nothing happens.
        Fragment item = adapter.getFirstFragment();
        if (item instanceof MapFragment) {
            ((MapFragment) item).setCustomMapLocation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static Class<? extends AbstractMainActivity> getMainClass() {
        return mainClass;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Sets the toolbar title for the new page and refreshes it: info and favourites through
        // their own show methods, nearby and route planner by calling onResume directly. Swiping
        // is turned back on at every page change, undoing any setSwipeEnabled(false) a page made.
        final Fragment fragment = adapter.getFragment(position);
        if (fragment instanceof InfoFragment) {
            setPageTitle(getString(R.string.info));
            ((InfoFragment) fragment).showInfoPage();
        } else if (fragment instanceof FavouritesFragment) {
            setPageTitle(getString(R.string.favourites));
            ((FavouritesFragment) fragment).showFavourites();
        } else if (fragment instanceof NearbyFragment) {
            setPageTitle(getString(R.string.stops));
            fragment.onResume();
        }else if (fragment instanceof RouteplannerFragment) {
            setPageTitle(getString(R.string.routeplanner));
            fragment.onResume();
        }
        setSwipeEnabled(true);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
