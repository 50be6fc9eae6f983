package no.priteria.routeplanner.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.listener.FavoritesListEventListener;
import no.priteria.routeplanner.model.RoutePlannerInfo;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;
import no.priteria.routeplanner.model.Trip;

/**
 * The favourites list: stations, station groups, trip searches and trips. In edit mode a row is
 * dragged by touching it; moves reorder the list given to the adapter itself. When picking a stop
 * for the route planner only stations and groups are shown.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    private final Context context;
    private final FavoritesListEventListener listener;
    private final RecyclerView recyclerView;
    private final View emptyView;
    private final boolean userIsUsingTheRoutePlanner;
    /**
     * The shown rows: the favourites list itself, or a filtered copy in route-planner mode.
     */
    private List<Object> items;
    private boolean editMode;
    private boolean hasEditedFavourites;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView stopsLinesView;

        ViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.icon_image_view);
            titleView = view.findViewById(R.id.stop_title_text);
            stopsLinesView = view.findViewById(R.id.lines_stops_text);
        }
    }

    public FavoritesAdapter(Context context, List<Object> favorites, FavoritesListEventListener listener,
                            RecyclerView recyclerView, View emptyView, boolean userIsUsingTheRoutePlanner) {
        this.context = context;
        this.listener = listener;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.userIsUsingTheRoutePlanner = userIsUsingTheRoutePlanner;
        setItems(favorites);
    }

    /**
     * Keeps the given list (not a copy), so later moves change the caller's list.
     */
    public void setFavorites(List<Object> favorites) {
        setItems(favorites);
        notifyDataSetChanged();
    }

    private void setItems(List<Object> favorites) {
        if (userIsUsingTheRoutePlanner) {
            items = new ArrayList<>();
            for (Object favourite : favorites) {
                if (favourite instanceof Station || favourite instanceof StationGroup) {
                    items.add(favourite);
                }
            }
        } else {
            items = favorites;
        }
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean hasEditedFavourites() {
        return hasEditedFavourites;
    }

    public void setHasEditedFavourites(boolean hasEditedFavourites) {
        this.hasEditedFavourites = hasEditedFavourites;
    }

    /**
     * Moves a row during a drag and flags the list as edited.
     */
    public void moveItem(int from, int to) {
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return;
        }
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
        hasEditedFavourites = true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_favorite_stop, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Object favourite = items.get(position);
        String title;
        String details;
        int icon = R.drawable.busstop_point;
        if (favourite instanceof Station) {
            Station station = (Station) favourite;
            title = station.getName();
            details = stopsAndLines(1, station.getSelectedLines());
        } else if (favourite instanceof StationGroup) {
            StationGroup group = (StationGroup) favourite;
            title = group.getName();
            details = stopsAndLines(group.getStations().size(), new ArrayList<String>());
        } else if (favourite instanceof RoutePlannerInfo) {
            RoutePlannerInfo info = (RoutePlannerInfo) favourite;
            title = info.getSearchDepartureStopName() + " – " + info.getSearchArrivalStopName();
            details = context.getString(R.string.favourite_trip_search);
            icon = R.drawable.ic_search;
        } else {
            Trip trip = (Trip) favourite;
            title = trip.getDepartureStopName() + " – " + trip.getArrivalStopName();
            icon = R.drawable.point_start;
            details = new SimpleDateFormat(context.getString(R.string.datetime_format), Locale.getDefault()).format(trip.getDepartureDate());
        }
        holder.iconView.setImageResource(icon);
        holder.titleView.setText(title);
        holder.stopsLinesView.setText(Html.fromHtml(details));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onClick(items.get(position));
                }
            }
        });
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editMode && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    listener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String stopsAndLines(int numStops, List<String> selectedLines) {
        String lines = selectedLines.isEmpty()
                ? context.getString(R.string.station_lines_all)
                : context.getResources().getQuantityString(R.plurals.station_lines, selectedLines.size(), TextUtils.join(", ", selectedLines));
        return context.getString(R.string.station_stops, numStops) + " " + lines;
    }
}
