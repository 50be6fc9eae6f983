/*
 * Widget service that returns a FavouriteStopServiceFactory for each request, built from the
 * application context and the request intent.
 */
package no.priteria.routeplanner.common.provider;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the departure rows of a favourite-stop widget.
 */
public class FavouriteStopService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is passed rather than the service, and the intent goes along so
        // the factory can read what the request carries.
        return new FavouriteStopServiceFactory(getApplicationContext(), intent);
    }
}
