/*
 * Converts dp to pixels with the system density, rounding to the nearest pixel: 16 dp at density
 * 2.625 gives 42 px.
 */
package no.priteria.routeplanner.common.util;

import android.content.res.Resources;

/**
 * Unit conversion with the system display metrics.
 */
public final class DimensionUtil {

    private DimensionUtil() {
    }

    public static int convertDpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
