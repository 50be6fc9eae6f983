/*
 * Shows one checkable row per map marker layer and toggles each layer's membership in a selection
 * set shared with the caller. The adapter keeps the set it was given rather than a copy, so row
 * clicks change the caller's set directly and getSelectedLayers returns that same object. Each
 * bind looks up the row's layer in the set to pick a checked or unchecked icon and tint. A click
 * flips membership and rebinds only that row.
 */
package no.priteria.routeplanner.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Set;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.fragment.MapFragment;

public class MapLayerSelectorAdapter extends RecyclerView.Adapter<MapLayerSelectorAdapter.LayerViewHolder> {

    private List<MapFragment.MapMarkerLayer> allLayers;
    private Set<MapFragment.MapMarkerLayer> selectedLayers;
    Context context;

    public MapLayerSelectorAdapter(Context context, List<MapFragment.MapMarkerLayer> allLayers, Set<MapFragment.MapMarkerLayer> selectedLayers) {
        this.context = context;
        this.allLayers = allLayers;
        this.selectedLayers = selectedLayers;
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LayerViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_layer_selector, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(LayerViewHolder holder, int position) {
        // The layer is stored on the holder because the click listener reads it later, and holders
        // are reused for different positions.
        holder.item = allLayers.get(position);
        holder.title.setText(selectorTitle(holder.item));
        int toBeDrawnId;
        int colorResId;
        if(selectedLayers.contains(holder.item)) {
            toBeDrawnId = R.drawable.ic_check_circle_black_24dp;
            colorResId = R.color.line_selector_checkbox;
        }
        else {
            toBeDrawnId = R.drawable.ic_radio_button_unchecked_black_24dp;
            colorResId = R.color.text_grey;
        }
        holder.checkmark.setImageResource(toBeDrawnId);
        // The tint is applied after setImageResource so that getDrawable returns the icon just
        // chosen.
        DrawableCompat.setTint(holder.checkmark.getDrawable(), ResourcesCompat.getColor(context.getResources(), colorResId, null));
    }

    @Override
    public int getItemCount() {
        return allLayers.size();
    }

    public Set<MapFragment.MapMarkerLayer>getSelectedLayers() {
        return this.selectedLayers;
    }

    /**
     * Only STATIONS and BUS_IN_MAP are mapped to string resources here.
     */
    private String selectorTitle(MapFragment.MapMarkerLayer type) {
        String title = "";
        switch(type) {
            case STATIONS:
                title = context.getString(R.string.stops);
                break;
            case BUS_IN_MAP:
                title = context.getString(R.string.busses);
                break;
        }
        return title;
    }

    /**
     * The class is not static, so its click listener can reach the adapter's selectedLayers and
     * notifyItemChanged.
     */
    public class LayerViewHolder extends RecyclerView.ViewHolder {
        View view;
        MapFragment.MapMarkerLayer item;
        public TextView title;
        ImageView checkmark;

        public LayerViewHolder(View view) {
            super(view);
            this.view = view;
            checkmark = view.findViewById(R.id.imageview_layer_selector_checkmark);
            title = view.findViewById(R.id.textview_layer_selector_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remove returns false when the layer was absent, so one call both unselects a
                    // selected layer and detects an unselected one, which is then added.
                    if (!selectedLayers.remove(item)) {
                        selectedLayers.add(item);
                    }
                    // The position is read at click time, so a row that moved after binding
                    // refreshes its current slot.
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }
    }
}
