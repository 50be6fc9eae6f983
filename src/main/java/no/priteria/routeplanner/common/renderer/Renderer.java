/*
 * Holds the context that subclasses use to fill inflated rows.
 */
package no.priteria.routeplanner.common.renderer;

import android.content.Context;

/**
 * Base of the classes that fill inflated rows with model data.
 */
public abstract class Renderer {

    protected Context context;

    public Renderer(Context context) {
        this.context = context;
    }
}
