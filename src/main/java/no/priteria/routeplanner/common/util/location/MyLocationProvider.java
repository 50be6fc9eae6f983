/*
 * Wraps LocationManager as a singleton, and init must create it before getInstance returns
 * anything. A caller registers a listener with requestLocationUpdates and passes each new fix to
 * checkRemoveLocationUpdates, which unregisters the listener once a fix is accurate and fresh.
 * isBetterLocation compares two fixes, and getLastKnownLocation uses the same comparison to choose
 * between providers. Every request is guarded by hasPermission, which accepts either fine or
 * coarse location.
 */
package no.priteria.routeplanner.common.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * The device location from the GPS and network providers. Without a location permission nothing
 * is requested and no location is known.
 */
public class MyLocationProvider {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /**
     * Updates arrive at most every 5 s, and only after 10 m of movement.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 10;
    /**
     * isBetterLocation compares fixes further apart than this by age alone; it is also the
     * freshness limit in checkRemoveLocationUpdates.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;
    /** A fix at least this accurate (metres) and fresh ends the updates of checkRemoveLocationUpdates. */
    private static final float GOOD_ENOUGH_ACCURACY = 50;

    private static MyLocationProvider instance;
    private final Context context;
    private final LocationManager locationManager;

    private MyLocationProvider(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The flag is not used.
     */
    public static void init(Context context, boolean flag) {
        // Each call replaces the instance; getInstance returns null until the first call.
        instance = new MyLocationProvider(context);
    }

    public static MyLocationProvider getInstance() {
        return instance;
    }

    /**
     * Registers the listener with every available provider and returns the last known location
     * (null if none or no permission).
     */
    @SuppressWarnings("MissingPermission")
    public Location requestLocationUpdates(LocationListener listener) {
        if (!hasPermission()) {
            return null;
        }
        for (String provider : PROVIDERS) {
            // Only providers the device has are used. The one listener is registered with each of
            // them, and removeUpdates later detaches it from all of them.
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
            }
        }
        return getLastKnownLocation();
    }

    public void removeLocationUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    @SuppressWarnings("MissingPermission")
    public Location getLastKnownLocation() {
        if (!hasPermission()) {
            return null;
        }
        Location best = null;
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Starting from null, the first known fix is taken, and each later one replaces it
                // only if isBetterLocation prefers it.
                if (location != null && (best == null || isBetterLocation(location, best))) {
                    best = location;
                }
            }
        }
        return best;
    }

    public boolean locationProvidersAvailable() {
        for (String provider : PROVIDERS) {
            // Checks whether a provider is switched on, not whether the permission is granted.
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether candidate is a better fix than current: much newer wins, much older loses; otherwise
     * the more accurate one wins, a newer one of equal accuracy wins, and a newer, slightly less
     * accurate one from the same provider wins.
     */
    public boolean isBetterLocation(Location candidate, Location current) {
        if (current == null) {
            return true;
        }
        long timeDelta = candidate.getTime() - current.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;
        // The accuracy difference is truncated to whole metres: 40.7 against 40.2 gives 0, so the
        // newer fix wins as if the two were equal.
        int accuracyDelta = (int) (candidate.getAccuracy() - current.getAccuracy());
        boolean sameProvider = candidate.getProvider() == null
                ? current.getProvider() == null : candidate.getProvider().equals(current.getProvider());
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        // Example: a fix 30 s newer from the same provider, with accuracy 60 m against 40 m (delta
        // 20), wins; the same fix from another provider loses.
        return isNewer && accuracyDelta <= 200 && sameProvider;
    }

    /**
     * Stops the listener's updates once a fresh, accurate enough fix has arrived.
     */
    public void checkRemoveLocationUpdates(LocationListener listener, Location location) {
        // hasAccuracy is checked because getAccuracy returns 0 when no accuracy is set, which
        // would otherwise pass the 50 m test.
        if (location != null && location.hasAccuracy() && location.getAccuracy() <= GOOD_ENOUGH_ACCURACY
                && System.currentTimeMillis() - location.getTime() < TWO_MINUTES) {
            removeLocationUpdates(listener);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
