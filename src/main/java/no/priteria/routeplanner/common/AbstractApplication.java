/*
 * Base Application that sets up shared singletons at process start, optionally builds a Google
 * Analytics tracker and toggles Firebase collection. It is also the ApplicationFeatures source:
 * subclasses override its flags to turn features on, and activities read them through CommonInfo,
 * which receives this instance in onCreate. Configuration changes are forwarded to the
 * favourite-stop widgets.
 */
package no.priteria.routeplanner.common;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.provider.FavouriteStopWidget;
import no.priteria.routeplanner.common.util.location.MyLocationProvider;

public abstract class AbstractApplication extends Application implements ApplicationFeatures {

    /**
     * Stays null unless enableGoogleAnalytics returns true when onCreate runs, and getTracker then
     * returns null.
     */
    private Tracker tracker = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // These run before any activity is created, which matters because the activity base
        // classes read CommonInfo in their constructor and DataManager in onCreate.
        DataManager.init(getApplicationContext());
        CommonInfo.init(this);
        MyLocationProvider.init(getApplicationContext(), false);
        tracker = getDefaultTracker(getApplicationContext());
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(enableFirebaseAnalytics());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context is attached and before
        // onCreate, so classes stored in them can be loaded.
        MultiDex.install(this);
    }

    private synchronized Tracker getDefaultTracker(Context context) {
        // Builds the tracker at most once, from getTrackerResource, whose default is 0.
        if (tracker == null && enableGoogleAnalytics()) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(getTrackerResource());
        }
        return tracker;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Ask all favourite stop widgets to redraw
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setClass(this, FavouriteStopWidget.class);
        // Collects every placed instance of the widget so the explicit broadcast reaches all of
        // them.
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, FavouriteStopWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    @Override
    public Tracker getTracker() {
        return tracker;
    }

    public Class getMainActivity() {
        return Activity.class;
    }

    public boolean enableFirebaseAnalytics() {
        return false;
    }

    public boolean enableGoogleAnalytics() {
        return false;
    }

    public boolean showTicketLink() {
        return false;
    }

    public boolean enableAdvancedSearch() {
        return false;
    }

    public boolean enableBusInMap() {
        return false;
    }

    /**
     * Unlike the other boolean flags here, which all default to false, global notifications
     * default to on.
     */
    public boolean showGlobalNotifications() {
        return true;
    }

    public boolean checkValidTicketPurchase() {
        return false;
    }

    public String ticketLink() {
        return null;
    }

    public int getTrackerResource() {
        return 0;
    }
    @Override
    public boolean usePrivacyPolicy() {
        return false;
    }

    public boolean infoTab() {
        return false;
    }

    /**
     * Null keeps the device locale; a non-null language code makes AbstractCompatActivity override
     * the locale.
     */
    public String customLanguage() {
        return null;
    }
}
