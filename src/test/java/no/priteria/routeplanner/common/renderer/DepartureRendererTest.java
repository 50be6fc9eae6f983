/*
 * Renders single departures, parsed from JSON with Gson, into rows through DepartureRenderer and
 * checks their texts, colours, strike-through and visibility. setUp starts the TestSupport server,
 * opens BusStopActivity on station 1001 and gives the renderer the fixed now, so every departure
 * time is now plus an offset in seconds. The helpers at and clock turn that offset into the JSON
 * date and into the expected HH:mm text.
 */
package no.priteria.routeplanner.common.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.priteria.routeplanner.TestSupport;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.BusStopActivity;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Departure;
import no.priteria.routeplanner.model.Station;

/**
 * DepartureRenderer's rules for the time, real-time, cancelled and platform parts of a row.
 */
@RunWith(RobolectricTestRunner.class)
public class DepartureRendererTest {

    /**
     * Gson and at() share this pattern, which has no time zone, so a formatted date parses back to
     * the same instant as long as both sides use the default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    /** The server's "now" of the rendered result, on a whole second. */
    private final Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
    private BusStopActivity activity;
    private Map<String, Station> stations;
    private DepartureRenderer renderer;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Station 1001 is the activity's stop and, unless a test adds more, the only entry in the
        // station map.
        Station elvetorget = DataManager.getInstance().getStationsById("1001").get(0);
        activity = Robolectric.buildActivity(BusStopActivity.class,
                IntentUtil.getBusStopIntent(RuntimeEnvironment.getApplication(), elvetorget)).setup().get();
        stations = new HashMap<>();
        stations.put("1001", elvetorget);
        renderer = new DepartureRenderer(activity, now);
    }

    @Test
    public void timeIsNowThenMinutesThenClockTime() {
        // The offsets sit on either side of each change. 45 s is still Nå and 46 s is 1 min. 104 s
        // and 106 s fall on either side of the step to 2 min. 544 s is the last minute count
        // before 545 s shows clock time. A departure 30 s past is still Nå.
        int[] seconds = {-30, 45, 46, 104, 106, 544, 545};
        String[] shown = {"Nå", "Nå", "1 min", "1 min", "2 min", "9 min", clock(545)};
        for (int i = 0; i < seconds.length; i++) {
            View row = render("{stopId:'1001',departureDate:'" + at(seconds[i]) + "'}", stations);
            assertEquals(seconds[i] + " s", shown[i], time(row).getText().toString());
        }
    }

    @Test
    public void realTimeIsShownInItsColourAndCancelledIsStruckThrough() {
        int monitored = activity.getResources().getColor(R.color.monitored);
        // Planned at 60 s with a real time of 600 s: the real time is shown, as clock time because
        // 600 s is past 545 s, and in the monitored colour.
        View realTime = render("{stopId:'1001',departureDate:'" + at(60) + "',realTimeDepartureDate:'" + at(600) + "'}", stations);
        assertEquals(clock(600), time(realTime).getText().toString());
        assertEquals(monitored, time(realTime).getCurrentTextColor());
        View planned = render("{stopId:'1001',departureDate:'" + at(600) + "'}", stations);
        assertNotEquals(monitored, time(planned).getCurrentTextColor());
        assertEquals(0, time(planned).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        // The time is struck through by a paint flag and the route text by one StrikethroughSpan,
        // and Innstilt comes before the deviation lines.
        View cancelled = render("{stopId:'1001',cancelled:true,departureDate:'" + at(600) + "',deviations:['Omkjøring']}", stations);
        assertTrue((time(cancelled).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        Spanned route = (Spanned) ((TextView) cancelled.findViewById(R.id.text_route_destination)).getText();
        assertEquals(1, route.getSpans(0, route.length(), StrikethroughSpan.class).length);
        assertEquals("Innstilt\nOmkjøring", ((TextView) cancelled.findViewById(R.id.deviation_text)).getText().toString());
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.deviation_row).getVisibility());
    }

    @Test
    public void onlyAPlatformOfAnotherNameIsNamed() throws Exception {
        stations.put("1061", DataManager.getInstance().getStationsById("1061").get(0));
        TextView other = render("{stopId:'1061',departureDate:'" + at(600) + "'}", stations).findViewById(R.id.departure_stop_name);
        assertEquals(View.VISIBLE, other.getVisibility());
        assertEquals("fra Sykehuset", other.getText().toString());
        View own = render("{stopId:'1001',departureDate:'" + at(600) + "'}", stations);
        assertEquals(View.GONE, own.findViewById(R.id.departure_stop_name).getVisibility());
        // With only the departure's own station in the map, the name stays hidden too.
        View single = render("{stopId:'1001',departureDate:'" + at(600) + "'}", Collections.singletonMap("1001", stations.get("1001")));
        assertEquals(View.GONE, single.findViewById(R.id.departure_stop_name).getVisibility());
    }

    private View render(String json, Map<String, Station> stationMap) {
        // replace changes every brace, which holds only while each JSON is one flat object; it
        // adds the fields that no test varies.
        Departure departure = GSON.fromJson(json.replace("{", "{route:'3',destination:'Kaia',tripId:'t',iconUrl:'buss',"), Departure.class);
        LinearLayout layout = new LinearLayout(activity);
        renderer.renderDeparture(activity.getLayoutInflater(), departure, stationMap, layout, null, activity);
        // The renderer adds the row to the fresh layout, so child 0 is the row under test.
        return layout.getChildAt(0);
    }

    private static TextView time(View row) {
        return row.findViewById(R.id.text_departure_time);
    }

    private String at(int seconds) {
        // Locale.ROOT keeps the digits ASCII for Gson's parser, and 1000L does the multiplication
        // in long.
        return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(new Date(now.getTime() + seconds * 1000L));
    }

    private String clock(int seconds) {
        // Expected text for a far departure: HH:mm in the default locale and time zone.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now.getTime() + seconds * 1000L));
    }
}
