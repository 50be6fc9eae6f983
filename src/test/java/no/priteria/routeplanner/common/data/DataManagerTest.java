/*
 * Tests the shared DataManager singleton against the local test server started before each test.
 * It covers stop and group lookups, departure lists, direct, changing and paged trip searches,
 * route details with a real-time refresh, default values, the line list, and the failure when the
 * server cannot be reached. Trip ids embed today's yyyyMMdd date, and expected times are built as
 * today at a given hour and minute, so the test data is expected to be served for the current day.
 * Because the singleton outlives each test, the unreachable-server test re-initialises it with the
 * real application in a finally block.
 */
package no.priteria.routeplanner.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.model.DefaultValues;
import no.priteria.routeplanner.model.Departure;
import no.priteria.routeplanner.model.Line;
import no.priteria.routeplanner.model.RouteDetailResult;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripPoint;
import no.priteria.routeplanner.model.TripSearchResult;

/**
 * DataManager against the server replacement; expected values come from stubs/server/data/network.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Taken once per test object. The last test relies on DataManager.init reconfiguring this same
     * instance: after init it calls through this field and expects the new server URL to be used.
     */
    private final DataManager data = DataManager.getInstance();

    @Before
    public void setUp() {
        // Every test needs the server running before its first DataManager call.
        TestSupport.startServer();
    }

    @Test
    public void stopsByNameIdNearestAndGroup() throws DataException {
        // The upper-case query still finds four stops, so the name match ignores case. The order
        // of the returned ids is part of the expectation.
        assertEquals(Arrays.asList("1011", "1012", "1081", "1111"), ids(data.getStationsByName("BAKKE")));
        assertEquals("Furuhaugen", data.getStationsById("1041").get(0).getName());
        // An unknown id gives an empty list rather than null or an exception.
        assertTrue(data.getStationsById("9999").isEmpty());
        // A point beside the Elvetorget stops. Only the first three entries of the nearest-first
        // list are checked, so more stops within range do not break the test.
        assertEquals(Arrays.asList("1001", "1002", "1011"), ids(data.getLocation(63.4305, 10.3951)).subList(0, 3));
        // A point far from every test stop yields nothing, not the closest stop anyway.
        assertTrue("far from every stop", data.getLocation(59.9139, 10.7522).isEmpty());

        // From the same point, stops sharing a name form one group: Elvetorget's 1001 and 1002
        // come first. Bakkegata comes next, with distance 442.
        List<StationGroup> near = data.getNearbyStationGroups(63.4305, 10.3951);
        assertEquals("Elvetorget", near.get(0).getName());
        assertEquals(Arrays.asList("1001", "1002"), ids(near.get(0).getStations()));
        assertEquals("Bakkegata", near.get(1).getName());
        assertEquals(442, near.get(1).getDistance());
        // Group search by a fragment of a name ("gata") puts Bakkegata's two stops first.
        assertEquals(Arrays.asList("1011", "1012"), ids(data.getStationGroupsByName("gata").get(0).getStations()));
        // The id 1012 decides the result even though the name argument "x" matches nothing.
        assertEquals("Bakkegata", data.getQueryStation("1012", "x").getName());
    }

    @Test
    public void departuresInTimeOrderWithLineFilterRealTimeAndCancellation() throws DataException {
        List<Departure> departures = data.getDepartures("Elvetorget", at(7, 25), Collections.singletonList("7"), true).getDepartures();
        assertEquals(20, departures.size());
        for (int i = 0; i < departures.size(); i++) {
            Departure d = departures.get(i);
            assertEquals("7", d.getRoute());
            // Each departure is not earlier than the one before it, so the list is sorted by
            // scheduled time; equal times pass.
            assertTrue(i == 0 || !d.getDepartureDate().before(departures.get(i - 1).getDepartureDate()));
            assertNull(d.getRealTimeDepartureDate());
            // Only one trip is cancelled: the one whose id joins "7-1-", today's date and 0730.
            assertEquals(d.getTripId().equals("7-1-" + today() + "0730"), d.isCancelled());
        }
        // The 0730 trip leaves Elvetorget at 07:39. It heads the list and is still shown although
        // cancelled.
        assertEquals(at(7, 39), departures.get(0).getDepartureDate());
        assertTrue(departures.get(0).isCancelled());
        // The second departure is from stop 1002, so a name query covers every stop of that name.
        assertEquals("1002", departures.get(1).getStopId());

        // Line 3 runs 3 minutes late: shown in expected-time order among line 7's departures.
        Date last = null;
        // Without a line filter, each departure is compared by its real-time date when one exists
        // and by its scheduled date otherwise. A late line therefore slots in by expected time.
        for (Departure d : data.getDepartures("Elvetorget", at(7, 5), null, true).getDepartures()) {
            Date expected = d.getRealTimeDepartureDate() != null ? d.getRealTimeDepartureDate() : d.getDepartureDate();
            assertTrue(expected + " after " + last, last == null || !expected.before(last));
            last = expected;
        }

        // By stop id, only 1041's departures come back. All are monitored, each exactly 180000 ms
        // (three minutes) behind schedule, and each has at least one deviation.
        for (Departure d : data.getDepartures("1041", at(7, 25), null, true).getDepartures()) {
            assertEquals("1041", d.getStopId());
            assertTrue(d.isMonitored());
            assertEquals(d.getDepartureDate().getTime() + 3 * 60000, d.getRealTimeDepartureDate().getTime());
            assertFalse(d.getFromDeviations().isEmpty());
        }
    }

    @Test
    public void tripsDirectWithChangeArrivalSearchAndNextPage() throws DataException {
        TripSearchResult direct = data.getTrips(search("Elvetorget", "Kaia", true), calendar(8, 0));
        Trip first = direct.getTrips().get(0);
        assertEquals(at(8, 10), first.getDepartureDate());
        assertEquals(at(8, 16), first.getArrivalDate());
        assertEquals("40", first.getTripFare().getFare());
        assertEquals(1, first.getTripPointList().size());
        assertEquals("3", first.getTripPointList().get(0).getLineNo());

        // calendar(0, 0) only supplies a Calendar in the default zone before setTime replaces its
        // value. The next page is asked for one minute after the first page's last departure, and
        // its first trip is expected at 09:50.
        Calendar next = calendar(0, 0);
        next.setTime(direct.getTrips().get(direct.getTrips().size() - 1).getDepartureDate());
        next.add(Calendar.MINUTE, 1);
        assertEquals(at(9, 50), data.getTrips(search("Elvetorget", "Kaia", true), next).getTrips().get(0).getDepartureDate());

        // An arrival search by 09:00 ends its list with a trip arriving at 08:56.
        List<Trip> arrivals = data.getTrips(search("Elvetorget", "Kaia", false), calendar(9, 0)).getTrips();
        assertEquals(at(8, 56), arrivals.get(arrivals.size() - 1).getArrivalDate());

        Trip change = data.getTrips(search("Kaia", "Kvernmoen", true), calendar(8, 0)).getTrips().get(0);
        List<TripPoint> legs = change.getTripPointList();
        assertEquals(Arrays.asList("3", "", "7"), Arrays.asList(legs.get(0).getLineNo(), legs.get(1).getLineNo(), legs.get(2).getLineNo()));
        assertEquals("1002", legs.get(1).getId());
        assertEquals("1001", legs.get(1).getDestinationId());
        assertEquals(at(8, 20), change.getArrivalDate());
        assertEquals("60", change.getTripFare().getFare());

        // The boat route's first leg is line B1. Limiting transport types to buss and trikk then
        // leaves no trip at all.
        RoutePlannerInfo boat = search("Kaia", "Nordre Holm", true);
        assertEquals("B1", data.getTrips(boat, calendar(8, 0)).getTrips().get(0).getTripPointList().get(0).getLineNo());
        boat.getSearchOptions().setTransportTypes(Arrays.asList("buss", "trikk"));
        assertTrue(data.getTrips(boat, calendar(8, 0)).getTrips().isEmpty());
    }

    @Test
    public void routeDetailsAndRealTimeRefresh() throws DataException {
        String tripId = "3-1-" + today() + "0800";
        // The details cover the whole run, starting at Myrlia before the asked stop 1001: six
        // points. Departure and arrival times are those at 1001 (08:10) and 1031 (08:16).
        RouteDetailResult route = data.getRouteDetails(tripId, Arrays.asList("1001", "1031"));
        assertEquals("Kaia", route.getDestination());
        assertEquals(6, route.getRouteDetailPoints().size());
        assertEquals("Myrlia", route.getRouteDetailPoints().get(0).getStationName());
        assertEquals(at(8, 10), route.getDeparture());
        assertEquals(at(8, 16), route.getArrival());
        // The geometry fetched by the route's id holds six points under the key "3-1".
        assertEquals(6, data.getGeometry(Collections.singletonList(route.getGeometryId())).getPointList("3-1").size());

        // Gson's fromJson(String) parses leniently, so unquoted names and single quotes are
        // accepted. The Trip has one leg of point type 2 naming the trip and its two stops, and no
        // real-time data.
        Trip stale = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(
                "{tripPointList:[{pointType:2,tripId:'" + tripId + "',id:'1001',destinationId:'1031'}]}", Trip.class);
        // The refresh fills real-time dates three minutes late at both ends: 08:13 against 08:10
        // and 08:19 against 08:16.
        TripPoint fresh = data.updateRealTimeData(stale).getTripPointList().get(0);
        assertTrue(fresh.isMonitored());
        assertEquals(at(8, 13), fresh.getRealtimeDepartureDate());
        assertEquals(at(8, 19), fresh.getRealtimeArrivalDate());
    }

    @Test
    public void defaultValuesAndLines() throws DataException {
        // The values arrive through a callback and may not be set before fetchDefaultValues
        // returns. They are held in an AtomicReference and polled until present.
        AtomicReference<DefaultValues> fetched = new AtomicReference<>();
        data.fetchDefaultValues(fetched::set);
        TestSupport.waitUntil("default values", () -> fetched.get() != null);
        DefaultValues values = fetched.get();
        // The key set order is checked, so the map must keep the order buss, trikk, baat.
        assertEquals(Arrays.asList("buss", "trikk", "baat"), new ArrayList<>(values.getTrafficTypes().keySet()));
        assertFalse(values.getTrafficType("baat").isSelectedByDefault());
        assertEquals(14, (int) values.getBaseZoom());
        // Compared with a tolerance of 1e-6 since the longitude is a double.
        assertEquals(10.399, values.getBaseLocation().longitude, 1e-6);
        // The minimum date is today at midnight.
        assertEquals(at(0, 0), values.getMinDate());
        // Maps the type key to its display text through the application's resources.
        assertEquals("Båt", data.getTransportationType(RuntimeEnvironment.getApplication(), "baat"));
        // No waiting happens before assertSame, so the second fetch must call back at once with
        // the very object from the first.
        AtomicReference<DefaultValues> cached = new AtomicReference<>();
        data.fetchDefaultValues(cached::set);
        assertSame(values, cached.get());

        // Lines come in the order 3, 7, 1, B1, not sorted by name, and each carries its
        // destinations and traffic type.
        List<Line> lines = data.getAllLines();
        List<String> names = new ArrayList<>();
        for (Line line : lines) {
            names.add(line.getLine());
        }
        assertEquals(Arrays.asList("3", "7", "1", "B1"), names);
        assertEquals(Arrays.asList("Kaia", "Myrlia"), lines.get(0).getDestinations());
        assertEquals("baat", lines.get(3).getTrafficType());
    }

    @Test
    public void noServerGivesDataException() {
        // Resources wrapper in which server_url resolves to port 1 on localhost; every other
        // string comes from the real resources.
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        Resources dead = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.server_url ? "http://localhost:1/" : super.getString(id);
            }
        };
        // The wrapper returns itself as the application context, so DataManager cannot bypass the
        // overridden resources through getApplicationContext.
        DataManager.init(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return dead;
            }
        });
        // The name lookup must fail with a DataException whose message names the unreachable
        // address.
        try {
            data.getStationsByName("Kaia");
            fail("no DataException");
        } catch (DataException e) {
            assertTrue(e.getMessage().contains("localhost:1"));
        } finally {
            // Restores the real application so the shared singleton works for the tests that
            // follow.
            DataManager.init(app);
        }
    }

    /**
     * Keeps the stations' order, so list comparisons check order as well as content.
     */
    private static List<String> ids(List<Station> stations) {
        List<String> ids = new ArrayList<>();
        for (Station station : stations) {
            ids.add(station.getId());
        }
        return ids;
    }

    /**
     * searchNow is off, so the Calendar passed to getTrips sets the time. departure true searches
     * by departure time, false by arrival time.
     */
    private static RoutePlannerInfo search(String from, String to, boolean departure) {
        RoutePlannerInfo info = new RoutePlannerInfo();
        info.setSearchDepartureStopName(from);
        info.setSearchArrivalStopName(to);
        info.getSearchOptions().setSearchNow(false);
        info.getSearchOptions().setSearchForDeparture(departure);
        return info;
    }

    /**
     * Seconds and milliseconds are cleared so Dates built here equal the server's whole-minute
     * times.
     */
    private static Calendar calendar(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Today as in trip ids. */
    private static String today() {
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Today at the given time. */
    private static Date at(int hour, int minute) {
        return calendar(hour, minute).getTime();
    }
}
