/*
 * Fills the detail view for one leg of a trip: the line and direction label, planned and real-time
 * departure and arrival times, station names, travel time and the wait before the next leg. It
 * also fills status rows for cancellation, congestion, deviations, notes and booking.
 * renderTripPoint only ever makes these optional rows and times visible and never hides them, so
 * it expects a freshly inflated view. The next leg is read only for its waiting time. Legs with
 * the transportation type "Gange" get the walk label, their own duration strings and no
 * route-details link.
 */
package no.priteria.routeplanner.common.renderer;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.model.TripPoint;

public class TripRenderer extends Renderer {
    /**
     * One loader obtained at construction from the given context and reused for every leg icon.
     */
    private ImageLoader imageLoader;

    public TripRenderer(Context context) {
        super(context);
        imageLoader = ImageLoader.getInstance(context);
    }

    /**
     * Same text as the list's last-updated line, but this version also makes the view visible;
     * view must be a TextView.
     */
    public void renderLastUpdated(View view) {
        ((TextView)view).setText(Html.fromHtml((context.getString(R.string.last_updated, getFormatedDateForLastUpdated(new Date())))));

        view.setVisibility(View.VISIBLE);
    }

    /**
     * view must hold every id looked up below, including the icon bar and the booking stub;
     * nextTripPoint may be null.
     */
    public void renderTripPoint(View view, TripPoint tripPoint, TripPoint nextTripPoint) {
        TripPointIconBar iconBar = view.findViewById(R.id.stop_details_icon_bar);
        // The icon bar receives the whole point and draws itself from it.
        iconBar.setTripPoint(tripPoint);
        TextView lineDestination = view.findViewById(R.id.trip_point_line_destination);
        ImageView icon = view.findViewById(R.id.trip_point_transportation_type_image);

        imageLoader.displayImage(context.getApplicationContext(), tripPoint.getInverseIconUrl(), icon, true, true, tripPoint.isMonitored());
        String type = tripPoint.getTransportationType();
        if ("Gange".equals(type)) {
            lineDestination.setText(R.string.walk);
            lineDestination.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.line_walk_background, null));
        } else {
            // The label is the line number, a space, then the towards_stop string. The line number
            // span gets the line background and text colours and the rest gets the destination
            // colour, so line "31" colours characters 0 to 2 and everything from the space onward
            // is destination-coloured. A cancelled leg is struck through across the whole label.
            SpannableString sb = new SpannableString(tripPoint.getLineNo() + " " + context.getString(R.string.towards_stop, tripPoint.getDirection()));
            sb.setSpan(new BackgroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.line_background, null)), 0, tripPoint.getLineNo().length(), 0);
            sb.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.departure_line_text, null)), 0, tripPoint.getLineNo().length(), 0);
            sb.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.departure_destination_text, null)), tripPoint.getLineNo().length(), sb.length(), 0);
            if (tripPoint.isCanceled()) {
                sb.setSpan(new StrikethroughSpan(), 0, sb.length(), 0);
            }
            lineDestination.setText(sb);
        }

        TextView plannedDepartureTime = view.findViewById(R.id.planned_departure_time);
        TextView plannedArrivalTime = view.findViewById(R.id.planned_arrival_time);
        // Planned times are filled only when present; a missing date leaves that text as the
        // layout had it.
        if (tripPoint.getDepartureDate() != null) {
            plannedDepartureTime.setText(getFormattedTime(tripPoint.getDepartureDate()));
            plannedDepartureTime.setVisibility(View.VISIBLE);
        }

        if (tripPoint.getArrivalDate() != null) {
            plannedArrivalTime.setText(getFormattedTime(tripPoint.getArrivalDate()));
            plannedArrivalTime.setVisibility(View.VISIBLE);
        }

        // A real-time departure is shown beside the planned one, and the planned time is struck
        // through by ORing in the flag.
        if (tripPoint.getRealtimeDepartureDate() != null) {
            TextView realtimeDepartureTime = view.findViewById(R.id.realtime_departure_time);
            realtimeDepartureTime.setText(getFormattedTime(tripPoint.getRealtimeDepartureDate()));
            realtimeDepartureTime.setVisibility(View.VISIBLE);
            plannedDepartureTime.setPaintFlags(plannedDepartureTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if (tripPoint.getRealtimeArrivalDate() != null) {
            TextView realtimeArrivalTime = view.findViewById(R.id.realtime_arrival_time);
            realtimeArrivalTime.setText(getFormattedTime(tripPoint.getRealtimeArrivalDate()));
            realtimeArrivalTime.setVisibility(View.VISIBLE);
            plannedArrivalTime.setPaintFlags(plannedArrivalTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        TextView fromTextView = view.findViewById(R.id.departure_station_name);
        fromTextView.setText(tripPoint.getPointName());

        TextView toTextView = view.findViewById(R.id.arrival_station_name);
        toTextView.setText(tripPoint.getPointDestinationName());

        Date departureTime = tripPoint.getDepartureDate();
        // Both dates are cut to whole minutes since the epoch before subtracting, so 10:00:59 to
        // 10:01:00 counts as 1 minute. Without both dates no travel time is shown.
        boolean timesKnown = departureTime != null && tripPoint.getArrivalDate() != null;
        int traveltime = timesKnown ? (int) (tripPoint.getArrivalDate().getTime() / (60 * 1000) - departureTime.getTime() / (60 * 1000)) : 0;
        TextView travel = view.findViewById(R.id.traveltime);
        travel.setVisibility(View.VISIBLE);

        if (!timesKnown) {
            travel.setVisibility(View.GONE);
        } else if (traveltime > 59) {
            int hours = traveltime / 60;
            int minutes = traveltime % 60;
            if ("Gange".equals(type)) {
                if (minutes != 0) {
                    travel.setText(context.getResources().getQuantityString(R.plurals.trip_walking_time_x_hours_and_y_min, hours, hours , minutes));
                } else {
                    travel.setText(context.getResources().getQuantityString(R.plurals.trip_walking_time_x_hours, hours, hours));
                }
            } else {
                if (minutes != 0) {
                    travel.setText(context.getResources().getQuantityString(R.plurals.trip_travel_time_x_hours_and_y_min, hours, hours, minutes));
                } else {
                    travel.setText(context.getResources().getQuantityString(R.plurals.trip_travel_time_x_hours, hours, hours));
                }
            }
        } else if (traveltime >= 1) {
            if ("Gange".equals(type)) {
                travel.setText(context.getString(R.string.trip_walking_time_min, traveltime));
            } else {
                travel.setText(context.getString(R.string.trip_travel_time_min, traveltime));
            }
        } else {
            if ("Gange".equals(type)) {
                travel.setVisibility(View.GONE);
            } else {
                travel.setText(context.getString(R.string.trip_travel_time_lt_1_min));
            }
        }

        // Walking legs hide the route-details link; all other legs get it underlined.
        if ("Gange".equals(type)) {
            view.findViewById(R.id.show_route_details).setVisibility(View.GONE);
        } else {

            TextView showRouteDetailsView = view.findViewById(R.id.show_route_details);
            showRouteDetailsView.setPaintFlags(showRouteDetailsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        // The wait comes from the next leg and is shown only when that leg isn't a walk and the
        // wait is positive. For example, 75 gives 1 hour and 15 min, 60 gives the hours-only
        // string and 45 gives the minutes string.
        if (nextTripPoint != null && !"Gange".equals(nextTripPoint.getTransportationType())) {
            int waitingTime = nextTripPoint.getWaitingTime();
            if (waitingTime > 0) {
                TextView waitingTimeView = view.findViewById(R.id.waitingtime);
                if (waitingTime > 59) {
                    int hours = waitingTime / 60;
                    int minutes = waitingTime % 60;
                    if (minutes != 0) {
                        waitingTimeView.setText(context.getResources().getQuantityString(R.plurals.wait_for_x_hours_and_y_min, hours, hours, minutes));
                    } else {
                        waitingTimeView.setText(context.getResources().getQuantityString(R.plurals.wait_for_x_hours, hours, hours));
                    }
                } else {
                    waitingTimeView.setText(context.getString(R.string.wait_for_x_min, waitingTime));
                }
                waitingTimeView.setVisibility(View.VISIBLE);
            }
        }

        // A cancellation reveals the warning row and strikes through the planned times, both
        // station names and the travel time.
        if (tripPoint.isCanceled()) {
            view.findViewById(R.id.cancelled_warning_row).setVisibility(View.VISIBLE);
            TextView plannedDepartureTextView = view.findViewById(R.id.planned_departure_time);
            plannedDepartureTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            TextView departureStationNameTextView = view.findViewById(R.id.departure_station_name);
            departureStationNameTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            TextView plannedArrivalTextView = view.findViewById(R.id.planned_arrival_time);
            plannedArrivalTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            TextView arrivalStationNameTextView = view.findViewById(R.id.arrival_station_name);
            arrivalStationNameTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            TextView travelTimeTextView = view.findViewById(R.id.traveltime);
            travelTimeTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // A congested leg only reveals its warning row; no text here depends on it.
        if (tripPoint.isIncongested()) {
            view.findViewById(R.id.congestion_warning_row).setVisibility(View.VISIBLE);
        }

        // Each message list that is non-null and non-empty is joined with newlines and no trailing
        // newline, so ["A","B"] becomes "A\nB", and its row is shown. The same pattern repeats for
        // from-notes, to-deviations, to-notes, general deviations and notes.
        List<String> fromDeviations = tripPoint.getFromDeviations();
        if (fromDeviations != null && fromDeviations.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fromDeviations.size(); i++) {
                sb.append(fromDeviations.get(i));
                if (i < fromDeviations.size() - 1) {
                    sb.append("\n");
                }
            }
            TextView textView = view.findViewById(R.id.from_deviation_text);
            textView.setText(sb);
            view.findViewById(R.id.from_deviation_row).setVisibility(View.VISIBLE);
        }

        List<String> fromNotes = tripPoint.getFromNotes();
        if (fromNotes != null && fromNotes.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fromNotes.size(); i++) {
                sb.append(fromNotes.get(i));
                if (i < fromNotes.size() - 1) {
                    sb.append("\n");
                }
            }
            TextView textView = view.findViewById(R.id.from_note_text);
            textView.setText(sb);
            view.findViewById(R.id.from_note_row).setVisibility(View.VISIBLE);
        }

        List<String> toDeviations = tripPoint.getToDeviations();
        if (toDeviations != null && toDeviations.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < toDeviations.size(); i++) {
                sb.append(toDeviations.get(i));
                if (i < toDeviations.size() - 1) {
                    sb.append("\n");
                }
            }
            TextView textView = view.findViewById(R.id.to_deviation_text);
            textView.setText(sb);
            view.findViewById(R.id.to_deviation_row).setVisibility(View.VISIBLE);
        }

        List<String> toNotes = tripPoint.getToNotes();
        if (toNotes != null && toNotes.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < toNotes.size(); i++) {
                sb.append(toNotes.get(i));
                if (i < toNotes.size() - 1) {
                    sb.append("\n");
                }
            }
            TextView textView = view.findViewById(R.id.to_note_text);
            textView.setText(sb);
            view.findViewById(R.id.to_note_row).setVisibility(View.VISIBLE);
        }

        List<String> deviations = tripPoint.getDeviations();
        if (deviations != null && deviations.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < deviations.size(); i++) {
                sb.append(deviations.get(i));
                if (i < deviations.size() - 1) {
                    sb.append("\n");
                }
            }
            TextView textView = view.findViewById(R.id.deviation_text);
            textView.setText(sb);
            view.findViewById(R.id.deviation_row).setVisibility(View.VISIBLE);
        }

        List<String> notes = tripPoint.getNotes();
        // A walk whose start and destination names match gets the find_correct_destination note,
        // added only once. A null list is replaced by a new local list; otherwise the note is
        // added to the list getNotes returned.
        if ("Gange".equals(tripPoint.getTransportationType()) && tripPoint.getPointName().equals(tripPoint.getPointDestinationName())) {
            String correctDestination = context.getString(R.string.find_correct_destination);
            if (notes == null) {
                notes = new ArrayList<String>();
            }
            if (!notes.contains(correctDestination)) {
                notes.add(correctDestination);
            }
        }

        if (notes != null && notes.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < notes.size(); i++) {
                sb.append(notes.get(i));
                if (i < notes.size() - 1) {
                    sb.append("\n");
                }
            }
            TextView textView = view.findViewById(R.id.note_text);
            textView.setText(sb);
            view.findViewById(R.id.note_row).setVisibility(View.VISIBLE);
        }


        if (tripPoint.getBooking() != null) {
            // The booking layout is inflated from its ViewStub only when the leg has a booking.
            // Inflating removes the stub from the hierarchy, so this can run only once per view.
            ViewStub stub = view.findViewById(R.id.booking_stub);
            View inflated = stub.inflate();
            TextView bookingInfo = inflated.findViewById(R.id.booking_text);
            bookingInfo.setText(context.getString(R.string.booking_label_suffix) + " " + tripPoint.getBooking().getNote());
        }
    }

    /**
     * Formats a leg time with time_format in the default locale. Null falls back to the current
     * time, though every caller here passes a non-null date.
     */
    private String getFormattedTime(Date date) {
        SimpleDateFormat sdr = new SimpleDateFormat(context.getString(R.string.time_format), Locale.getDefault());

        if (date != null) {
            return sdr.format(date);
        }

        return sdr.format(new Date());
    }

    /**
     * Same formatting as getFormattedTime, used for the last-updated stamp.
     */
    private String getFormatedDateForLastUpdated(Date date) {
        SimpleDateFormat sdr = new SimpleDateFormat(context.getString(R.string.time_format), Locale.getDefault());

        if (date != null) {
            return sdr.format(date);
        }

        return sdr.format(new Date());
    }
}
