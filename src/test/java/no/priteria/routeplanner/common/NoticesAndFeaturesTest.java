/*
 * Exercises features that the application class switches on: server messages, the privacy-policy
 * gate, the info tab, analytics and the ticket menu. Each nested RoutePlannerApplication subclass
 * overrides one feature method, and the Config annotation makes Robolectric use that subclass for
 * one test only; the default application covers the rest. setUp starts the shared server and
 * plants a GPS location before any activity is built. Items that appear after background loading
 * are awaited through TestSupport.waitUntil.
 */
package no.priteria.routeplanner.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.atb.MainActivity;
import no.priteria.routeplanner.atb.RoutePlannerApplication;
import no.priteria.routeplanner.common.activity.PrivacyPolicyActivity;
import no.priteria.routeplanner.common.data.GlobalNotifications;
import no.priteria.routeplanner.common.fragment.InfoFragment;
import no.priteria.routeplanner.common.service.StorageService;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.GlobalMessageUtil;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class NoticesAndFeaturesTest {

    public static class PolicyApp extends RoutePlannerApplication {
        @Override
        public boolean usePrivacyPolicy() {
            return true;
        }
    }

    public static class InfoApp extends RoutePlannerApplication {
        @Override
        public boolean infoTab() {
            return true;
        }
    }

    public static class AnalyticsApp extends RoutePlannerApplication {
        /**
         * Static so the test can switch analytics off between two activity starts; the analytics
         * test sets it back to true at its end.
         */
        static boolean on = true;

        @Override
        public boolean enableGoogleAnalytics() {
            return on;
        }

        @Override
        public boolean enableFirebaseAnalytics() {
            return on;
        }
    }

    public static class TicketApp extends RoutePlannerApplication {
        @Override
        public String ticketLink() {
            return "billett";
        }
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
    }

    private static AbstractApplication app() {
        return (AbstractApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs the lifecycle until the activity is visible and resumed.
     */
    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(), app().getMainActivity())).setup().get();
    }

    private static Menu toolbarMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void serverMessagesAppearBehindTheActionBarItem() {
        MainActivity main = startMain();
        // The message item is added only once messages have come from the server, so the test
        // waits for it rather than looking it up at once.
        TestSupport.waitUntil("the message item",
                () -> toolbarMenu(main).findItem(R.id.menu_item_global_message) != null);
        toolbarMenu(main).findItem(R.id.menu_item_global_message).getActionView().performClick();
        TestSupport.waitUntil("the message dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Expects the dialog text to begin with one message and to hold a later one after a blank
        // line. The default application adds no ticket item.
        assertTrue(text, text.startsWith("Ny rutetabell for Elvdal") && text.contains("\n\nBilletter kan"));
        assertNull(toolbarMenu(main).findItem(R.id.menu_item_ticket_app));

        // Dark text and a clearly visible OK button on a light background.
        TypedValue background = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // Luminance above 0.5 counts as a light background; the message text needs a contrast of
        // at least 4.5 and the OK button at least 3.
        assertTrue(luminance(background.data) > 0.5);
        int message = ((TextView) dialog.findViewById(android.R.id.message)).getCurrentTextColor();
        assertTrue(contrast(message, background.data) >= 4.5);
        assertTrue(contrast(((TextView) dialog.findViewById(android.R.id.button1)).getCurrentTextColor(), background.data) >= 3);
    }

    /** WCAG contrast ratio of a colour, drawn with its alpha over an opaque background. */
    private static double contrast(int color, int background) {
        // Text colours may be partly transparent, so the colour is first blended channel by
        // channel over the background and truncated to whole values. For example, black at alpha
        // 128 over white gives about 0.502 × 0 + 0.498 × 255 = 127 per channel.
        double alpha = Color.alpha(color) / 255.0;
        int over = Color.rgb((int) (alpha * Color.red(color) + (1 - alpha) * Color.red(background)),
                (int) (alpha * Color.green(color) + (1 - alpha) * Color.green(background)),
                (int) (alpha * Color.blue(color) + (1 - alpha) * Color.blue(background)));
        double a = luminance(over), b = luminance(background);
        // Divides the lighter by the darker with 0.05 added to both, so the ratio runs from 1 to
        // 21: white against black gives 1.05 / 0.05 = 21. The grey 127 from above, with luminance
        // about 0.212, against white gives 1.05 / 0.262 ≈ 4.0, which is below the 4.5 the message
        // text needs.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    /**
     * Gives relative luminance from 0 for black to 1 for white. Each channel is scaled to 0..1,
     * made linear (a straight division up to 0.03928, a 2.4 power curve above it) and weighted,
     * with green counting most and blue least. For example, 127 gives 0.498, and ((0.498 + 0.055)
     * / 1.055)^2.4 ≈ 0.212.
     */
    private static double luminance(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++) {
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    @Test
    public void noMessagesGiveNoItemUntilSomeArrive() {
        MainActivity main = startMain();
        // The stub serves this mutable list and records the listener the util registers, so the
        // test can add messages later and fire the update itself. The one-element array lets the
        // anonymous class store that listener.
        final List<String> messages = new ArrayList<>();
        final Runnable[] listener = new Runnable[1];
        GlobalNotifications source = new GlobalNotifications() {
            public void checkUpdateGlobalNotifications() {
            }

            public List<String> getGlobalNotifications() {
                return messages;
            }

            public void setGlobalNotificationsListener(Runnable l) {
                listener[0] = l;
            }
        };
        // A popup menu's menu serves as an empty menu for the util to fill, free of the toolbar's
        // own items.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.toolbar)).getMenu();
        GlobalMessageUtil.createGlobalMessageButton(source, menu, main.getMenuInflater(), main.getApplicationContext());
        assertNull(menu.findItem(R.id.menu_item_global_message));

        messages.add("Melding");
        // Fires the listener twice to check that a repeated update adds no second item. The call
        // also fails if no listener was registered.
        listener[0].run();
        listener[0].run();
        assertEquals(1, menu.size());
        assertNotNull(menu.findItem(R.id.menu_item_global_message).getActionView());
    }

    @Test
    @Config(application = PolicyApp.class)
    public void privacyPolicyGatesTheMainScreenUntilAccepted() {
        // With the policy feature on and nothing accepted yet, the app's entry screen is the
        // policy screen.
        assertEquals(PrivacyPolicyActivity.class, app().getMainActivity());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                new Intent(app(), app().getMainActivity())).setup().get();
        WebView web = policy.findViewById(R.id.privacy_policy_webview);
        // The policy text is loaded as data from a string resource, not from a URL.
        assertEquals(policy.getString(R.string.privacy_policy_html), shadowOf(web).getLastLoadData().data);

        policy.findViewById(R.id.accept_button).performClick();
        // Accepting stores policy version "1", starts MainActivity and finishes the policy screen,
        // after which getMainActivity points at MainActivity again.
        assertEquals("1", new StorageService(policy).getAcceptedPrivacyPolicyVersion());
        assertEquals(MainActivity.class.getName(),
                shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(policy.isFinishing());
        assertEquals(MainActivity.class, app().getMainActivity());
    }

    @Test
    @Config(application = InfoApp.class)
    public void infoTabIsTheThirdOfFourAndLoadsTheInfoPage() throws Exception {
        MainActivity main = startMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The info tab goes in at index 2, which moves route planner from index 2 to index 3.
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.info), tabs.getTabAt(2).getText());
        assertEquals(main.getString(R.string.routeplanner), tabs.getTabAt(3).getText());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The page is switched through the ViewPager, and the action bar title changes once the
        // info page is shown.
        TestSupport.waitUntil("the info page", () -> main.getSupportActionBar().getTitle().equals(main.getString(R.string.info)));
        WebView web = (WebView) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InfoFragment).findFirst().get().getView();
        assertEquals(main.getString(R.string.info_page_url), shadowOf(web).getLastLoadedUrl());
        // Fetches the loaded URL over real HTTP with OkHttp, so info_page_url must point at the
        // local test server; try-with-resources closes the response.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute()) {
            assertEquals(200, page.code());
            assertTrue(page.header("Content-Type").startsWith("text/html"));
            String html = page.body().string();
            assertTrue(html, html.contains("Elvdal") && html.contains("Buss 3: Kaia – Myrlia"));
        }
    }

    @Test
    @Config(application = AnalyticsApp.class)
    public void analyticsLogsOnlyWithTheFeatureOn() {
        // The tracker is taken before the start, so the screen view logged when MainActivity
        // starts is among its hits.
        Tracker tracker = app().getTracker();
        startMain();
        AnalyticsUtil.logEvent(AnalyticsUtil.EventCategory.favourites, AnalyticsUtil.EventAction.add_favourite,
                AnalyticsUtil.EventLabel.add_favourite);
        List<Map<String, String>> hits = tracker.getSentHits();
        Map<String, String> screen = new HashMap<>();
        screen.put("&t", "screenview");
        screen.put("&cd", "Nearby stops");
        assertTrue(hits.toString(), hits.contains(screen));
        // The event logged last must be the last hit, with type, category and action matching the
        // enum names.
        Map<String, String> event = hits.get(hits.size() - 1);
        assertEquals(Arrays.asList("event", "favourites", "add_favourite"),
                Arrays.asList(event.get("&t"), event.get("&ec"), event.get("&ea")));

        AnalyticsApp.on = false;
        // With the feature off, a fresh start plus a screen log and an event log must add no hit
        // at all.
        int sent = hits.size();
        startMain();
        AnalyticsUtil.logScreen("Skjerm");
        AnalyticsUtil.logEvent(AnalyticsUtil.EventCategory.routeplanner, AnalyticsUtil.EventAction.choose_stop,
                AnalyticsUtil.EventLabel.my_location);
        assertEquals(sent, hits.size());
        // Restored so that later tests using AnalyticsApp start with analytics on.
        AnalyticsApp.on = true;
    }

    @Test
    @Config(application = TicketApp.class)
    public void ticketMenuOpensTheTicketAppOrItsStorePage() {
        MainActivity main = startMain();
        String ticketApp = main.getString(R.string.ticket_app_package);
        TestSupport.waitUntil("the ticket item", () -> toolbarMenu(main).findItem(R.id.menu_item_ticket_app) != null);
        // No app with the ticket package is installed yet, so the item opens the store page for
        // that package.
        toolbarMenu(main).performIdentifierAction(R.id.menu_item_ticket_app, 0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + ticketApp, store.getDataString());

        ComponentName launcher = new ComponentName(ticketApp, ticketApp + ".Start");
        // Registers a launcher activity for the ticket package so the package manager can resolve
        // a launch intent. The second press must then start that component instead of the store
        // page.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        toolbarMenu(main).performIdentifierAction(R.id.menu_item_ticket_app, 0);
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
