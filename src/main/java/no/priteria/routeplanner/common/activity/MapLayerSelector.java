/*
 * Lists map marker layers passed in the intent, with selection handled by MapLayerSelectorAdapter,
 * and returns the chosen layers when the select menu item is tapped. Layers travel as enum names
 * in string lists. onCreate turns them into MapMarkerLayer values with valueOf, and the result
 * turns them back with name().
 */
package no.priteria.routeplanner.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.MapLayerSelectorAdapter;
import no.priteria.routeplanner.common.fragment.MapFragment;

public class MapLayerSelector extends AbstractCompatActivity {

    /**
     * Not RESULT_OK, so the caller has to compare against this constant.
     */
    public static final int MAP_LAYER_SELECTOR_RESULT_CODE = 101;
    public static final String BUNDLE_AVAILABLE_MAP_LAYERS = "Available map Layers";
    public static final String BUNDLE_SELECTED_MAP_LAYERS = "Selected map Layers";

    private MapLayerSelectorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_layer_selector);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setupToolbar(getString(R.string.choose_map_layer));

        List<MapFragment.MapMarkerLayer> items = new ArrayList<>();
        if (getIntent().hasExtra(BUNDLE_AVAILABLE_MAP_LAYERS)) {
            for (String layer : getIntent().getStringArrayListExtra(BUNDLE_AVAILABLE_MAP_LAYERS)) {
                // Enum valueOf throws IllegalArgumentException for any string that is not a
                // MapMarkerLayer constant name.
                items.add(MapFragment.MapMarkerLayer.valueOf(layer));
            }
        }

        Set<MapFragment.MapMarkerLayer> selectedLayers = new HashSet<>();
        if (getIntent().hasExtra(BUNDLE_SELECTED_MAP_LAYERS)) {
            for (String layer : getIntent().getStringArrayListExtra(BUNDLE_SELECTED_MAP_LAYERS)) {
                MapFragment.MapMarkerLayer mapMarkerLayer = MapFragment.MapMarkerLayer.valueOf(layer);
                selectedLayers.add(mapMarkerLayer);
                // A selected layer missing from the available list still gets a row. Example:
                // available [A] and selected [B] give items [A, B]. The contains check keeps
                // duplicates out.
                if (!items.contains(mapMarkerLayer)) {
                    items.add(mapMarkerLayer);
                }
            }
        }

        // Enum values sort by their declaration order, not by name.
        Collections.sort(items);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_layer_selector);
        adapter = new MapLayerSelectorAdapter(getApplicationContext(), items, selectedLayers);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Reuses the line selector menu; its line_selector_select item is the confirm action
        // handled below.
        menuInflater.inflate(R.menu.menu_line_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.line_selector_select) {
            ArrayList<String> selectedLayers = new ArrayList<>();
            // The result is taken from the adapter's current selection, not from the set passed in
            // at creation.
            for (MapFragment.MapMarkerLayer layer : adapter.getSelectedLayers()) {
                selectedLayers.add(layer.name());
            }

            Intent data = new Intent();
            data.putStringArrayListExtra(BUNDLE_SELECTED_MAP_LAYERS, selectedLayers);
            setResult(MAP_LAYER_SELECTOR_RESULT_CODE, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
