package no.priteria.routeplanner.common.callback;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import no.priteria.routeplanner.common.adapter.FavoritesAdapter;

/**
 * Lets favourites be dragged up and down; each move is handed to the adapter. Drags are started
 * by the adapter's rows, not by a long press, and there is no swiping.
 */
public class FavoriteItemTouchCallback extends ItemTouchHelper.Callback {

    private final FavoritesAdapter adapter;

    public FavoriteItemTouchCallback(FavoritesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swiping is off.
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
