/*
 * Builds the rows of a departures list inside a caller-supplied LinearLayout: a date separator, a
 * placeholder when nothing departs, and one row per departure. Each renderDeparture call inflates
 * a row and fills in its time, coloured route-and-destination label, icon, optional source-stop
 * name, occupancy, deviation, note and booking sections. Only then does it append the row, so rows
 * appear in call order. Times close to lastUpdated show as a relative countdown and later ones as
 * clock times.
 */
package no.priteria.routeplanner.common.renderer;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.AbstractDeparturesActivity;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.model.Departure;
import no.priteria.routeplanner.model.Station;

public class DepartureRenderer extends Renderer {
    /**
     * Reference instant for the countdown in setDepartureTime. Rows are measured against this
     * value rather than the device clock, and the class has no setter for it, so countdowns only
     * change with a renderer built from a newer time.
     */
    private Date lastUpdated;

    public DepartureRenderer(Context context, Date lastUpdated) {
        super(context);
        this.lastUpdated = lastUpdated;
    }

    public void renderDepartureDate(LayoutInflater inflater, Date date, LinearLayout resultLayout) {
        // Inflated with the parent only for layout params (attachToRoot false), so the explicit
        // addView below is the one attachment.
        View dateSeparator = inflater.inflate(R.layout.list_date_section, resultLayout, false);
        String strDate = getFormattedDateForListSeparator(date);
        ((TextView) dateSeparator.findViewById(R.id.time_date)).setText(strDate);
        resultLayout.addView(dateSeparator);
    }

    public void renderNoDeparture(LayoutInflater inflater, LinearLayout resultLayout) {
        View v = inflater.inflate(R.layout.view_no_departures, resultLayout ,false);
        resultLayout.addView(v);
    }

    public void renderDeparture(LayoutInflater inflater, Departure d, Map<String, Station> stationMap,
                                LinearLayout resultLayout, View.OnClickListener onClick, AbstractDeparturesActivity activity) {
        View departureView = inflater.inflate(R.layout.view_stop_details_departures, resultLayout ,false);
        departureView.setOnClickListener(onClick);

        TextView time = departureView.findViewById(R.id.text_departure_time);

        setDepartureTime(time, d);

        // Route and destination share one string so spans can style them apart: characters from 0
        // up to the route length get the line background and text colour, and the rest, including
        // the separating space, gets the destination colour. Example: route "31" and destination
        // "Centre" give "31 Centre", with spans 0–2 for the line and 2–9 for the destination.
        SpannableString lineAndDest = new SpannableString(d.getRoute() + " " + d.getDestination());
        lineAndDest.setSpan(
                new BackgroundColorSpan(activity.getResources().getColor(R.color.line_background)),
                0,
                d.getRoute().length(), 0);
        lineAndDest.setSpan(
                new ForegroundColorSpan(activity.getResources().getColor(R.color.departure_line_text)),
                0,
                d.getRoute().length(), 0);
        lineAndDest.setSpan(
                new ForegroundColorSpan(activity.getResources().getColor(R.color.departure_destination_text)),
                d.getRoute().length(),
                lineAndDest.length(), 0);

        if(d.isCancelled()) {
            // Strikes through the whole label, route and destination alike, on top of the colour
            // spans.
            lineAndDest.setSpan(new StrikethroughSpan(), 0, lineAndDest.length(), 0);
        }

        TextView lineAndDestination = departureView.findViewById(R.id.text_route_destination);
        lineAndDestination.setText(lineAndDest);

        ImageView transportationImage = departureView.findViewById(R.id.image_transportation_type);
        // The spinner animation is started on the icon view before it is handed to the shared
        // ImageLoader, which fills it from the departure's icon URL using the application context.
        transportationImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.spinner));
        ImageLoader imageLoader = ImageLoader.getInstance(activity.getApplicationContext());
        imageLoader.displayImage(activity.getApplicationContext(), d.getIconUrl(), transportationImage, true, true, d.isMonitored());

        // Edits the existing layout params object in place, making the icon a square of
        // icon_border_size; getDimension returns pixels, truncated by the int cast.
        ViewGroup.LayoutParams params = transportationImage.getLayoutParams();
        params.width = (int) activity.getResources().getDimension(R.dimen.icon_border_size);
        params.height = (int) activity.getResources().getDimension(R.dimen.icon_border_size);

        // The source-stop line is only considered when departures come from more than one stop.
        // d.getStopId() must then be a key of stationMap, and the line shows only when that
        // station's name differs from the activity's stop name.
        if (stationMap.size() > 1) {
            Station station = stationMap.get(d.getStopId());
            if(!station.getName().equals(activity.getStopName())) {
                TextView platformNameText = departureView.findViewById(R.id.departure_stop_name);
                platformNameText.setText(activity.getString(R.string.from).toLowerCase() + " " + station.getName());
                platformNameText.setVisibility(View.VISIBLE);
            }
        }

        // Sets the time view's paint flags to strikethrough alone rather than adding it to the
        // existing flags.
        if (d.isCancelled()) {
            ((TextView) departureView.findViewById(R.id.text_departure_time)).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The occupancy value supplies both the icon and a label. The label becomes the content
        // description on every API level and a tooltip only from API 26 (O), where setTooltipText
        // exists.
        if (d.getOccupancy() != null) {
            ImageView occupancyIndicator = departureView.findViewById(R.id.imageview_occupancy_indicator);
            occupancyIndicator.setVisibility(View.VISIBLE);
            occupancyIndicator.setImageResource(d.getOccupancy().drawableRes);
            String contentDescription = context.getString(d.getOccupancy().labelRes);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                occupancyIndicator.setTooltipText(contentDescription);
            }
            occupancyIndicator.setContentDescription(contentDescription);
        }

        List<String> fromDeviations = d.getFromDeviations();

        // Entries are joined with a newline between them and none after the last; the row is only
        // made visible when the list has at least one entry.
        if (fromDeviations != null && fromDeviations.size() != 0) {
            StringBuilder fromDeviationsTotal = new StringBuilder();
            for(int i = 0; i < fromDeviations.size(); ++i) {
                fromDeviationsTotal.append(fromDeviations.get(i));
                if (i < fromDeviations.size() - 1) {
                    fromDeviationsTotal.append("\n");
                }
            }
            ((TextView) departureView.findViewById(R.id.from_deviation_text)).setText(fromDeviationsTotal);
            departureView.findViewById(R.id.from_deviation_row).setVisibility(View.VISIBLE);
        }

        List<String> fromNotes = d.getFromNotes();
        // Same newline join and visibility rule as the from-deviations above, applied to the
        // from-notes.
        if (fromNotes != null && fromNotes.size() != 0) {
            StringBuilder fromNotesTotal = new StringBuilder();
            for(int i = 0; i < fromNotes.size(); ++i) {
                fromNotesTotal.append(fromNotes.get(i));
                if (i < fromNotes.size() - 1) {
                    fromNotesTotal.append("\n");
                }
            }
            ((TextView) departureView.findViewById(R.id.from_note_text)).setText(fromNotesTotal);
            departureView.findViewById(R.id.from_note_row).setVisibility(View.VISIBLE);
        }

        // A null list is replaced by an empty one so the entries below can be prepended; a
        // non-null list returned by getDeviations is modified in place.
        List<String> deviations = d.getDeviations();
        if (deviations == null) {
            deviations = new ArrayList<>();
        }

        // Both entries go in at index 0 with congestion inserted last, so a cancelled and
        // congested departure lists congestion, then cancellation, then its own deviations. The
        // deviation row can therefore appear even when the departure has no deviations of its own.
        if (d.isCancelled()) {
            deviations.add(0, activity.getString(R.string.cancellation));
        }
        if (d.isIncongestion()) {
            deviations.add(0, activity.getString(R.string.congestion));
        }

        if (deviations.size() != 0) {
            StringBuilder deviationsTotal = new StringBuilder();
            for(int i = 0; i < deviations.size(); ++i) {
                deviationsTotal.append(deviations.get(i));
                if (i < deviations.size() - 1) {
                    deviationsTotal.append("\n");
                }
            }
            ((TextView) departureView.findViewById(R.id.deviation_text)).setText(deviationsTotal);
            departureView.findViewById(R.id.deviation_row).setVisibility(View.VISIBLE);
        }

        List<String> notes = d.getNotes();
        if (notes != null && notes.size() != 0) {
            StringBuilder notesTotal = new StringBuilder();
            for(int i = 0; i < notes.size(); ++i) {
                notesTotal.append(notes.get(i));
                if (i < notes.size() - 1) {
                    notesTotal.append("\n");
                }
            }
            ((TextView) departureView.findViewById(R.id.note_text)).setText(notesTotal);
            departureView.findViewById(R.id.note_row).setVisibility(View.VISIBLE);
        }

        // The booking section lives in a ViewStub that is inflated only when a booking exists.
        // Inflating replaces the stub, so it works once per row; every row here is freshly
        // inflated.
        if (d.getBooking() != null) {
            ViewStub bookingStub = departureView.findViewById(R.id.booking_stub);
            View bookingView = bookingStub.inflate();
            String bookingText = context.getString(R.string.booking_label_suffix) + " " + d.getBooking().getNote();
            ((TextView) bookingView.findViewById(R.id.booking_text)).setText(bookingText);
        }

        resultLayout.addView(departureView);
    }

    private void setDepartureTime(TextView timeView, Departure departure) {
        // A departure without a real-time date falls back to its scheduled date and keeps the
        // default text colour; only real-time values get the monitored colour.
        boolean monitored = true;
        Date realTimeDate = departure.getRealTimeDepartureDate();
        if(realTimeDate == null) {
            monitored = false;
            realTimeDate = departure.getDepartureDate();
        }
        String time = null;
        // Seconds between the shown departure and lastUpdated. A departure already past gives a
        // negative value, which falls into the "now" branch.
        int secondsUntilDeparture = (int) (realTimeDate.getTime() - lastUpdated.getTime()) / 1000;
        // Up to 45 s shows "now". From 46 to 544 s shows whole minutes, counted after a 45 s grace
        // and rounded up: 46 s gives 1, 105 s gives 2, and 544 s gives (499/60)+1 = 9. From 545 s
        // on, time stays null and the clock time is shown.
        if(secondsUntilDeparture < 545) {
            if (secondsUntilDeparture <= 45) {
                time = context.getString(R.string.now);
            } else {
                int min = ((secondsUntilDeparture - 45) / 60) + 1;
                time = context.getString(R.string.trip_selector_heading_min_without_time, min);
            }
        }
        timeView.setText(time != null ? time : getFormattedTime(realTimeDate));

        if (monitored) {
            timeView.setTextColor(context.getResources().getColor(R.color.monitored));
        }

    }

    protected String getFormattedTime(Date date) {
        // A new formatter is built per call from the localized time_format resource and the
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(this.context.getString(R.string.time_format), Locale.getDefault());
        return sdf.format(date);
    }

    private String getFormattedDateForListSeparator(Date date) {
        SimpleDateFormat mdyFormat = new SimpleDateFormat(this.context.getString(R.string.date_format), Locale.getDefault());

        // A null date renders as today's date instead of failing.
        if (date != null) {
            return mdyFormat.format(date);
        } else {
            return mdyFormat.format(new Date());
        }
    }
}
