/*
 * Passes connectivity broadcasts on to a listener supplied at construction. On the
 * CONNECTIVITY_CHANGE action, it checks the active network and calls onConnected or
 * onDisconnected, once for each broadcast.
 */
package no.priteria.routeplanner.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import no.priteria.routeplanner.common.listener.ConnectivityChangeListener;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public static final String TAG = ConnectivityChangeReceiver.class.getName();
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Called on every matching broadcast with no null check, so it must be set for as long as the
     * receiver is registered.
     */
    ConnectivityChangeListener listener;

    public ConnectivityChangeReceiver(ConnectivityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "INTENT ACTION [" + intent.getAction() + "]");
        // Other actions are only logged and otherwise ignored.
        if (intent.getAction().equals(CONNECTIVITY_CHANGE_ACTION)) {
            Log.i(TAG, "Received connectivity change action");
            // Counts as connected only when the active network is up and is Wi-Fi or mobile; any
            // other network type goes to onDisconnected.
            if (isConnected(context)) {
                Log.i(TAG, "Connected");
                listener.onConnected();
            } else {
                Log.i(TAG, "Disconnected");
                listener.onDisconnected();
            }
        }
    }

    private boolean isConnectedOrConnecting(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private boolean isWifiOrMobileNetworkType(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the callers treat as
        // not connected.
        return manager.getActiveNetworkInfo();
    }
}
