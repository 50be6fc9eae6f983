/*
 * Renders the route-detail screen: one row per stop, notes and booking hints under each stop, and
 * a header with route name, date and a summary of travel time, stop count and fare category.
 * renderRouteDetailPoint is called once per stop and remembers the first initial stop's row in
 * fromView. renderRouteInfo then queues a scroll to that row, so the points must be rendered
 * before the queued runnable runs for any scroll to happen. Missing dates are formatted as the
 * current time.
 */
package no.priteria.routeplanner.common.renderer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.activity.RouteDetailsActivity;
import no.priteria.routeplanner.common.listener.onclick.ShowBusStopActivityClickListener;
import no.priteria.routeplanner.common.util.DimensionUtil;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.model.Booking;
import no.priteria.routeplanner.model.Note;
import no.priteria.routeplanner.model.RouteDetailPoint;
import no.priteria.routeplanner.model.RouteDetailResult;

public class RouteDetailRenderer extends Renderer {

    protected ImageLoader imageLoader;
    /**
     * First row rendered with isInitialStop set; later initial stops do not replace it. Shared
     * between renderRouteDetailPoint and the scroll queued in renderRouteInfo, and if it stays
     * null no scroll happens.
     */
    private View fromView = null;

    public RouteDetailRenderer(Context context) {
        super(context);
        this.imageLoader = ImageLoader.getInstance(context);
    }

    public void renderRouteDetailPoint(LayoutInflater inflater, LinearLayout resultLayout, RouteDetailPoint routeDetailPoint, boolean isInitialStop, boolean noBoardingNotes, ShowBusStopActivityClickListener clickListener) {
        // Inflated without a parent, so the root's XML layout_ attributes are not applied; the row
        // is attached by addView at the end.
        View routeDetailPointView = inflater.inflate(R.layout.view_route_detail_point, null);
        routeDetailPointView.setOnClickListener(clickListener);
        TextView routePointTime = routeDetailPointView.findViewById(R.id.route_detail_point_time);
        routePointTime.setText(getFormattedTime(routeDetailPoint.getDate()));
        TextView routeDetailPointRealTimeText = routeDetailPointView.findViewById(R.id.route_detail_point_realtime);
        // With a real-time date both times are shown and the scheduled one is struck through. The
        // flag is ORed in, so existing paint flags are kept.
        if(routeDetailPoint.getRealtimeDate() != null) {
            routeDetailPointRealTimeText.setText(getFormattedTime(routeDetailPoint.getRealtimeDate()));
            routeDetailPointRealTimeText.setVisibility(View.VISIBLE);
            routePointTime.setPaintFlags(routePointTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        TextView routeDetailPointName = routeDetailPointView.findViewById(R.id.route_detail_point_name);
        routeDetailPointName.setText(routeDetailPoint.getStationName());

        // The initial stop is emphasised by setting both times and the name to 20 sp bold.
        if(isInitialStop) {
            routeDetailPointRealTimeText.setTextSize(20);
            routeDetailPointRealTimeText.setTypeface(null, Typeface.BOLD);
            routePointTime.setTextSize(20);
            routePointTime.setTypeface(null, Typeface.BOLD);
            routeDetailPointName.setTextSize(20);
            routeDetailPointName.setTypeface(null, Typeface.BOLD);

            if (fromView == null) {
                fromView = routeDetailPointView;
            }
        }

        List<Note> notes = routeDetailPoint.getRoutePointNotes();
        if (notes == null) {
            notes = new ArrayList<>();
        }

        // Cancellation strikes through the name and time and prepends a "situation" note.
        // Congestion is prepended afterwards, so with both set the order is congestion,
        // cancellation, then the point's own notes.
        if (routeDetailPoint.isCancelled()) {
            routeDetailPointName.setPaintFlags(routeDetailPointName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            routePointTime.setPaintFlags(routePointTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            notes.add(0, new Note(context.getString(R.string.cancellation), "situation"));
        }
        if (routeDetailPoint.isCongested()) {
            notes.add(0, new Note(context.getString(R.string.congestion), "situation"));
        }
        // At most one boarding note is added, at the end. A point with no departure date gets
        // no-boarding; otherwise a point with no arrival date gets no-alighting. Setting
        // noBoardingNotes suppresses both.
        if (!noBoardingNotes) {
            if (routeDetailPoint.getDepartureDate() == null) {
                notes.add(new Note(context.getString(R.string.no_boarding), "note"));
            } else if (routeDetailPoint.getArrivalDate() == null) {
                notes.add(new Note(context.getString(R.string.no_alighting), "note"));
            }
        }

        // The notes container is only filled when there is something to show, and the booking
        // always comes after all notes.
        if (!notes.isEmpty() || routeDetailPoint.getBooking() != null) {
            LinearLayout notesHolder = routeDetailPointView.findViewById(R.id.route_detail_point_notes);
            for (Note note : notes) {
                renderPointNote(note, notesHolder);
            }

            if (routeDetailPoint.getBooking() != null) {
                renderPointBooking(routeDetailPoint.getBooking(), notesHolder);
            }
        }

        resultLayout.addView(routeDetailPointView);

    }

    /**
     * renderBooking already adds the view to the layout; this only restyles it to match the point
     * notes.
     */
    private void renderPointBooking(Booking booking, LinearLayout layout) {

        View bookingView = renderBooking(layout, booking);
        // Padding values here are raw pixels, not dp.
        bookingView.setBackgroundColor(Color.TRANSPARENT);
        bookingView.setPadding(8,0,8,8);
    }


    private void renderPointNote(Note note, LinearLayout layout) {
        // Unlike renderNote, this inflates with the parent for layout params and clears the
        // container's background and padding so notes sit flush inside a stop row. Info notes here
        // use note_info rather than main_note_text.
        View noteLayout = LayoutInflater.from(this.context).inflate(R.layout.view_note, layout, false);

        TextView text = noteLayout.findViewById(R.id.view_note_text);
        text.setText(note.getText());

        LinearLayout linearLayout = noteLayout.findViewById(R.id.trip_point_transportation_type_container);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setPadding(8,0,8,8);

        // The type "situation", in any letter case, selects the warning icon and colour; every
        // other type, including null, gets the info style.
        if ("situation".equalsIgnoreCase(note.getType()))  {
            noteLayout.findViewById(R.id.view_note_warn_icon).setVisibility(View.VISIBLE);
             text.setTextColor(context.getResources().getColor(R.color.note_warn));
        } else {
            noteLayout.findViewById(R.id.view_note_info_icon).setVisibility(View.VISIBLE);
            text.setTextColor(context.getResources().getColor(R.color.note_info));
        }
        layout.addView(noteLayout);
    }

    public void renderNote(LayoutInflater inflater, LinearLayout layout, Note note) {
        // Standalone note for the general notes area: inflated without a parent, keeping the
        // layout's own background and padding.
        View v = inflater.inflate(R.layout.view_note, null);

        TextView text = v.findViewById(R.id.view_note_text);
        text.setText(note.getText());
        if ("situation".equalsIgnoreCase(note.getType()))  {
            v.findViewById(R.id.view_note_warn_icon).setVisibility(View.VISIBLE);
            text.setTextColor(context.getResources().getColor(R.color.note_warn));
        } else {
            v.findViewById(R.id.view_note_info_icon).setVisibility(View.VISIBLE);
            text.setTextColor(context.getResources().getColor(R.color.main_note_text));
        }
        layout.addView(v);
    }

    /**
     * Returns the added view so callers such as renderPointBooking can restyle it. The info icon
     * slot is reused with the booking drawable and pushed down by an extra 2 dp of top padding.
     */
    public View renderBooking(LinearLayout layout, Booking booking) {
        LinearLayout overviewView = (LinearLayout) View.inflate(layout.getContext(), R.layout.view_note, null);
        ImageView icon = overviewView.findViewById(R.id.view_note_info_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setPadding(icon.getPaddingLeft(), icon.getPaddingTop() + DimensionUtil.convertDpToPx(2), icon.getPaddingRight(), icon.getPaddingBottom());

        String text = layout.getContext().getString(R.string.booking_label_suffix) + " "+ booking.getNote();
        ((TextView) overviewView.findViewById(R.id.view_note_text)).setText(text);
        icon.setImageResource(R.drawable.ic_booking);
        layout.addView(overviewView);

        return overviewView;
    }

    public void renderRouteInfo(RouteDetailsActivity activity, RouteDetailResult result) {
        ImageView imageView = activity.findViewById(R.id.route_details_type_image);
        imageLoader.displayImage(activity.getApplicationContext(), result.getTransportIcon(), imageView);

        TextView route = activity.findViewById(R.id.route_details_route);
        route.setText(getRouteInformation(result.getRoutename(), result.getDestination()));

        TextView date = activity.findViewById(R.id.route_details_date);
        date.setText(getFormattedDate(result.getDeparture()));

        // Both instants are truncated to whole minutes before subtracting, so the result counts
        // minute boundaries crossed: departure 10:00:50 and arrival 10:05:10 give 5, though only 4
        // min 20 s pass. Both dates must be non-null here.
        int minutes = (int) (result.getArrival().getTime() / (1000 * 60) - result.getDeparture().getTime() / (1000 * 60));


        TextView description = activity.findViewById(R.id.route_detail_metadata);
        // The pieces are joined directly; the stops string carries its own leading space and
        // trailing ". ".
        String fmt = getTravelTimeString(minutes)
                + getTravelStopsString(result.getRouteDetailPoints().size())
                + getTravelTransporterString(result.getFareProductCategory());
        description.setText(fmt);

        final ScrollView routeDetailScrollView = activity.findViewById(R.id.view_route_detail_scroll_view);

        activity.findViewById(R.id.route_details_header).setVisibility(View.VISIBLE);

        // Queued with post so it runs after this call returns, once layout has given fromView real
        // bounds. The target y is bottom minus 1.5 times height, which is half a row above the
        // initial stop's top: bottom 900 and height 100 scroll to 750.
        routeDetailScrollView.post(new Runnable() {
            public void run() {
                if(fromView != null) {
                    routeDetailScrollView.scrollTo(0, fromView.getBottom() - Math.round(1.5F * fromView.getHeight()));
                }
            }
        });

    }

    protected String getFormattedDate(Date date) {
        // A null date falls back to the current date.
        if (date != null) {
            return DateFormat.format(this.context.getString(R.string.date_format), date).toString();
        } else {
            return DateFormat.format(this.context.getString(R.string.date_format), new Date()).toString();
        }
    }

    protected String getFormattedTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(this.context.getString(R.string.time_format), Locale.getDefault());
        // A null date formats as the current time, so a point without a date still shows a time.
        if (date != null) {
            return sdf.format(date);
        } else {
            return sdf.format(new Date());
        }
    }

    private String getRouteInformation(String name, String destination) {
        // The trailing ", " is part of the returned text, ahead of the metadata line.
        return name + " " + String.format(this.context.getString(R.string.towards_stop), destination) + ", ";
    }

    private String getTravelTransporterString(String fareProductCategory) {
        return String.format(this.context.getString(R.string.route_transporter), fareProductCategory);
    }

    private String getTravelStopsString(int stops) {
        // Counts above 1 use the plural "stops" resource, while 0 and 1 use the singular "stop";
        // the result always starts with a space and ends with ". ".
        return stops > 1 ? " " + stops + " " + this.context.getString(R.string.stops) + ". " : " " + stops + " " + this.context.getString(R.string.stop) + ". ";
    }

    private String getTravelTimeString(int minutes) {
        // From 60 minutes up, the value is split into hours and remaining minutes, and the plural
        // form is chosen by the hour count: 135 gives 2 hours and 15 min. Below 60, including 0,
        // the plain minutes string is used.
        if (minutes > 59) {
            int hours = minutes / 60;
            minutes = minutes % 60;
            return this.context.getResources().getQuantityString(R.plurals.trip_travel_time_x_hours_and_y_min, hours, hours, minutes);
        }

        return String.format(this.context.getString(R.string.trip_travel_time_min), minutes);
    }
}
