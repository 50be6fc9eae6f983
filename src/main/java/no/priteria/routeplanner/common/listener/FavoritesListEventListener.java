/*
 * Host callbacks of the favourites list; onStartDrag passes the RecyclerView row's view holder
 * along.
 */
package no.priteria.routeplanner.common.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Events from the favourites list: a tapped item, a wish to scroll, and the start of a drag.
 */
public interface FavoritesListEventListener {

    void onClick(Object clickedObject);

    void onScrollToPosition(int position);

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
