/*
 * Toggles a station or station group in and out of the favourites on each click. It records an
 * analytics event, updates DataManager, shows a toast and swaps the star icon on the clicked
 * button. The favourite object and context come from the DeparturesOnClickListener base class.
 */
package no.priteria.routeplanner.common.listener.onclick;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

public class AddStopToFavoritesOnClickListener extends DeparturesOnClickListener
{

    public AddStopToFavoritesOnClickListener(Context context, Station station)
    {
        super(context, station);
    }

    public AddStopToFavoritesOnClickListener(Context context, StationGroup group)
    {
        super(context, group);
    }

    @Override
    public void onClick(View view)
    {

        // The current membership decides the direction, so repeated clicks alternate between
        // removing and adding. The clicked view must be an ImageButton, or the icon cast fails
        // after the data has already changed.
        if (DataManager.getInstance().isFavourite(context.getApplicationContext(), getObject()))
        {
            AnalyticsUtil.logEvent(AnalyticsUtil.EventCategory.favourites, AnalyticsUtil.EventAction.remove_favourite, AnalyticsUtil.EventLabel.remove_favourite);
            DataManager.getInstance().removeFavourite(context.getApplicationContext(), getObject());
            Toast.makeText(context, context.getString(R.string.removed_from_favs), Toast.LENGTH_SHORT).show();
            ((ImageButton) view).setImageResource(R.drawable.favorite_star_inverse);
        }
        else
        {
            // Adding mirrors removal in the same order: analytics, then data, then toast, then the
            // filled star.
            AnalyticsUtil.logEvent(AnalyticsUtil.EventCategory.favourites, AnalyticsUtil.EventAction.add_favourite, AnalyticsUtil.EventLabel.add_favourite);
            DataManager.getInstance().addFavourite(context.getApplicationContext(), getObject());
            Toast.makeText(context, context.getString(R.string.added_to_favs), Toast.LENGTH_SHORT).show();
            ((ImageButton) view).setImageResource(R.drawable.favorite_star);
        }
    }
}
