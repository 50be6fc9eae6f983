package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.util.ImageLoader;
import no.priteria.routeplanner.model.Line;
import no.priteria.routeplanner.model.TrafficType;

/**
 * Shows the line names in selectedLines, using allLines for destinations and traffic type.
 * Removing a line is left to the listener.
 */
public class SelectedLinesAdapter extends RecyclerView.Adapter<SelectedLinesAdapter.ViewHolder> {

    private List<String> selectedLines;
    private Map<String, TrafficType> trafficTypes;
    private Map<String, Line> allLines;
    private SelectedLinesListener listener;
    private Context context;
    private ImageLoader imageLoader;

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView lineView;
        private TextView destinationsView;
        private ImageView deleteIconView;

        ViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.icon_traffic_type);
            lineView = view.findViewById(R.id.line_name);
            destinationsView = view.findViewById(R.id.line_destinations);
            deleteIconView = view.findViewById(R.id.icon_delete);
        }
    }

    public interface SelectedLinesListener {
        void onLineRemoved(String line);
    }


    public SelectedLinesAdapter(Context context, Map<String, TrafficType> trafficTypes, Map<String, Line> allLines, List<String> selectedLines, SelectedLinesListener listener) {
        this.context = context;
        this.trafficTypes = trafficTypes;
        this.allLines = allLines;
        this.selectedLines = selectedLines;
        this.imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        this.listener = listener;
    }

    /**
     * Returns the number of items (rows) the Adapter will display.
     *
     * @return The number of items (rows) in the list.
     */
    @Override
    public int getItemCount() {
        return selectedLines.size();
    }


    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of a given type to represent an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items of the given
     * type. You can either create a new View manually or inflate it from an XML layout file.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     * @return A new {@link ViewHolder} that holds a View of the given view type.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_line, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Populates the given ViewHolder with the viewType's data at position.
     *
     * @param holder The ViewHolder that should be updated to represent the contents of the item at
     *               the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the data model based on position
        final String lineName = selectedLines.get(position);
        // Every selected name must be a key in allLines. A missing name makes line null, and the
        // next lines throw.
        final Line line = allLines.get(lineName);

        holder.lineView.setText(lineName);
        holder.destinationsView.setText(TextUtils.join(", ", line.getDestinations()));

        // When trafficTypes is null the icon is hidden. When it is set, it must hold the line's
        // traffic type, or get returns null and the call throws.
        if (trafficTypes != null) {
            String icon = trafficTypes.get(line.getTrafficType()).getIconName();
            imageLoader.displayImage(context, icon, holder.iconView);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        // A new listener is set on every bind so the button captures this row's lineName. The
        // adapter never changes selectedLines itself, so the listener has to update the list and
        // notify the adapter.
        holder.deleteIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLineRemoved(lineName);
            }
        });
    }
}
