/*
 * Supplies the rows of a home-screen widget's departure list for one favourite station or station
 * group. On each refresh, onDataSetChanged fetches departures and rebuilds _items, a flat list of
 * date-header strings, Departure objects and a null placeholder. getCount and getViewAt then map
 * those items to one of four layouts. Each refresh also queues an intent describing the outcome:
 * removed, fetched or fetch error. These intents are sent as ordered broadcasts one at a time. The
 * result receiver clears the busy flag and sends the next, so outcomes reach the widget in the
 * order they occurred.
 */
package no.priteria.routeplanner.common.provider;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataException;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.common.util.InternetConnectionUtil;
import no.priteria.routeplanner.model.Departure;
import no.priteria.routeplanner.model.DepartureResult;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

public class FavouriteStopServiceFactory implements RemoteViewsService.RemoteViewsFactory
{

    private Context context;

    /**
     * Holds either a Station or a StationGroup. Once set to null after being unfavourited, it
     * stays null, and every later refresh reports removal.
     */
    private Serializable favourite;
    /**
     * This is the reference point for minute countdowns. It starts at construction time and is
     * replaced by each fetched result's update time.
     */
    private Date _lastUpdated = new Date();

    /**
     * Entries are String date headers, Departure rows or a single leading null that stands for "no
     * departures today".
     */
    private List<Object> _items;
    private Queue<Intent> _intentsToBroadcastQueue;
    /** True from sending an outcome until its ordered broadcast has finished. */
    private boolean _broadcasting;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent lacks one. It is echoed in every outcome
     * intent.
     */
    private int widgetId;

    private final ImageLoader loader;

    /**
     * Passed as the result receiver of each ordered broadcast, so it runs once all receivers have
     * handled that broadcast.
     */
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Locks the same monitor as the synchronized broadcastNext, so the flag is never
            // cleared while another send is being decided.
            synchronized (FavouriteStopServiceFactory.this)
            {
                _broadcasting = false;
            }
            broadcastNext();
        }
    };

    public FavouriteStopServiceFactory(Context context, Intent intent)
    {
        _items = new ArrayList<Object>();
        // Refreshes add from a binder thread while the result receiver polls on the main thread.
        _intentsToBroadcastQueue = new ConcurrentLinkedQueue<>();

        this.context = context;

        // The intent must carry a "Favourite" bundle; without it this line fails with a null
        // bundle.
        Bundle extras = intent.getBundleExtra("Favourite");
        this.favourite = extras.getSerializable("FavouriteObj");
        this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.loader = ImageLoader.getInstance(context);
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDataSetChanged()
    {
        DataManager data = DataManager.getInstance();

        Intent updateIntent = new Intent(context, FavouriteStopWidget.class);

        DepartureResult dr = null;

        // Either no favourite or one the user has since removed leads to the removed outcome, with
        // no fetch and an empty list.
        if (favourite == null || !data.isFavourite(context, favourite))
        {
            favourite = null;
            updateIntent.setAction("no.priteria.routeplanner.common.provider.FAVOURITE_REMOVED");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }

        else
        {
            try
            {
                // A group is fetched by name with no line filter, while a single station is
                // fetched by id, limited to its selected lines.
                if (favourite instanceof StationGroup)
                {
                    dr = data.getDepartures(((StationGroup) favourite).getName(), new Date(), new ArrayList<>(), true);
                }
                else
                {
                    dr = data.getDepartures(((Station) favourite).getId(), new Date(), ((Station) favourite).getSelectedLines(), true);
                }
            } catch (DataException e)
            {
                // A failed fetch leaves dr null, which sends the error outcome below.
                Log.e(this.getClass().getSimpleName(), e.getLocalizedMessage(), e);
            }

            if (dr != null)
            {
                updateIntent.setAction("no.priteria.routeplanner.common.provider.FAVOURITE_DEPARTURES_FETCHED");
                updateIntent.putExtra("HasDepartures", true);
                updateIntent.putExtra("LastUpdated", new Date());
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            }
            else
            {
                updateIntent.setAction("no.priteria.routeplanner.common.provider.FAVOURITE_DEPARTURES_FETCH_ERROR");
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The error text depends on connectivity, telling a data failure apart from having
                // no internet access.
                updateIntent.putExtra("FetchError", (InternetConnectionUtil.isConnected(context)) ? context.getString(R.string.error_data_exception_departures) : context.getString(R.string.widget_no_internet_access));
            }
        }

        // Clearing on a null result makes getCount report 1, so the list shows the no-departures
        // row instead of stale data.
        if (dr != null)
        {
            _lastUpdated = dr.getLastUpdated();
            setupItems(dr.getDepartures());
        }
        else
        {
            _items.clear();
        }

        // Queued rather than sent directly, so an outcome produced while an earlier broadcast is
        // still running waits its turn.
        _intentsToBroadcastQueue.add(updateIntent);
        broadcastNext();
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public int getCount()
    {
        // Never returns zero, so an empty result still shows one placeholder row at index 0.
        return _items.isEmpty() ? 1 : _items.size();
    }

    @Override
    public RemoteViews getViewAt(int index)
    {
        // This is reached only for index 0 of an empty list.
        if (_items.size() <= index)
        {
            return getNoDeparturesFoundView();
        }
        else if (_items.get(index) instanceof Departure)
        {
            return getDepartureView((Departure) _items.get(index));
        }
        else if (_items.get(index) instanceof String)
        {
            return getDateHeaderView((String) _items.get(index));
        }
        else
        {
            // The remaining case is the null placeholder that setupItems adds when the first
            // departure is not on the update's day.
            return getNoDeparturesForCurrentDateView();
        }
    }

    @Override
    public RemoteViews getLoadingView()
    {
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        // Matches the four layouts that getViewAt can return.
        return 4;
    }

    @Override
    public long getItemId(int index)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    private RemoteViews getNoDeparturesFoundView()
    {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.view_widget_nodeparture);
        // Every row type gets the same click fill-in, so tapping anywhere opens the favourite's
        // departures.
        setJumpToDeparturesClickListener(view, R.id.text_route_destination);
        return view;
    }

    private RemoteViews getNoDeparturesForCurrentDateView()
    {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.view_no_departures);
        view.setInt(R.id.view_no_departures, "setBackgroundColor", ContextCompat.getColor(context, R.color.table_background_color));
        view.setTextColor(R.id.no_departure_text, ResourcesCompat.getColor(context.getResources(), R.color.white, null));
        setJumpToDeparturesClickListener(view, R.id.no_departure_text);
        return view;
    }

    private RemoteViews getDepartureView(final Departure departure)
    {
        final RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.view_widget_departure);

        SpannableString destination = new SpannableString(departure.getRoute() + " " + departure.getDestination());

        // Span ends come from the route length. For route "31" and destination "Centre", the text
        // "31 Centre" colours [0,2) as the line and [2,9) as the destination, space included.
        destination.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.line_background)), 0, departure.getRoute().length(), 0);
        destination.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.departure_line_text)), 0, departure.getRoute().length(), 0);
        destination.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.departure_destination_text)), departure.getRoute().length(), destination.length(), 0);

        if (departure.isCancelled())
        {
            destination.setSpan(new StrikethroughSpan(), 0, destination.length(), 0);
        }

        view.setTextViewText(R.id.text_route_destination, destination);

        // Warnings take precedence over info notes, and only one icon is shown.
        if (departure.isCancelled() || departure.isIncongestion() || !departure.getDeviations().isEmpty() || !departure.getFromDeviations().isEmpty())
        {
            view.setImageViewResource(R.id.image_deviation_note, R.drawable.ic_warning);
            view.setViewVisibility(R.id.image_deviation_note, View.VISIBLE);
        }
        else if (!departure.getNotes().isEmpty() || !departure.getFromNotes().isEmpty())
        {
            view.setImageViewResource(R.id.image_deviation_note, R.drawable.info);
            view.setViewVisibility(R.id.image_deviation_note, View.VISIBLE);
        }
        else
        {
            view.setViewVisibility(R.id.image_deviation_note, View.GONE);
        }

        SpannableString departureTime = new SpannableString(getDepartureTime(departure, _lastUpdated));

        if (departure.isCancelled())
        {
            departureTime.setSpan(new StrikethroughSpan(), 0, departureTime.length(), 0);
        }

        view.setTextViewText(R.id.text_departure_time, departureTime);
        // White marks scheduled-only times, and the monitored colour marks rows that have a
        // real-time departure.
        view.setTextColor(R.id.text_departure_time, ResourcesCompat.getColor(context.getResources(), (departure.getRealTimeDepartureDate() == null ? R.color.white : R.color.monitored), null));
        // A first request without a callback may return the bitmap at once.
        Bitmap icon = loader.getImage(context, departure.getIconUrl(), false, true, departure.isMonitored(), null);

        if (icon != null)
        {
            view.setImageViewBitmap(R.id.image_transportation_type, icon);
        }
        else
        {
            // If the first request gave nothing, this callback fills in the icon later. It also
            // notifies the list that its data changed, which makes the host run onDataSetChanged
            // and request the rows again.
            loader.getImage(context, departure.getIconUrl(), false, true, departure.isMonitored(), new ImageLoader.LoadImageCallback()
            {
                @Override
                public void imageLoaded(Bitmap bitmap, boolean isSvg)
                {
                    view.setImageViewBitmap(R.id.image_transportation_type, bitmap);
                    AppWidgetManager.getInstance(FavouriteStopServiceFactory.this.context).notifyAppWidgetViewDataChanged(widgetId, R.id.widget_departure_list);
                }
            });
        }

        setJumpToDeparturesClickListener(view, R.id.view_widget_departure);

        return view;
    }

    private RemoteViews getDateHeaderView(String date)
    {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.list_date_section);
        view.setTextViewText(R.id.time_date, date);
        setJumpToDeparturesClickListener(view, R.id.time_date);
        return view;
    }

    /**
     * Counts from lastUpdated rather than the current clock. Times under 545 seconds show as "now"
     * or minutes, and later ones as a clock time.
     */
    private String getDepartureTime(Departure departure, Date lastUpdated)
    {
        Date departureDate = departure.getRealTimeDepartureDate();

        if (departureDate == null)
            departureDate = departure.getDepartureDate();

        int secondsDiff = (int) (departureDate.getTime() - lastUpdated.getTime()) / 1000;
        int shortNoticeSeconds = 545;
        String minutesMessage = null;

        if (secondsDiff < shortNoticeSeconds)
        {
            // This also covers departures in the past, whose difference is negative.
            if (secondsDiff <= 45)
            {
                minutesMessage = context.getString(R.string.now);
            } 
            else 
            {
                // Example: 300 s ahead gives 300-45=255, then 255/60=4, plus 1, which is "5 min".
                // The largest value shown, 544 s, gives 9 min.
                secondsDiff -= 45;
                int minutes = secondsDiff / 60 + 1;

                minutesMessage = context.getString(R.string.trip_selector_heading_min_without_time, minutes);
            }
        }

        if (minutesMessage == null)
        {
            minutesMessage = getFormattedTime(departureDate);
        }

        return minutesMessage;
    }

    private String getFormattedTime(Date date)
    {
        // The pattern comes from the time_format string resource, so it follows the app's
        // localisation.
        return new SimpleDateFormat(context.getString(R.string.time_format), Locale.getDefault()).format(date);
    }

    private void setJumpToDeparturesClickListener(RemoteViews view, int resourceId)
    {
        Bundle extras = new Bundle();

        // A null favourite falls to the "station" key.
        if (favourite instanceof StationGroup)
        {
            extras.putSerializable("stationGroup", favourite);
        }
        else
        {
            extras.putSerializable("station", favourite);
        }

        Intent clickIntent = new Intent();
        clickIntent.putExtras(extras);
        view.setOnClickFillInIntent(resourceId, clickIntent);
    }

    /**
     * Example: with _lastUpdated on day 14 and departures on days 14, 14 and 15, the list becomes
     * [d1, d2, "15" header, d3]. If the first departure were on day 15, it becomes [null, "15"
     * header, d1, …].
     */
    private void setupItems(List<Departure> departures)
    {
        _items.clear();

        if (!departures.isEmpty())
        {
            int currentDayOfMonth = getDayOfMonth(getMostPreciseDepartureTimeFor(departures.get(0)));

            if (currentDayOfMonth != getDayOfMonth(_lastUpdated))
            {
                // Setting -1 forces a header before the first departure, right after the
                // placeholder row.
                currentDayOfMonth = -1;
                // null entry shows the "no departures for current date" row
                _items.add(null);
            }

            for (Departure departure : departures)
            {
                Date departureTime = getMostPreciseDepartureTimeFor(departure);
                int dayOfMonth = getDayOfMonth(departureTime);

                if (dayOfMonth != currentDayOfMonth)
                {
                    // The header text uses the scheduled date, while the day comparison above uses
                    // the real-time date when present.
                    _items.add(getFormattedDateForListSeparator(departure.getDepartureDate()));
                }

                _items.add(departure);
                currentDayOfMonth = dayOfMonth;
            }
        }
    }

    private int getDayOfMonth(Date date)
    {
        // Uses the default time zone, so day boundaries follow the device's settings.
        Calendar departureCalendar = Calendar.getInstance();
        departureCalendar.setTime(date);
        return departureCalendar.get(Calendar.DAY_OF_MONTH);
    }

    private Date getMostPreciseDepartureTimeFor(Departure departure)
    {
        return departure.getRealTimeDepartureDate() != null ? departure.getRealTimeDepartureDate() : departure.getDepartureDate();
    }

    private String getFormattedDateForListSeparator(Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());

        if (date != null)
        {
            return dateFormat.format(date);
        }

        // A missing date is shown as today's date.
        return dateFormat.format(new Date());
    }

    /**
     * Does nothing while the queue is empty or a broadcast is still running. The result receiver
     * calls this again once each broadcast completes.
     */
    private synchronized void broadcastNext()
    {
        if (!_broadcasting && !_intentsToBroadcastQueue.isEmpty())
        {
            _broadcasting = true;
            // No receiver permission is set, and the initial result code is RESULT_OK. The result
            // receiver above re-enters this method when the broadcast completes.
            context.sendOrderedBroadcast(_intentsToBroadcastQueue.poll(), null, _broadcastReceiver, null, Activity.RESULT_OK, null,
                    null);
        }
    }
}
