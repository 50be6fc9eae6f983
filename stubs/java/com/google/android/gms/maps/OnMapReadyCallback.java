// Stand-in for the Google Maps SDK interface of the same name (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps;

/**
 * Receives the map once it can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
