/*
 * Gathers the setup the Robolectric tests share. startServer brings up the local server once,
 * giveLocation grants location permission and plants a last known GPS location, and waitUntil
 * drives the main looper while background work finishes. Tests call startServer and giveLocation
 * before building activities, then poll with waitUntil rather than sleeping for a fixed time.
 */
package no.priteria.routeplanner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.server.RoutePlannerServer;

/**
 * Shared test setup: the server replacement on the port of the app's server_url setting, a
 * simulated GPS fix, and waiting for background work while the main looper runs.
 */
public final class TestSupport {

    /** A point among the data file's stops. */
    public static final double LATITUDE = 63.4305;
    public static final double LONGITUDE = 10.3951;

    /**
     * Static, so there is one per loaded copy of this class; the catch in startServer covers a
     * copy that finds the port already taken.
     */
    private static RoutePlannerServer server;

    private TestSupport() {
    }

    /**
     * Starts the server once per JVM on the port of the app's server_url setting; a server that
     * another test sandbox of this JVM started is reused.
     */
    public static synchronized void startServer() {
        if (server != null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        try {
            // server_url must name an explicit port, since Uri.getPort returns -1 when there is
            // none.
            server = RoutePlannerServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        } catch (IOException e) {
            // The port is taken by the server of another sandbox of this JVM: it serves the same data.
        }
    }

    /** Grants the location permission and gives the GPS provider a fix at the given point. */
    public static void giveLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        // Stamped with the current time and given 10 m accuracy before being set as the GPS
        // provider's last known location.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked after each idle pass and the deadline only after that, so a
        // condition met in the last pass still succeeds. The 20 ms sleep gives background threads
        // time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns, so the caller goes on without the
                // condition having been seen.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
