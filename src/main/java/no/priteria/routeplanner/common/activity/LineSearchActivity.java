/*
 * Keeps one working list of chosen line names and moves each name between that list and the
 * autocomplete suggestions, so a selected name is not offered again. The fetched lines arrive in
 * linesLoaded, which builds both adapters only after default values (traffic types) are fetched.
 * From then on, onItemClick and onLineRemoved shift a name from one side to the other.
 * originalSelectedLines holds the caller's starting list, so back navigation can ask before
 * dropping changes, and the select menu item hands selectedLines back.
 */
package no.priteria.routeplanner.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.AbstractCompatActivity;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.adapter.LineSearchAdapter;
import no.priteria.routeplanner.common.adapter.SelectedLinesAdapter;
import no.priteria.routeplanner.common.comparator.NaturalOrderComparator;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.task.FetchAllLinesTask;
import no.priteria.routeplanner.common.task.FetchingDefaultValuesTask;
import no.priteria.routeplanner.common.view.helpers.EditorActionDoneListener;
import no.priteria.routeplanner.model.DefaultValues;
import no.priteria.routeplanner.model.Line;
import no.priteria.routeplanner.model.TrafficType;

/**
 * Lets the user select lines. The selection is returned as the activity result.
 */
public class LineSearchActivity extends AbstractCompatActivity implements
        FetchAllLinesTask.TaskCallback,
        AdapterView.OnItemClickListener,
        SelectedLinesAdapter.SelectedLinesListener {

    /**
     * The same key names the incoming extra, the saved-state entry and the result extra.
     */
    public static final String BUNDLE_SELECTED_LINES = "SelectedLines";
    /**
     * Passed to setResult instead of RESULT_OK, so a caller that checks only for RESULT_OK will
     * not treat this result as success.
     */
    public static final int RESULT_CODE_SUCCESS = 101;

    /**
     * The caller's starting selection, or empty if the intent had none. onBackPressed compares it
     * with List.equals, so both order and duplicates count.
     */
    private ArrayList<String> originalSelectedLines = new ArrayList<>();
    /**
     * Passed to SelectedLinesAdapter. Every change to it is followed by notifyDataSetChanged on
     * that adapter.
     */
    private ArrayList<String> selectedLines = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView emptyView;
    private AutoCompleteTextView lineSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_search);

        setupToolbar(getString(R.string.choose_lines));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.selected_lines);
        emptyView = findViewById(R.id.empty_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        lineSearchView = findViewById(R.id.line_search_view);
        lineSearchView.setOnEditorActionListener(new EditorActionDoneListener());
        // Suggestions appear after a single typed character.
        lineSearchView.setThreshold(1);

        Bundle bundle = getIntent().getExtras();
        // Saved state is read first. The intent's list seeds the selection only when nothing was
        // restored, so a restored empty selection stays empty.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_SELECTED_LINES)) {
            selectedLines = savedInstanceState.getStringArrayList(BUNDLE_SELECTED_LINES);
        }
        if (bundle != null && bundle.containsKey(BUNDLE_SELECTED_LINES)) {
            // Without this extra the original stays empty, so any selection at all makes back
            // navigation ask for confirmation.
            originalSelectedLines = bundle.getStringArrayList(BUNDLE_SELECTED_LINES);
            if (savedInstanceState == null || !savedInstanceState.containsKey(BUNDLE_SELECTED_LINES)) {
                // Copied so that edits to the working list leave the original untouched. Sharing
                // one list would make onBackPressed always see them as equal.
                selectedLines = new ArrayList<>(originalSelectedLines);
            }
        }
        if (selectedLines.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }

        // The task gets this activity as its callback. Both adapters stay unset until linesLoaded
        // and then the default-values fetch complete.
        new FetchAllLinesTask(this).execute();
        lineSearchView.setOnItemClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_line_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.line_selector_select) {
            // returnResult always returns true, so the menu event counts as handled.
            return returnResult();
        }
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so the discard confirmation applies to it as well.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Saving the selection lets onCreate prefer it over the intent's list after recreation.
        savedInstanceState.putStringArrayList(BUNDLE_SELECTED_LINES, selectedLines);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Example: original [1, 2]; the user removes 2 and adds it back, the list is re-sorted to
        // [1, 2], so the lists are equal and no dialog appears.
        if (originalSelectedLines.equals(selectedLines)) {
            super.onBackPressed();
        } else {
            confirmBackPressed();
        }
    }

    private void confirmBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
        alertDialogBuilder.setMessage(R.string.line_selector_lines_changed);
        alertDialogBuilder.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Calls the superclass directly to skip this class's comparison, which would
                // otherwise show the dialog again.
                LineSearchActivity.super.onBackPressed();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Cancel only closes the dialog, so the current selection is kept.
        alertDialogBuilder.show();
    }

    private boolean returnResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(BUNDLE_SELECTED_LINES, selectedLines);
        setResult(RESULT_CODE_SUCCESS, data);
        finish();
        return true;
    }

    @Override
    public void linesLoaded(List<Line> lines) {
        // Keyed by line name, so Line objects sharing a name collapse into one entry and the last
        // one in the list wins.
        final Map<String, Line> lineMap = new HashMap<>();
        for (Line line : lines) {
            lineMap.put(line.getLine(), line);
        }
        final List<String> linesList = new ArrayList<>(lineMap.keySet());
        // Already selected names are left out of the suggestions.
        linesList.removeAll(selectedLines);
        Collections.sort(linesList, new NaturalOrderComparator());


        DataManager.getInstance().fetchDefaultValues(new FetchingDefaultValuesTask.FetchingDefaultValuesCallback() {
            @Override
            public void fetchedDefaultValues(DefaultValues defaultValues) {
                // Stays null when no default values came back, and that null is handed to both
                // adapters.
                Map<String, TrafficType> trafficTypes = null;
                if (defaultValues != null) {
                    trafficTypes = defaultValues.getTrafficTypes();
                }

                // This activity is passed as the SelectedLinesListener, which is the route back to
                // onLineRemoved.
                SelectedLinesAdapter selectedLinesAdapter = new SelectedLinesAdapter(getApplicationContext(), trafficTypes, lineMap, selectedLines, LineSearchActivity.this);
                recyclerView.setAdapter(selectedLinesAdapter);

                LineSearchAdapter lineSearchAdapter = new LineSearchAdapter(
                        getApplicationContext(),
                        R.layout.view_autocomplete_dropdown_line,
                        R.id.line_name,
                        linesList,
                        trafficTypes,
                        lineMap);
                lineSearchView.setAdapter(lineSearchAdapter);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // The suggestion items are line-name strings.
        String line = (String) parent.getItemAtPosition(position);
        selectedLines.add(line);
        LineSearchAdapter lineSearchAdapter = (LineSearchAdapter) lineSearchView.getAdapter();
        // Taking the name out of the suggestions stops it being picked twice.
        lineSearchAdapter.remove(line);
        lineSearchAdapter.notifyDataSetChanged();
        // Sorted after every add, so the list stays ordered; this also makes the equality check in
        // onBackPressed depend on that order.
        Collections.sort(selectedLines, new NaturalOrderComparator());
        recyclerView.getAdapter().notifyDataSetChanged();
        lineSearchView.setText("");
        // INVISIBLE hides the empty hint but keeps its layout space.
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLineRemoved(String line) {
        selectedLines.remove(line);
        LineSearchAdapter lineSearchAdapter = (LineSearchAdapter) lineSearchView.getAdapter();
        lineSearchAdapter.add(line);
        // The name returned to the suggestions is re-sorted so they keep the same order that
        // linesLoaded gave them.
        lineSearchAdapter.sort(new NaturalOrderComparator());
        lineSearchAdapter.notifyDataSetChanged();
        recyclerView.getAdapter().notifyDataSetChanged();
        if (selectedLines.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getScreenName() {
        return "Line search";
    }
}
