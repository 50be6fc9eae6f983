/*
 * Feature switches and settings that the application class supplies, read by the shared activities
 * through CommonInfo, for example for analytics, the ticket menu, the info tab and the locale.
 */
package no.priteria.routeplanner.common;

import com.google.android.gms.analytics.Tracker;

public interface ApplicationFeatures {

    Class getMainActivity();

    boolean enableFirebaseAnalytics();

    boolean enableGoogleAnalytics();

    boolean showTicketLink();

    boolean enableAdvancedSearch();

    boolean enableBusInMap();

    boolean showGlobalNotifications();

    boolean checkValidTicketPurchase();

    String ticketLink();

    Tracker getTracker();

    boolean usePrivacyPolicy();

    boolean infoTab();

    String customLanguage();
}
