/*
 * Custom view that draws one trip leg's icon bar. setTripPoint picks the walking or riding style
 * and colour and triggers a redraw. onDraw places two end dots and either a solid bar or a row of
 * small dots between them, all sized from the view's width.
 */
package no.priteria.routeplanner.common.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.model.TripPoint;

/**
 * The vertical bar beside a trip leg: a dot at the start and at the end of the leg joined by a
 * line, dotted for a walk.
 */
public class TripPointIconBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by setTripPoint and read by onDraw; until setTripPoint is called, the solid style is
     * drawn with the paint's default colour.
     */
    private boolean walk;

    public TripPointIconBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTripPoint(TripPoint tripPoint) {
        walk = "Gange".equals(tripPoint.getTransportationType());
        paint.setColor(ContextCompat.getColor(getContext(), walk ? R.color.line_walk_background : R.color.line_background));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        // The dot radius is a quarter of the width, capped at 6 dp. For example, a 40 px wide view
        // at density 3 gives min(10, 18) = 10 px.
        float radius = Math.min(getWidth() / 4f, 6 * getResources().getDisplayMetrics().density);
        // Before layout the width is 0 and so is the radius, so nothing is drawn.
        if (radius <= 0) {
            return;
        }
        // The end dots are inset by one radius so they stay fully inside the padding.
        float top = getPaddingTop() + radius;
        float bottom = getHeight() - getPaddingBottom() - radius;
        canvas.drawCircle(x, top, radius, paint);
        canvas.drawCircle(x, bottom, radius, paint);
        if (walk) {
            // Walk dots are spaced three radii apart and stop two radii short of the end dot. With
            // top 10, bottom 110 and radius 10, dots fall at 40 and 70; 100 is past the limit of
            // 90.
            for (float y = top + 3 * radius; y < bottom - 2 * radius; y += 3 * radius) {
                canvas.drawCircle(x, y, radius / 2, paint);
            }
        } else {
            canvas.drawRect(x - radius / 2, top, x + radius / 2, bottom, paint);
        }
    }
}
