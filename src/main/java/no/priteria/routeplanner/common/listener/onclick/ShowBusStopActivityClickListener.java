/*
 * On each click, starts a FetchStationByIdTask for the stored id and passes the given listener on
 * to it.
 */
package no.priteria.routeplanner.common.listener.onclick;

import android.view.View;

import no.priteria.routeplanner.common.task.FetchStationByIdTask;

/**
 * Loads the stop with the given id; the listener then opens its departures.
 */
public class ShowBusStopActivityClickListener implements View.OnClickListener {

    private final FetchStationByIdTask.Listener listener;
    private final String stationId;

    public ShowBusStopActivityClickListener(FetchStationByIdTask.Listener listener, String stationId) {
        this.listener = listener;
        this.stationId = stationId;
    }

    @Override
    public void onClick(View view) {
        // A new task is created on every click, because an AsyncTask can run only once; quick
        // repeated taps start several fetches.
        new FetchStationByIdTask(listener).execute(stationId);
    }
}
