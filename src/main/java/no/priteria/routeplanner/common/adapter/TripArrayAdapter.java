package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import no.priteria.routeplanner.common.renderer.TripListRenderer;
import no.priteria.routeplanner.model.Trip;

/**
 * Adapter used to display {@link Trip}s
 */
public class TripArrayAdapter extends ArrayAdapter<Trip> {

    private TripListRenderer renderer;
    private LayoutInflater inflater;
    /**
     * This is the same list given to super, so its positions match getCount.
     */
    private List<Trip> items;

    /**
     *
     * @param context the current context
     * @param renderer for trip rendering
     * @param items trips to display
     */
    public TripArrayAdapter(Context context, TripListRenderer renderer, List<Trip> items) {
        // Resource 0 is never inflated because getView is overridden and defers to the renderer.
        super(context.getApplicationContext(), 0, items);
        this.renderer = renderer;
        this.items = items;
        // The inflater uses the caller's context, not the application context passed to super, so
        // views get the caller's theme.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Trip trip = items.get(position);
        //Use the renderer to build the view
        return renderer.renderTrip(convertView, trip, parent, inflater);
    }
}
