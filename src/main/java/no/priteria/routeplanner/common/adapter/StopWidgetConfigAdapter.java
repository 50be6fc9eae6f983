/*
 * Lists favourites as rows with a title and a summary of stops and lines, where each favourite is
 * a single Station or a StationGroup, and reports row clicks to an ItemClickListener by adapter
 * position. onBindViewHolder reduces both kinds to a title, a stop count and a line list.
 * updateViews turns these into an HTML summary and wires the click. The constructor also chooses
 * once between showing the list and showing the empty-favourites view.
 */
package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Provides views to display items in RecyclerView of favourites stops.
 */
public class StopWidgetConfigAdapter extends RecyclerView.Adapter<StopWidgetConfigAdapter.ViewHolder> {

    /**
     * Any element that is not a Station is cast to StationGroup when bound, so only these two
     * types may appear.
     */
    private List<Object> favourites;
    private ItemClickListener listener;
    private Context context;

    public interface ItemClickListener {
        void onClick(int position);
    }

    /**
     * Viewholder for a single favourite item
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View mainView;
        private TextView titleView;
        private TextView stopsLinesView;

        ViewHolder(View view) {
            super(view);
            mainView = view;
            // The row layout's icon is hidden for every favourite.
            mainView.findViewById(R.id.icon_image_view).setVisibility(View.GONE);
            titleView = view.findViewById(R.id.stop_title_text);
            stopsLinesView = view.findViewById(R.id.lines_stops_text);
        }
    }

    public StopWidgetConfigAdapter(Context context, List<Object> favourites, RecyclerView recyclerConfigView, View emptyFavouritesView, ItemClickListener listener) {
        this.context = context;
        this.favourites = favourites;
        this.listener = listener;

        // Visibility is decided only here, so later changes to the list do not switch between the
        // two views.
        if (favourites.isEmpty()) {
            recyclerConfigView.setVisibility(View.GONE);
            emptyFavouritesView.setVisibility(View.VISIBLE);
        } else {
            recyclerConfigView.setVisibility(View.VISIBLE);
            emptyFavouritesView.setVisibility(View.GONE);
        }
    }

    @Override
    public StopWidgetConfigAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_favorite_stop, parent, false);

        return new StopWidgetConfigAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StopWidgetConfigAdapter.ViewHolder holder, int position) {
        Object favourite = favourites.get(position);
        if (favourite instanceof Station) {
            Station station = (Station) favourite;
            // A single station counts as one stop and shows the lines chosen for it.
            updateViews(station.getName(), 1, station.getSelectedLines(), holder);
        } else {
            StationGroup group = (StationGroup) favourite;
            // A group passes its station count and an empty line list, so a group always falls
            // through to the all-lines text.
            updateViews(group.getName(), group.getStations().size(), new ArrayList<String>(), holder);
        }
    }

    @Override
    public int getItemCount() {
        return favourites.size();
    }

    private void updateViews(String title, int numStops, List<String> selectedLines, final ViewHolder holder) {
        holder.titleView.setText(title);

        StringBuilder stopsAndLines = new StringBuilder();
        stopsAndLines.append(context.getResources().getString(R.string.station_stops, numStops));
        stopsAndLines.append(" ");
        // An empty selection means no line filter, so the all-lines text is used.
        if (selectedLines.isEmpty()) {
            stopsAndLines.append(context.getResources().getString(R.string.station_lines_all));
        } else {
            // The plural form is chosen from the number of lines, and the joined names fill the
            // string, for example ["1", "4"] gives quantity 2 and "1, 4".
            stopsAndLines.append(context.getResources().getQuantityString(R.plurals.station_lines, selectedLines.size(), TextUtils.join(", ", selectedLines)));

        }
        // The combined text is parsed as HTML, so markup in the string resources is rendered
        // instead of shown literally.
        holder.stopsLinesView.setText(Html.fromHtml(stopsAndLines.toString()));

        holder.mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that moved after binding reports
                // its current index.
                listener.onClick(holder.getAdapterPosition());
            }
        });
    }
}
