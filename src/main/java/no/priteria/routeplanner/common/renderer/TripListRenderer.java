/*
 * Fills the views of a trip search result list: a header with from and to and any advanced search
 * options, a "last updated" line, and one row per list item. renderTrip picks a layout by the
 * item's runtime type: a separator header, a no-trip placeholder, or a full trip row. For a full
 * trip it fills the times, duration, changes, price, status icons and strikethrough for
 * cancellations. createTransportationViewForTrips then wraps the leg chips into as many rows as
 * fit within the screen width minus the warning icon's width. The inherited context supplies
 * strings, resources and system services throughout.
 */
package no.priteria.routeplanner.common.renderer;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.model.NoTripFound;
import no.priteria.routeplanner.model.SearchOptions;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripPoint;
import no.priteria.routeplanner.model.TripSearchResult;
import no.priteria.routeplanner.model.TripSeparator;

public class TripListRenderer extends Renderer {
    /**
     * Log tag built from Class.toString, so it reads "class " followed by the fully qualified
     * class name.
     */
    private static final String TAG = TripListRenderer.class.toString();

    public TripListRenderer(Context context) {
        super(context);
    }

    /**
     * Sets the from and to texts, and rebuilds the advanced-options container only when the search
     * has advanced options. The container is made visible only in that branch, so without advanced
     * options its visibility stays as the layout set it.
     */
    public void renderTripListHeader(View view, TripSearchResult tripSearchResult) {
        TextView fromTextView = view.findViewById(R.id.trip_header_from);
        TextView toTextView = view.findViewById(R.id.trip_header_to);

        fromTextView.setText(String.format(context.getString(R.string.trip_selector_from), tripSearchResult.getFrom()));
        toTextView.setText(context.getString(R.string.trip_selector_to, tripSearchResult.getTo()));

        if(tripSearchResult.getTripSearch().hasAdvancedOptions()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout advancedOptionsContainer = view.findViewById(R.id.trip_header_advanced_options);
            // Cleared before adding, so rendering the same header view again replaces the option
            // lines instead of appending to them.
            advancedOptionsContainer.removeAllViews();

            SearchOptions advancedOptions = tripSearchResult.getAdvancedOptions();
            // Each transport type code is mapped to its display name through DataManager and then
            // joined, so two types become "label: A, B".
            if(!advancedOptions.getTransportTypes().isEmpty()) {
                List<String> transportTypes = new ArrayList<String>();
                for (String transportType : advancedOptions.getTransportTypes()) {
                    transportTypes.add(DataManager.getInstance().getTransportationType(context, transportType));
                }

                String label = context.getString(R.string.transport_types);
                addAdvancedOptionLine(inflater, advancedOptionsContainer, label + ": " + TextUtils.join(", ", transportTypes));
            }

            // Any non-zero transfer time adds one fixed line; the value itself is not shown.
            if(advancedOptions.getTransferTime() != 0) {
                addAdvancedOptionLine(inflater, advancedOptionsContainer, context.getString(R.string.transfer_time_extra));
            }

            if(!advancedOptions.getLines().isEmpty()) {
                StringBuilder builder = new StringBuilder();

                if(!advancedOptions.getLines().isEmpty()) {
                    // The plural form of the label follows the number of lines, so one line picks
                    // the singular form and three pick the plural, followed by the joined line
                    // names.
                    builder.append(context.getResources().getQuantityString(R.plurals.lines, advancedOptions.getLines().size()));

                    builder.append(": ");
                    builder.append(TextUtils.join(", ", advancedOptions.getLines()));
                }

                addAdvancedOptionLine(inflater, advancedOptionsContainer, builder.toString());
            }

            advancedOptionsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void addAdvancedOptionLine(LayoutInflater inflater, LinearLayout container, String optionText) {
        // Inflated against the container without attaching it, so the layout params come from the
        // container; it is then added and given its text.
        TextView view = (TextView) inflater.inflate(R.layout.view_trip_advanced, container, false);
        container.addView(view);
        view.setText(optionText);
    }

    /**
     * Shows the current time, formatted with time_format, inside the last_updated template, and
     * parses the result as HTML; view must be a TextView.
     */
    public void renderLastUpdated(View view) {
        ((TextView)view).setText(Html.fromHtml(String.format(context.getString(R.string.last_updated), getFormatedDateForLastUpdated(new Date()))));
    }

    /**
     * Each non-null item inflates a fresh layout against viewParent, so the passed-in view is
     * never reused; a null trip returns the passed view unchanged. The subclass checks come first,
     * so a TripSeparator or NoTripFound never reaches the full trip branch.
     */
    public View renderTrip(View view, Trip trip, ViewGroup viewParent, LayoutInflater inflater) {
        if (null != trip) {
            if (trip instanceof TripSeparator) {
                TripSeparator item = (TripSeparator) trip;
                view = inflater.inflate(R.layout.list_item_section, viewParent, false);

                // Prevent click/longclick/longclickable behaviour on header-row
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                final TextView sectionView = view.findViewById(R.id.time_date);
                sectionView.setText(item.getHeader());

            } else if (trip instanceof NoTripFound){
                view = inflater.inflate(R.layout.view_no_departures, viewParent, false);
            } else {
                view = inflater.inflate(R.layout.list_item_three_lines, viewParent, false);
                String travelDuration = "";
                Date departureDate = trip.getDepartureDate();

                // The duration text is computed only when there is a departure date. Durations
                // over 59 minutes split into hours and a remainder, so 135 gives 2 and 15; shorter
                // ones use the minutes template. A non-numeric duration is logged and leaves the
                // text empty.
                if (departureDate != null) {
                    try {
                        int durationInMinutes = Integer.parseInt(trip.getDurationInMinutes());
                        if (durationInMinutes > 59) {
                            int hours = durationInMinutes / 60;
                            int minutes = durationInMinutes % 60;
                            travelDuration = context.getResources().getString(R.string.trip_selector_heading_traveltime, hours, minutes);
                        } else {
                            travelDuration = context.getResources().getString(R.string.trip_selector_heading_traveltime_min, durationInMinutes);
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "An error occurred", e);
                    }

                }

                // Setting trip start time
                final TextView altStartView = view.findViewById(R.id.trip_alt_start);
                // The end time is the departure plus the duration in minutes. For example, 10:50
                // plus 25 shows "10:50 - 11:15" in the time_format pattern. Without a numeric
                // duration only the start time is shown.
                if (departureDate != null) {
                    SimpleDateFormat outgoing = new SimpleDateFormat(context.getString(R.string.time_format), Locale.getDefault());
                    String startTime = outgoing.format(departureDate);
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime(departureDate);
                    try {
                        endTime.add(Calendar.MINUTE, Integer.parseInt(trip.getDurationInMinutes()));
                        altStartView.setText(startTime + " - " + outgoing.format(endTime.getTime()));
                    } catch (NumberFormatException e) {
                        altStartView.setText(startTime);
                    }
                }
                // Without fare information the price header is hidden here; the price value itself
                // is hidden further down.
                if (!trip.hasFareInformation()) {
                    view.findViewById(R.id.trip_alt_header_price).setVisibility(View.GONE);
                }

                // Setting trip travel time
                final TextView altDurationView = view.findViewById(R.id.trip_alt_travel_duration);
                altDurationView.setText(travelDuration);

                // Setting trip changes
                final TextView numChangesView = view.findViewById(R.id.trip_alt_num_changes);
                int changeCount = trip.getChangeCount();
                // Zero changes show "-" instead of 0.
                numChangesView.setText(changeCount == 0 ? "-" : "" + trip.getChangeCount());

                // Setting trip price
                final TextView priceView = view.findViewById(R.id.trip_alt_price);
                if (trip.hasFareInformation()) {
                    // A fare of exactly "0" shows "-"; any other fare string gets ",-" appended,
                    // so "35" becomes "35,-".
                    priceView.setText(trip.getTripFare().getFare().equals("0") ? "-" : trip.getTripFare().getFare() + ",-");
                } else {
                    view.findViewById(R.id.trip_alt_price).setVisibility(View.GONE);
                }

                // Showing warning image if any deviations, cancellations or congestions are present
                if (trip.hasDeviations() || trip.hasCancellations() || trip.hasCongestions()){
                    view.findViewById(R.id.image_warning).setVisibility(View.VISIBLE);
                } else {
                    // Reached only when there is no warning, so the note and booking icons never
                    // appear beside the warning icon, though both can appear together.
                    if (trip.hasNotes()){
                        view.findViewById(R.id.image_note).setVisibility(View.VISIBLE);
                    }
                    if (trip.hasBooking()){
                        view.findViewById(R.id.image_booking).setVisibility(View.VISIBLE);
                    }
                }

                // Rendering strikethrough in time, travel duration, number of changes and price, if there is a cancellation
                if (trip.hasCancellations()){
                    // The flag is ORed into the existing paint flags, so flags already set on each
                    // view are kept.
                    altStartView.setPaintFlags(altStartView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    altDurationView.setPaintFlags(altDurationView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    numChangesView.setPaintFlags(numChangesView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // The leg chips are built last, and the available width is taken from
                // image_warning in this same row view.
                createTransportationViewForTrips(view, trip.getTripPointList(), inflater);
            }
        }

        return view;
    }

    /**
     * Places one chip per drawable trip point into horizontal rows stacked in trip_points_column.
     * Each chip is added, the row is measured, and if the row reaches the available width the chip
     * moves to a fresh row after the full row is committed to the column. For example, with 400 px
     * available and 150 px chips, the third chip makes the row 450 px, so it starts a second row.
     */
    private void createTransportationViewForTrips(View view, List<TripPoint> tripPointList, LayoutInflater inflater) {
        LinearLayout tripPointColumn = view.findViewById(R.id.trip_points_column);
        ImageLoader imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        LinearLayout tripPointsRow = (LinearLayout) inflater.inflate(R.layout.trip_points_row, tripPointColumn, false);
        int availableWidth = calcluateAvailableWidth(view);

        View lastVerticalLine = null;

        for (TripPoint tripPoint : tripPointList) {
            // Only point types 2 and 1 get a chip; any other type is skipped without touching the
            // rows.
            boolean vehicleLeg = (2 == tripPoint.getPointType());
            boolean overwalk = (1 == tripPoint.getPointType());
            if (vehicleLeg || overwalk) {
                LinearLayout currentTripPoint = (LinearLayout) inflater.inflate(R.layout.view_trip_point, tripPointColumn, false);
                TextView tripPointTextView = currentTripPoint.findViewById(R.id.trip_point_text);
                ImageView tripPointImageView = currentTripPoint.findViewById(R.id.trip_point_transportation_type_image);
                // The icon URL comes from getTransportIconUrl, which subclasses can override; the
                // point's monitored flag is passed on to the loader.
                imageLoader.displayImage(context.getApplicationContext(), getTransportIconUrl(tripPoint), tripPointImageView, true, true, tripPoint.isMonitored());

                // Points of type "Gange" show the walk string on the walk background colour
                // instead of a line number.
                if ("Gange".equals(tripPoint.getTransportationType())) {
                    tripPointTextView.setText(context.getString(R.string.walk));
                    tripPointTextView.setBackgroundColor(context.getResources().getColor(R.color.line_walk_background));
                } else {
                    tripPointTextView.setText(tripPoint.getLineNo());
                }

                // Remembers this chip's separator; after the loop only the last one is hidden.
                lastVerticalLine = currentTripPoint.findViewById(R.id.trip_point_separator);
                tripPointsRow.addView(currentTripPoint);
                // measure(0, 0) passes UNSPECIFIED specs, so the measured width is the row's
                // natural width with all of its chips.
                tripPointsRow.measure(0, 0);

                if (tripPointsRow.getMeasuredWidth() >= availableWidth) {
                    // Remove last point and put in new row
                    tripPointsRow.removeView(currentTripPoint);
                    tripPointColumn.addView(tripPointsRow);
                    tripPointsRow = (LinearLayout) inflater.inflate(R.layout.trip_points_row, tripPointColumn, false);
                    tripPointsRow.addView(currentTripPoint);
                }
            }
        }

        // Hide the separator after the last shown point, if any point was shown
        if(null != lastVerticalLine) {
            lastVerticalLine.setVisibility(View.GONE);
        }

        // The last row is added only if it holds chips, so a trip with no drawable points leaves
        // the column untouched.
        if (tripPointsRow.getChildCount() > 0) {
            tripPointColumn.addView(tripPointsRow);
        }
    }

    /**
     * Hook for the chip icon URL; this class returns the point's inverse icon URL.
     */
    public String getTransportIconUrl(TripPoint tripPoint) {
        return tripPoint.getInverseIconUrl();
    }

    /**
     * Uses the full screen width from the display metrics, not the parent's width, minus the
     * natural width of the warning image. For example, a 1080 px screen and a 48 px icon give
     * 1032.
     */
    protected int calcluateAvailableWidth(View view) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        View warningImage = view.findViewById(R.id.image_warning);
        warningImage.measure(0, 0);
        return width - warningImage.getMeasuredWidth();
    }

    /**
     * Formats with time_format in the default locale; a null date falls back to the current time.
     */
    protected String getFormatedDateForLastUpdated(Date date) {
        SimpleDateFormat sdr = new SimpleDateFormat(context.getString(R.string.time_format), Locale.getDefault());

        if (date != null) {
            return sdr.format(date);
        }

        return sdr.format(new Date());
    }
}
