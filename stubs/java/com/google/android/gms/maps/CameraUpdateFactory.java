// Stand-in for the Google Maps SDK class of the same name (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera moves. Zoom levels follow the Web Mercator tiling: at zoom z the world is 256 * 2^z dp wide.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in width x height pixels less the padding.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                double south = mercatorY(bounds.southwest.latitude);
                double north = mercatorY(bounds.northeast.latitude);
                double fitX = Math.max(1, width - 2 * padding) / worldPixels(0) / ((bounds.northeast.longitude - bounds.southwest.longitude) / 360);
                double fitY = Math.max(1, height - 2 * padding) / worldPixels(0) / ((north - south) / (2 * Math.PI));
                float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
                LatLng target = new LatLng(latitude((south + north) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(target, zoom, 0, 0);
            }
        };
    }

    /** Width of the world in pixels at a zoom level. */
    static double worldPixels(float zoom) {
        return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Mercator y of a latitude, in radians (the world is 2 pi high). */
    static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
