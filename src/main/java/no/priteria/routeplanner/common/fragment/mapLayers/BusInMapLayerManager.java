/*
 * Shows live vehicle positions as map markers. enableLayer posts an empty negotiate request, and
 * its answer reaches negotiateComplete on the main thread. negotiateComplete opens the WebSocket
 * with the returned connection id and sends the JSON protocol handshake. WebSocketBusListener
 * reports vehicle lists through busListUpdated, which re-posts them to the main thread, so markers
 * always change there. disableLayer closes the socket and removes every marker, and the enabled
 * flag makes late callbacks do nothing.
 */
package no.priteria.routeplanner.common.fragment.mapLayers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.priteria.routeplanner.common.data.DataManager;
import no.priteria.routeplanner.common.fragment.MapFragment;
import no.priteria.routeplanner.common.listener.WebSocketBusListener;
import no.priteria.routeplanner.model.BusInMap;
import no.priteria.routeplanner.model.NegotiateResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * Live vehicle positions from the server's hub: negotiate, then a WebSocket with SignalR-style JSON
 * messages. One marker per vehicle (only the given journeys when a list is given), moved on every
 * update. The socket is open while the layer is enabled.
 */
public class BusInMapLayerManager extends MapLayerManager implements WebSocketBusListener.BusInMapListener {

    private static final String TAG = BusInMapLayerManager.class.getSimpleName();
    /**
     * SignalR ends every JSON message with this record separator character.
     */
    private static final String RECORD_SEPARATOR = "\u001E";
    /**
     * One client is shared by all instances, for both the negotiate call and the socket.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final List<String> vehicleJourneyRefs;
    /**
     * Maps each vehicle journey ref to its marker, so an update moves the existing marker instead
     * of adding another.
     */
    private final Map<String, Marker> markers = new HashMap<>();
    /**
     * Reverse lookup that getMarkerContent uses to find the latest data for a marker.
     */
    private final Map<Marker, BusInMap> buses = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private WebSocket socket;

    public BusInMapLayerManager(MapFragment fragment, GoogleMap map, List<String> vehicleJourneyRefs) {
        super(map, fragment);
        this.vehicleJourneyRefs = vehicleJourneyRefs;
    }

    @Override
    public void enableLayer() {
        // A second enable while the layer is already enabled starts no new negotiation.
        if (enabled) {
            return;
        }
        enabled = true;
        Request request = new Request.Builder()
                .url(DataManager.getInstance().getServerUrl() + "hub/negotiate")
                .post(RequestBody.create(new byte[0], null))
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Hub negotiation failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final NegotiateResponse negotiateResponse = response.isSuccessful()
                            ? new Gson().fromJson(response.body().string(), NegotiateResponse.class) : null;
                    // This callback runs on an OkHttp thread; opening the socket is handed to the
                    // main thread, which also reads and writes enabled and socket.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            negotiateComplete(negotiateResponse);
                        }
                    });
                } finally {
                    // Closed in finally, so the connection is released even when reading or
                    // parsing throws.
                    response.close();
                }
            }
        });
    }

    @Override
    public void disableLayer() {
        enabled = false;
        if (socket != null) {
            // 1000 is the WebSocket code for a normal closure.
            socket.close(1000, null);
            socket = null;
        }
        // Removes the markers from the map and empties both maps, so a later enable starts fresh.
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
        buses.clear();
    }

    @Override
    public View getMarkerContent(Marker marker) {
        BusInMap bus = buses.get(marker);
        // Returns null for markers this layer does not own.
        return bus != null ? textContent(bus.getLine()) : null;
    }

    @Override
    public void negotiateComplete(NegotiateResponse negotiateResponse) {
        // Ignored in three cases: the layer was disabled while negotiating, a socket is already
        // open, or the negotiation gave no connection id.
        if (!enabled || socket != null || negotiateResponse == null || negotiateResponse.getConnectionId() == null) {
            return;
        }
        HttpUrl url = HttpUrl.get(DataManager.getInstance().getServerUrl() + "hub").newBuilder()
                .addQueryParameter("id", negotiateResponse.getConnectionId())
                .build();
        // okhttp takes http(s) URLs for WebSockets too; the message is sent once the socket is open.
        socket = CLIENT.newWebSocket(new Request.Builder().url(url).build(), new WebSocketBusListener(this));
        // The SignalR handshake that selects the JSON protocol, version 1.
        socket.send("{\"protocol\":\"json\",\"version\":1}" + RECORD_SEPARATOR);
    }

    @Override
    public void initialListLoaded(List<BusInMap> buses) {
        busListUpdated(buses);
    }

    /**
     * Called on the socket's thread; the markers are changed on the UI thread.
     */
    @Override
    public void busListUpdated(final List<BusInMap> updates) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Updates that arrive after disableLayer are dropped, so no marker reappears on a
                // disabled layer.
                if (enabled) {
                    showBuses(updates);
                }
            }
        });
    }

    /**
     * Only disableLayer closes the socket, and it forgets the socket itself.
     */
    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionFailure() {
        // Forgetting the failed socket lets the next negotiateComplete open a new one.
        socket = null;
    }

    private void showBuses(List<BusInMap> updates) {
        for (BusInMap bus : updates) {
            String ref = bus.getVehicleJourneyRef();
            // Skips vehicles without a ref. With a ref list only the listed journeys are shown; a
            // null list shows every vehicle.
            if (ref == null || (vehicleJourneyRefs != null && !vehicleJourneyRefs.contains(ref))) {
                continue;
            }
            Marker marker = markers.get(ref);
            if (marker == null) {
                // A journey seen for the first time gets a new azure marker titled with its line.
                marker = map.addMarker(new MarkerOptions()
                        .position(bus.getPosition())
                        .title(bus.getLine())
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                marker.setTag(MapFragment.MapMarkerLayer.BUS_IN_MAP);
                markers.put(ref, marker);
            } else {
                // A known journey moves its existing marker and replaces its data. Markers for
                // vehicles left out of an update stay until disableLayer removes them.
                buses.remove(marker);
                marker.setPosition(bus.getPosition());
            }
            buses.put(marker, bus);
        }
    }
}
