package no.priteria.routeplanner.common.activity;

/**
 * The departures of a stop or stop group, opened from within the app.
 */
public class BusStopActivity extends AbstractDeparturesActivity {
}
