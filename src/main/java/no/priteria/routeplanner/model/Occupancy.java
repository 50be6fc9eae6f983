/*
 * An occupancy-level enum that pairs each level with a platform presence drawable and a string
 * resource. Both are exposed as public final fields for the UI to read.
 */
package no.priteria.routeplanner.model;

import no.priteria.routeplanner.common.R;

/**
 * How full a departing vehicle is (JSON: "LOW", "MEDIUM" or "HIGH"), with its icon and label.
 */
public enum Occupancy {
    LOW(android.R.drawable.presence_online, R.string.occupancy_low),
    MEDIUM(android.R.drawable.presence_away, R.string.occupancy_medium),
    HIGH(android.R.drawable.presence_busy, R.string.occupancy_high);

    public final int drawableRes;
    public final int labelRes;

    Occupancy(int drawableRes, int labelRes) {
        this.drawableRes = drawableRes;
        this.labelRes = labelRes;
    }
}
