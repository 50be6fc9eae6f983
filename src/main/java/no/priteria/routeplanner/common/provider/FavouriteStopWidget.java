/*
 * Drives a home-screen widget that shows departures for one saved favourite, which is either a
 * Station or a StationGroup. Each widget stores the hashCode of its chosen favourite in its own
 * SharedPreferences file. onUpdate looks that favourite up in DataManager and binds the departure
 * list to FavouriteStopService through a remote adapter, with a progress bar showing meanwhile.
 * Later broadcasts for fetched data, fetch errors or a removed favourite switch which views are
 * visible. The refresh button's update broadcast re-runs onUpdate for just that widget, and
 * onDeleted clears the stored hash code.
 */
package no.priteria.routeplanner.common.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.BusStopActivity;
import no.priteria.routeplanner.common.activity.DeparturesActivity;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Implementation of App Widget functionality.
 */
public class FavouriteStopWidget extends AppWidgetProvider {

    /**
     * Prefix of the per-widget preferences file name, with the widget id appended: widget 42 reads
     * and writes "WidgetConfiguration42".
     */
    public static final String WIDGET_CONFIGURATION = "WidgetConfiguration";
    /**
     * Key holding the selected favourite's hashCode(); reading -1 back means no favourite has been
     * chosen.
     */
    public static final String SELECTED_FAVOURITE_HASH_CODE = "SelectedFavouriteHashCode";
    public static final String ACTION_FAVOURITE_REMOVED = "no.priteria.routeplanner.common.provider.FAVOURITE_REMOVED";
    public static final String ACTION_DATA_FETCHED = "no.priteria.routeplanner.common.provider.FAVOURITE_DEPARTURES_FETCHED";
    public static final String ACTION_DATA_FETCH_ERROR = "no.priteria.routeplanner.common.provider.FAVOURITE_DEPARTURES_FETCH_ERROR";
    /**
     * Used twice: as the name of the Bundle extra on the service intent, and inside that Bundle as
     * the key for the station id or group name.
     */
    public static final String INTENT_EXTRA_FAVOURITE = "Favourite";
    public static final String INTENT_EXTRA_FAVOURITE_OBJ = "FavouriteObj";
    public static final String INTENT_EXTRA_FAVOURITE_IS_GROUP = "FavouriteIsGroup";
    /**
     * Optional message on an error broadcast; when it is absent, a generic departures error string
     * is shown instead.
     */
    public static final String INTENT_EXTRA_FETCH_ERROR_MSG = "FetchError";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Custom broadcasts carry a single widget id; without one the id is INVALID_APPWIDGET_ID,
        // and the update branch then does nothing.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Each branch starts from a fresh copy of the layout, so the refresh click is attached
        // again before any updateAppWidget call.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_favourite_stop);
        RemoteViewsHelper.setupRefreshButton(context, remoteView, appWidgetId);

        if (ACTION_DATA_FETCHED.equals(intent.getAction())) {
            // A missing "HasDepartures" extra counts as false, which hides the last-updated time.
            boolean hasDepartures = intent.getBooleanExtra("HasDepartures", false);
            remoteView.setViewVisibility(R.id.widget_departure_progress, View.GONE);
            remoteView.setViewVisibility(R.id.widget_full_size_msg, View.GONE);
            remoteView.setViewVisibility(R.id.widget_departure_list, View.VISIBLE);
            if (hasDepartures) {
                // The shown time is when this broadcast arrives, formatted with the resource
                // pattern in the device's default locale.
                DateFormat timeFormat = new SimpleDateFormat(context.getString(R.string.time_format), Locale.getDefault());
                remoteView.setTextViewText(R.id.widget_text_last_updated, context.getString(R.string.last_updated, timeFormat.format(new Date())));
                remoteView.setViewVisibility(R.id.widget_text_last_updated, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.widget_text_last_updated, View.GONE);
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        } else if (ACTION_FAVOURITE_REMOVED.equals(intent.getAction())) {
            remoteView.setViewVisibility(R.id.widget_departure_list, View.GONE);
            remoteView.setViewVisibility(R.id.widget_departure_header, View.GONE);
            // INVISIBLE rather than GONE keeps the space of the timestamp line in the layout.
            remoteView.setViewVisibility(R.id.widget_text_last_updated, View.INVISIBLE);
            remoteView.setTextViewText(R.id.widget_full_size_msg, context.getString(R.string.favourite_deleted));
            remoteView.setViewVisibility(R.id.widget_full_size_msg, View.VISIBLE);
            // Clears the header click so a deleted favourite can no longer be opened from the
            // widget.
            remoteView.setOnClickPendingIntent(R.id.widget_departure, null);
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        } else if (ACTION_DATA_FETCH_ERROR.equals(intent.getAction())) {
            remoteView.setViewVisibility(R.id.widget_departure_progress, View.GONE);
            remoteView.setViewVisibility(R.id.widget_departure_list, View.GONE);
            remoteView.setViewVisibility(R.id.widget_text_last_updated, View.GONE);
            String errorMessage = intent.getStringExtra(INTENT_EXTRA_FETCH_ERROR_MSG);
            if (errorMessage == null) {
                errorMessage = context.getString(R.string.error_data_exception_departures);
            }
            remoteView.setTextViewText(R.id.widget_full_size_msg, errorMessage);
            remoteView.setViewVisibility(R.id.widget_full_size_msg, View.VISIBLE);
            // Unlike the removed case, the header stays visible next to the error message.
            remoteView.setViewVisibility(R.id.widget_departure_header, View.VISIBLE);
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            // The refresh button's intent has only the single-id extra, so it is routed into
            // onUpdate here for that one widget.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onUpdate(context, appWidgetManager, new int[]{appWidgetId});
            }
        }
        // The base class still handles standard widget broadcasts such as deletion, and system
        // updates that carry the id array.
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            // Removing the key makes a later onUpdate for a reused id read -1 and skip the widget.
            SharedPreferences.Editor preferenceEditor = context.getSharedPreferences(WIDGET_CONFIGURATION + appWidgetId, Context.MODE_PRIVATE).edit();
            preferenceEditor.remove(SELECTED_FAVOURITE_HASH_CODE);
            preferenceEditor.apply();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences widgetPrefs = context.getSharedPreferences(WIDGET_CONFIGURATION + appWidgetId, Context.MODE_PRIVATE);
            // A widget whose favourite is still unset reads -1 and is left untouched.
            int favouriteHashCode = widgetPrefs.getInt(SELECTED_FAVOURITE_HASH_CODE, -1);
            if (favouriteHashCode != -1 && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_favourite_stop);
                // Null when no favourite matches; null fails both instanceof checks below, so the
                // widget falls into the removed branch.
                Object favourite = findFavourite(context, favouriteHashCode);
                boolean isGroup = favourite instanceof StationGroup;
                if (isGroup || favourite instanceof Station) {
                    Intent widgetIntent = new Intent(context, FavouriteStopService.class);
                    widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // Putting the intent's own URI into its data makes intents for different
                    // widgets unequal under Intent.filterEquals, which ignores extras, so each
                    // widget gets its own list adapter.
                    widgetIntent.setData(Uri.parse(widgetIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    // Adds the favourite Bundle to widgetIntent, which the remote adapter then
                    // passes to FavouriteStopService; it also fills in the header texts.
                    setupFavouriteStop(context, remoteView, favourite, widgetIntent);
                    remoteView.setRemoteAdapter(R.id.widget_departure_list, widgetIntent);
                    remoteView.setViewVisibility(R.id.widget_full_size_msg, View.GONE);

                    // Setup the progress bar
                    remoteView.setProgressBar(R.id.widget_departure_progress, 0, 0, true);
                    remoteView.setViewVisibility(R.id.widget_departure_progress, View.VISIBLE);

                    // Handle click on departure list
                    Intent widgetOpensDeparturesIntent = new Intent(context, DeparturesActivity.class);
                    Intent mainActivityIntent = new Intent(context, CommonInfo.getInstance().getApplicationFeatures().getMainActivity());
                    // Template for clicks on list rows; the stack puts the main activity under
                    // DeparturesActivity, so back returns there. Request code 0 is shared by all
                    // widgets, since this intent has no per-widget extras.
                    PendingIntent pendingIntent = TaskStackBuilder.create(context)
                            .addNextIntent(mainActivityIntent)
                            .addNextIntent(widgetOpensDeparturesIntent)
                            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    remoteView.setPendingIntentTemplate(R.id.widget_departure_list, pendingIntent);

                    // Intent for opening the favourite stop
                    Intent clickDepartureIntent = new Intent(context, BusStopActivity.class);
                    // BusStopActivity receives the favourite under "stationGroup" or "station",
                    // depending on its type.
                    if (isGroup) {
                        clickDepartureIntent.putExtra("stationGroup", (StationGroup) favourite);
                    } else {
                        clickDepartureIntent.putExtra("station", (Station) favourite);
                    }
                    // The widget id as request code keeps each widget's favourite apart.
                    remoteView.setOnClickPendingIntent(R.id.widget_departure,
                            PendingIntent.getActivity(context, appWidgetId, clickDepartureIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                    RemoteViewsHelper.setupRefreshButton(context, remoteView, appWidgetId);
                    appWidgetManager.updateAppWidget(appWidgetId, remoteView);
                    // Tells the list's remote adapter to reload its data, so each update fetches
                    // departures again.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_departure_list);
                } else {
                    setFavouriteRemoved(appWidgetManager, appWidgetIds, appWidgetId, remoteView);
                }
            }
        }
    }

    /**
     * Linear search over the saved favourites by hashCode. The first match wins, and null is
     * returned when nothing matches.
     */
    private Object findFavourite(Context context, int favouriteHashCode) {
        Object favourite = null;
        List<Object> favourites = DataManager.getInstance().getFavourites(context);
        for (Object fav : favourites) {
            if (fav.hashCode() == favouriteHashCode) {
                favourite = fav;
                break;
            }
        }
        return favourite;
    }

    /**
     * Hides the header and list and shows the full-size message view, then refreshes list data for
     * every id in the batch.
     */
    private void setFavouriteRemoved(AppWidgetManager appWidgetManager, int[] appWidgetIds, int appWidgetId, RemoteViews remoteView) {
        remoteView.setViewVisibility(R.id.widget_departure_header, View.GONE);
        remoteView.setViewVisibility(R.id.widget_departure_list, View.GONE);
        remoteView.setViewVisibility(R.id.widget_full_size_msg, View.VISIBLE);
        appWidgetManager.updateAppWidget(appWidgetId, null);
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_departure_list);
    }

    /**
     * Builds the Bundle for FavouriteStopService (id, group flag and the serialized favourite) and
     * sets the title and the stops/lines subtitle.
     */
    private void setupFavouriteStop(Context context, RemoteViews remoteView, Object favourite, Intent widgetIntent) {
        String id;
        if (favourite instanceof StationGroup) {
            StationGroup group = (StationGroup) favourite;
            id = group.getName();
            Bundle extra = new Bundle();
            extra.putString(INTENT_EXTRA_FAVOURITE, id);
            extra.putBoolean(INTENT_EXTRA_FAVOURITE_IS_GROUP, true);
            extra.putSerializable(INTENT_EXTRA_FAVOURITE_OBJ, group);
            widgetIntent.putExtra(INTENT_EXTRA_FAVOURITE, extra);
            remoteView.setTextViewText(R.id.widget_departure_station, group.getName());
            // A group always shows its station count, followed by the all-lines text.
            String stopsStr = context.getString(R.string.station_stops, group.getStations().size()) + " " + context.getString(R.string.station_lines_all);
            remoteView.setTextViewText(R.id.widget_departure_stops_lines, stopsStr);
        } else {
            Station station = (Station) favourite;
            id = station.getId();
            Bundle extra = new Bundle();
            extra.putString(INTENT_EXTRA_FAVOURITE, id);
            extra.putBoolean(INTENT_EXTRA_FAVOURITE_IS_GROUP, false);
            extra.putSerializable(INTENT_EXTRA_FAVOURITE_OBJ, station);
            widgetIntent.putExtra(INTENT_EXTRA_FAVOURITE, extra);
            remoteView.setTextViewText(R.id.widget_departure_station, station.getName());
            StringBuilder stopLinesBuilder = new StringBuilder();
            // A single station always counts as one stop.
            stopLinesBuilder.append(context.getString(R.string.station_stops, 1)).append(" ");
            if (station.getSelectedLines().isEmpty()) {
                stopLinesBuilder.append(context.getString(R.string.station_lines_all));
            } else {
                List<String> selectedLines = station.getSelectedLines();
                // The plural form follows the count of selected lines; for lines ["31","32"] the
                // quantity is 2 and the joined text is "31, 32".
                stopLinesBuilder.append(context.getResources().getQuantityString(R.plurals.station_lines, selectedLines.size(),
                        TextUtils.join(", ", selectedLines)));
            }
            remoteView.setTextViewText(R.id.widget_departure_stops_lines, stopLinesBuilder.toString());
        }
    }
}
