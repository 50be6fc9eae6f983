/*
 * Reports whether the active network is connected; a missing ConnectivityManager and no active
 * network both count as offline.
 */
package no.priteria.routeplanner.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class InternetConnectionUtil {

    private InternetConnectionUtil() {
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is still connecting also gives false.
        return info != null && info.isConnected();
    }
}
