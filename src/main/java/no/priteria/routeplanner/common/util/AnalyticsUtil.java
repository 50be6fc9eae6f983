/*
 * Sends screen views and events to analytics, checking the ApplicationFeatures from CommonInfo on
 * every call. Google Analytics hits need both enableGoogleAnalytics and a non-null tracker from
 * getTracker. Firebase screens need enableFirebaseAnalytics. Events go only to Google Analytics,
 * while screen names for Firebase come from the activity or fragment.
 */
package no.priteria.routeplanner.common.util;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.ApplicationFeatures;
import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.fragment.TrackedFragment;

/**
 * Screen and event logging to Google Analytics (when enabled and a tracker exists) and screen logging
 * to Firebase Analytics (when enabled); does nothing otherwise.
 */
public final class AnalyticsUtil {

    private AnalyticsUtil() {
    }

    public static void logScreen(String screenName) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void logScreenInFirebase(Activity activity) {
        String screenClass = activity.getClass().getSimpleName();
        // Activities that are not an AbstractCompatActivity, and those whose getScreenName is
        // empty, are logged under their class name. getScreenName must not return null, since
        // isEmpty is called on it.
        String screenName = activity instanceof AbstractCompatActivity ? ((AbstractCompatActivity) activity).getScreenName() : "";
        logFirebaseScreen(activity, screenName.isEmpty() ? screenClass : screenName, screenClass);
    }

    public static void logScreenInFirebase(Activity activity, TrackedFragment fragment) {
        logFirebaseScreen(activity, fragment.getScreenName(), fragment.getClass().getSimpleName());
    }

    public static void logEvent(EventCategory category, EventAction action, EventLabel label) {
        Tracker tracker = getTracker();
        if (tracker != null) {
            // Category, action and label are sent as the enum constant names, so renaming a
            // constant changes the reported string.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category.name())
                    .setAction(action.name())
                    .setLabel(label.name())
                    .build());
        }
    }

    private static Tracker getTracker() {
        ApplicationFeatures features = CommonInfo.getInstance().getApplicationFeatures();
        // Null when Google Analytics is disabled, even if a tracker exists; both callers treat
        // null as "send nothing".
        return features.enableGoogleAnalytics() ? features.getTracker() : null;
    }

    private static void logFirebaseScreen(Activity activity, String screenName, String screenClass) {
        if (CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics()) {
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, screenClass);
        }
    }

    /**
     * The constant names are the exact strings sent to analytics, which is why they are lower case
     * with underscores.
     */
    public enum EventCategory {
        favourites,
        routeplanner
    }

    public enum EventAction {
        add_favourite,
        remove_favourite,
        edit_favourites,
        choose_stop
    }

    public enum EventLabel {
        add_favourite,
        remove_favourite,
        edit_started,
        edit_finished,
        my_location
    }
}
