package no.priteria.routeplanner.common.activity;

import android.os.Bundle;
import android.view.MenuItem;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.fragment.LineSelectorFragment;

/**
 * Hosts the line selector for the station in extra LineSelectorFragment.BUNDLE_STATION. On
 * confirm the fragment returns the edited station with RESULT_CODE_SUCCESS.
 */
public class DirectionSelectorActivity extends AbstractCompatActivity {

    public static final int RESULT_CODE_SUCCESS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction_selector);
        setupToolbar(getString(R.string.choose_lines));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.direction_selector_fragment, new LineSelectorFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
