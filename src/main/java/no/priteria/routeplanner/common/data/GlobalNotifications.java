package no.priteria.routeplanner.common.data;

import java.util.List;

/**
 * Source of the server's current global messages.
 */
public interface GlobalNotifications {

    /**
     * Refreshes the messages in the background; on failure the previous messages are kept.
     */
    void checkUpdateGlobalNotifications();

    /**
     * The messages from the last successful refresh, never null.
     */
    List<String> getGlobalNotifications();

    /**
     * Runs the listener once on the main thread when a refresh brings messages; one listener at a time.
     */
    void setGlobalNotificationsListener(Runnable listener);
}
