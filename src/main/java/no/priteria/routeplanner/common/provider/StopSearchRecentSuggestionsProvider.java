/*
 * Read-only content provider for the search view's stop suggestions. query takes the typed text,
 * looks up stop groups by name through DataManager and returns one MatrixCursor row per group in
 * the COLUMNS layout. Subclasses only supply the authority used to build each row's data uri.
 * insert, delete and update change nothing.
 */
package no.priteria.routeplanner.common.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Answers the search view's suggestion query with the stop groups whose name contains the typed
 * text. A chosen suggestion carries the stop id as extra data, the name as query, and a data uri
 * whose last segment is the name.
 */
public abstract class StopSearchRecentSuggestionsProvider extends ContentProvider {

    private static final String TAG = "StopSuggestions";
    /**
     * The order here must match the order of values in each row added in query.
     */
    private static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA};

    protected abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The search framework passes the typed text in selectionArgs when the searchable config
        // uses a selection; otherwise the text is the last path segment of the uri.
        String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        // Blank text, or a uri that ends at the bare suggestion path with nothing typed, gives an
        // empty cursor without a lookup.
        if (text == null || text.trim().isEmpty() || SearchManager.SUGGEST_URI_PATH_QUERY.equals(text)) {
            return cursor;
        }
        try {
            // _ID values count up from 0 in result order, because cursor adapters need a distinct
            // id on each row.
            int id = 0;
            for (StationGroup group : DataManager.getInstance().getStationGroupsByName(text.trim())) {
                Uri data = new Uri.Builder().scheme("content").authority(getAuthority())
                        .appendPath("stops").appendPath(group.getName()).build();
                cursor.addRow(new Object[]{id++, group.getName(), group.getId(), group.getName(), data.toString()});
            }
        } catch (DataException e) {
            // On failure, the cursor is still returned with whatever rows were added before the
            // error, possibly none.
            Log.e(TAG, "Error searching stops for " + text, e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
