/*
 * Robolectric tests for the favourite-stop home-screen widget, with the test playing the widget
 * host. Each test stores a favourite through the DataManager singleton and then calls configure.
 * configure creates the widget and picks the one listed favourite on its configuration screen,
 * which makes the widget update. factory reads the service intent from the widget's list adapter,
 * gets the matching RemoteViewsFactory from FavouriteStopService and starts it. rows and texts
 * then turn each factory row into one space-joined string for assertions. FixedServerApp points
 * server_url at a MockWebServer whose answer a test can change between refreshes.
 */
package no.priteria.routeplanner.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.atb.RoutePlannerApplication;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.BusStopActivity;
import no.priteria.routeplanner.common.activity.DeparturesActivity;
import no.priteria.routeplanner.common.activity.StopWidgetConfigurationActivity;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The favourite-stop widget, configured on its screen; the test plays the host, which calls the
 * factory that FavouriteStopService gives for the widget's list intent.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The application and its widget manager are shared by the helpers; the manager's shadow
     * records each widget's current views.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void setUp() {
        TestSupport.startServer();
        // With views rebuilt on every update, getViewFor always shows the latest update in full.
        // Tests therefore fetch it again after each refresh instead of reusing an older view.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void configuredWidgetListsServerDeparturesOpensThemAndRefreshes() throws Exception {
        DataManager data = DataManager.getInstance();
        // Takes the first station the data holds for id "1041"; the assertions below expect it to
        // be shown as Furuhaugen.
        Station stop = data.getStationsById("1041").get(0);
        // Two favourites are stored, yet configure asserts a single row, so the RoutePlannerInfo
        // entry is not among the listed stops.
        data.addFavourite(app, new RoutePlannerInfo());
        data.addFavourite(app, stop);
        int id = configure();
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Furuhaugen", text(widget, R.id.widget_departure_station));
        assertEquals("1 stopp, Alle linjer", text(widget, R.id.widget_departure_stops_lines));
        widget.findViewById(R.id.widget_departure).performClick();
        // The start from the widget's click is recorded on the application's shadow, not on any
        // activity.
        Intent stopScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BusStopActivity.class.getName(), stopScreen.getComponent().getClassName());
        assertEquals(stop, stopScreen.getSerializableExtra("station"));

        RemoteViewsFactory factory = factory(id);
        factory.onDataSetChanged();
        String first = rows(factory).get(0);
        // The first row must be route 3 to Kaia or Myrlia, followed by "Nå", a minute count or a
        // clock time. Passing the row as the message shows it when the match fails.
        assertTrue(first, first.matches("3 (Kaia|Myrlia) (Nå|\\d+ min|\\d\\d:\\d\\d)"));
        assertTrue(factory.getCount() >= 20);
        // Running the main looper lets the widget update posted after loading take effect:
        // last-updated text shown, progress hidden.
        shadowOf(Looper.getMainLooper()).idle();
        View updated = shadowOf(manager).getViewFor(id);
        assertEquals(View.VISIBLE, updated.findViewById(R.id.widget_text_last_updated).getVisibility());
        assertEquals(View.GONE, updated.findViewById(R.id.widget_departure_progress).getVisibility());

        // A host shows the row in the widget's list; a tap fills in the list's click template.
        ListView list = widget.findViewById(R.id.widget_departure_list);
        // The collection-child flag lets the row take its click from the list's template. Adding
        // it as a header puts it at list position 0, and layout places it, so performItemClick can
        // fill in the template with the row's intent.
        RemoteViews row = factory.getViewAt(0);
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View rowView = row.apply(app, list);
        list.addHeaderView(rowView);
        list.layout(0, 0, 500, 1000);
        list.performItemClick(rowView, 0, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeparturesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(stop, opened.getSerializableExtra("station"));

        // Reload redraws the widget with its progress shown while keeping the stop name.
        updated.findViewById(R.id.widget_departure_reload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View refreshed = shadowOf(manager).getViewFor(id);
        assertEquals(View.VISIBLE, refreshed.findViewById(R.id.widget_departure_progress).getVisibility());
        assertEquals("Furuhaugen", text(refreshed, R.id.widget_departure_station));
    }

    @Test
    public void removedFavouriteShowsDeletedText() throws Exception {
        DataManager data = DataManager.getInstance();
        Station stop = data.getStationsById("1041").get(0);
        data.addFavourite(app, stop);
        RemoteViewsFactory factory = factory(configure());
        // The favourite is removed after the factory exists, so the next refresh finds it gone.
        // The widget must then show the deleted text, hide the list and leave the factory with one
        // row.
        data.removeFavourite(app, stop);

        View widget = update(factory);

        assertEquals(app.getString(R.string.favourite_deleted), text(widget, R.id.widget_full_size_msg));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_departure_list).getVisibility());
        assertEquals(1, factory.getCount());
    }

    @Test
    public void fetchErrorShowsItsMessage() {
        // A group with no known stations must make the departure fetch fail. The widget then shows
        // the error text, and the factory's only row is the no-departures text.
        DataManager.getInstance().addFavourite(app, new StationGroup("Ukjent", "Ukjent", new LatLng(0, 0)));
        RemoteViewsFactory factory = factory(configure());

        View widget = update(factory);

        assertEquals(app.getString(R.string.error_data_exception_departures), text(widget, R.id.widget_full_size_msg));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_full_size_msg).getVisibility());
        assertEquals(Arrays.asList(app.getString(R.string.layout_no_departures)), rows(factory));
    }

    @Test
    @Config(application = FixedServerApp.class)
    public void rowsHaveDateHeadersAndRelativeTimes() throws Exception {
        MockWebServer server = new MockWebServer();
        // The dispatcher reads FixedServerApp.answer on each request, so setting a new answer
        // before onDataSetChanged changes what the next fetch returns. Other paths get 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean departures = request.getPath().startsWith("/departures");
                return departures ? new MockResponse().setBody(FixedServerApp.answer) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Set before configure, so the first update already fetches from this server through the
        // overridden server_url.
        FixedServerApp.url = server.url("/").toString();
        DataManager.getInstance().addFavourite(app, new StationGroup("Torget", "Torget", new LatLng(0, 0)));
        RemoteViewsFactory factory = factory(configure());
        // The date headers are formatted with the app's own date_format and the default locale, so
        // they match what the factory prints.
        SimpleDateFormat dateFormat = new SimpleDateFormat(app.getString(R.string.date_format), Locale.getDefault());
        String day2 = dateFormat.format(new GregorianCalendar(2030, Calendar.MARCH, 11).getTime());
        String day3 = dateFormat.format(new GregorianCalendar(2030, Calendar.MARCH, 12).getTime());

        // The expected rows only hold if times are measured from lastUpdated at 12:00:00. Then
        // 12:00:30 is "Nå", 12:05 is "5 min" and 13:00 is shown as a clock time. Each later day
        // gets a date header before its rows.
        FixedServerApp.answer = answer("2030-03-10T12:00:00", "2030-03-10T12:00:30", "2030-03-10T12:05:00",
                "2030-03-10T13:00:00", "2030-03-11T08:00:00", "2030-03-12T08:00:00");
        factory.onDataSetChanged();
        assertEquals(Arrays.asList("3 Kaia Nå", "3 Kaia 5 min", "3 Kaia 13:00", day2, "3 Kaia 08:00", day3, "3 Kaia 08:00"),
                rows(factory));

        // With nothing left on the first day, the list opens with the no-departures view and then
        // the next day's header and rows.
        FixedServerApp.answer = answer("2030-03-10T23:00:00", "2030-03-11T06:00:00");
        factory.onDataSetChanged();
        assertEquals(Arrays.asList(app.getString(R.string.layout_no_departures), day2, "3 Kaia 06:00"), rows(factory));
        assertEquals(R.layout.view_no_departures, factory.getViewAt(0).getLayoutId());
        server.shutdown();
    }

    /** Adds a widget and picks the one favourite stop its configuration screen lists. */
    private int configure() {
        // Creates a widget of this provider with the favourite-stop layout; the id it gives
        // identifies the widget in every later call.
        int id = shadowOf(manager).createWidget(FavouriteStopWidget.class, R.layout.widget_favourite_stop);
        Activity config = Robolectric.buildActivity(StopWidgetConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        RecyclerView favourites = config.findViewById(R.id.favorites_recycler_view);
        // The screen must list exactly one favourite, which is why each test stores one stop
        // before calling this.
        assertEquals(1, favourites.getChildCount());
        favourites.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // Running the main looper lets the widget update that follows the chosen favourite be
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The factory FavouriteStopService gives for the intent the widget set on its list. */
    private RemoteViewsFactory factory(int id) {
        ListView list = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_departure_list);
        // The widget's list adapter carries the intent the provider passed for its rows; the
        // service is built with that same intent.
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViewsFactory factory = Robolectric.buildService(FavouriteStopService.class, intent).create().get().onGetViewFactory(intent);
        // onCreate is called as a host would before asking for data; callers still run
        // onDataSetChanged to load rows.
        factory.onCreate();
        return factory;
    }

    /** Refreshes the factory's data; returns the widget as the outcome redrew it. */
    private View update(RemoteViewsFactory factory) {
        factory.onDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the first widget id of this provider, which works because each test creates just
        // one widget.
        return shadowOf(manager).getViewFor(manager.getAppWidgetIds(new android.content.ComponentName(app, FavouriteStopWidget.class))[0]);
    }

    private List<String> rows(RemoteViewsFactory factory) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row is inflated with no parent and turned into one string.
            rows.add(texts(factory.getViewAt(i).apply(app, null)));
        }
        return rows;
    }

    private static String texts(View view) {
        // Takes the text of a TextView or a subclass as it stands. Other views join their
        // children's non-empty texts depth-first with single spaces, so route "3", destination
        // "Kaia" and time "5 min" give "3 Kaia 5 min".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(" ", texts);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String answer(String lastUpdated, String... departures) {
        // Builds the server's answer with single quotes and unquoted keys. answer("T", "A", "B")
        // gives
        // {lastUpdated:'T',departures:[{route:'3',destination:'Kaia',departureDate:'A'},{route:'3',destination:'Kaia',departureDate:'B'}]}.
        return "{lastUpdated:'" + lastUpdated + "',departures:[{route:'3',destination:'Kaia',departureDate:'"
                + String.join("'},{route:'3',destination:'Kaia',departureDate:'", departures) + "'}]}";
    }

    /** The app with its server_url pointing at the test's server of fixed answers, once set. */
    public static class FixedServerApp extends RoutePlannerApplication {
        /**
         * Static, so the test sets them before configure and between refreshes, and every instance
         * and server request sees the current values.
         */
        static String url;
        static String answer;
        private Resources resources;

        @Override
        public Resources getResources() {
            // The Resources wrapper is made once and reused. Only getString(int) for server_url is
            // replaced, and only once url is set; every other id falls through to the base
            // resources.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.server_url && url != null ? url : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }
}
