/*
 * Feeds live bus positions from an OkHttp WebSocket to a BusInMapListener. Each text frame is
 * split into JSON records, and only records that target updateJourneyProgress are turned into
 * BusInMapUpdate objects. Parsing and the busListUpdated callback run on the socket's callback
 * thread. Close and failure notices are posted to the Android main thread instead. Binary frames,
 * opening and closing are only logged.
 */
package no.priteria.routeplanner.common.listener;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import no.priteria.routeplanner.model.BusInMap;
import no.priteria.routeplanner.model.BusInMapUpdate;
import no.priteria.routeplanner.model.NegotiateResponse;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketBusListener extends WebSocketListener
{

    private static final String TAG = WebSocketBusListener.class.getName();

    private BusInMapListener listener;
    private Gson gson;

    public WebSocketBusListener(BusInMapListener listener)
    {
        this.listener = listener;
        // Date fields in incoming JSON must match this pattern, with seconds precision and no
        // zone. Otherwise Gson throws JsonSyntaxException, which parseJson logs before skipping
        // that record.
        this.gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response)
    {
        super.onOpen(webSocket, response);
        Log.w(TAG, "Websocket opened. Response: " + response.toString());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text)
    {
        super.onMessage(webSocket, text);
        Log.i(TAG, "Websocket message received. Length: " + text.length());

        // A frame that begins with an empty JSON object is dropped whole, including any records
        // that follow it.
        if (!text.startsWith("{}"))
        {
            List<BusInMapUpdate> busInMapUpdateList = parseJson(text);
            // parseJson returns an empty list rather than null, so this return covers frames where
            // no record matched.
            if (busInMapUpdateList == null || busInMapUpdateList.isEmpty()){
                return;
            }

            for (BusInMapUpdate update : busInMapUpdateList){
                // Each matching record triggers its own callback in frame order, on the socket
                // thread rather than the main thread.
                listener.busListUpdated(update.getUpdates());
            }
        }
    }

    /**
     * Returns the records that deserialize, carry a non-null update list and target
     * updateJourneyProgress, possibly none. A malformed record is logged and skipped, so the other
     * records in the same frame still get through.
     */
    private List<BusInMapUpdate> parseJson(String text) {
        List<BusInMapUpdate> busInMapUpdateList = new ArrayList<>();
        String[] jsonMessages = text.split("\u001E"); //Websocket messages are delimited by the 0x1E character.
        BusInMapUpdate busInMapUpdate;
        for (String jsonMessage : jsonMessages) {
            try {
                // An empty piece, such as one after a trailing separator, trims to an empty
                // string, for which Gson returns null, so it is skipped.
                busInMapUpdate = gson.fromJson(jsonMessage.trim(), BusInMapUpdate.class);
                if (busInMapUpdate == null || busInMapUpdate.getUpdates() == null || !busInMapUpdate.getTarget().equals("updateJourneyProgress")) {
                    continue;
                }
                busInMapUpdateList.add(busInMapUpdate);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return busInMapUpdateList;
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes)
    {
        super.onMessage(webSocket, bytes);
        Log.i(TAG, "Websocket data message received. Length: " + bytes.size());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason)
    {
        super.onClosing(webSocket, code, reason);
        Log.i(TAG, "Websocket closing. Reason: " + reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason)
    {
        super.onClosed(webSocket, code, reason);
        Log.i(TAG, "Websocket closed. Reason: " + reason);

        // notify the listener on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted through a main-looper Handler so the listener can update UI state safely
                // from this callback.
                listener.connectionClosed();
            }
        });
    }

    @Override
    public void onFailure(WebSocket webSocket, final Throwable t, Response response)
    {
        super.onFailure(webSocket, t, response);
        Log.i(TAG, "Websocket failure. Stacktrace: " + t.getMessage());
        t.printStackTrace();

        // notify the listener on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.connectionFailure();
            }
        });
    }

    /**
     * The callbacks in this class drive busListUpdated on the socket thread, and connectionClosed
     * and connectionFailure on the main thread.
     */
    public interface BusInMapListener
    {
        void initialListLoaded(List<BusInMap> buses);

        void busListUpdated(List<BusInMap> buses);

        void negotiateComplete(NegotiateResponse negotiateResponse);

        void connectionClosed();

        void connectionFailure();
    }

}
