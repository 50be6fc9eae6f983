/*
 * Checks the fine location permission and keeps a process-wide "already asked" flag that callers
 * set after showing the request.
 */
package no.priteria.routeplanner.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Location permission state; the permission is asked for at most once per process.
 */
public final class LocationPermissionManager {

    /**
     * Static and never cleared, so it stays true until the process restarts.
     */
    private static boolean asked;

    private LocationPermissionManager() {
    }

    public static boolean hasPermission(Context context) {
        // Only fine location counts here; a coarse permission alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAsked() {
        return asked;
    }

    public static void setHasAsked() {
        asked = true;
    }
}
