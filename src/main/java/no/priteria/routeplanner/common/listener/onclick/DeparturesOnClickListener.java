/*
 * Base for departure-screen click handlers. It keeps the context for subclasses and holds
 * whichever of a station or a station group was given to the constructor.
 */
package no.priteria.routeplanner.common.listener.onclick;

import android.content.Context;
import android.view.View;

import no.priteria.routeplanner.model.Station;
import no.priteria.routeplanner.model.StationGroup;

/**
 * Base for click listeners on a departures screen, holding the shown station or station group.
 */
public abstract class DeparturesOnClickListener implements View.OnClickListener {

    protected Context context;
    /**
     * Holds either a Station or a StationGroup, depending on the constructor used; callers must
     * check its type before casting.
     */
    private final Object object;

    public DeparturesOnClickListener(Context context, Station station) {
        this.context = context;
        this.object = station;
    }

    public DeparturesOnClickListener(Context context, StationGroup group) {
        this.context = context;
        this.object = group;
    }

    /**
     * The station or station group given to the constructor.
     */
    public Object getObject() {
        return object;
    }
}
