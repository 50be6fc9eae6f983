/*
 * Callback pair for the device going online and offline.
 */
package no.priteria.routeplanner.common.listener;

/**
 * Told by ConnectivityChangeReceiver when the device goes on or off line.
 */
public interface ConnectivityChangeListener {

    void onConnected();

    void onDisconnected();
}
