package no.priteria.routeplanner.common.activity;

/**
 * The departures of a stop or stop group, opened from the home-screen widget.
 */
public class DeparturesActivity extends AbstractDeparturesActivity {
}
