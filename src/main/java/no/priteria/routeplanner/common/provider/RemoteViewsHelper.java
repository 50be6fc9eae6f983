/*
 * Attaches the widget's reload button, which sends FavouriteStopWidget an update broadcast
 * carrying that widget's id.
 */
package no.priteria.routeplanner.common.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import no.priteria.routeplanner.common.R;

public class RemoteViewsHelper {
    public static void setupRefreshButton(Context context, RemoteViews remoteView, int appWidgetId) {
        Intent refreshWidget = new Intent(context, FavouriteStopWidget.class);
        refreshWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The widget id as request code gives each widget its own PendingIntent. With one shared
        // code, FLAG_UPDATE_CURRENT would overwrite the extras.
        PendingIntent refreshIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshWidget, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.widget_departure_reload, refreshIntent);
    }
}
