/*
 * Draws a white rounded label bitmap for a map marker and hands it to an IconLoaderCallback.
 * buildTripChangeIcon fetches the optional transport icon through the ImageLoader singleton and
 * then calls drawLabel, which sizes the bitmap from the text and the icon. A failed icon load
 * yields null from ImageLoader, so the label is then drawn without an icon.
 */
package no.priteria.routeplanner.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Builds the label bitmap shown at a route's first stop: transport icon (if it loads), route name,
 * departure time and stop name.
 */
public class MapIconBuilder {

    private static MapIconBuilder instance;

    public static synchronized MapIconBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new MapIconBuilder();
        }
        return instance;
    }

    /**
     * The callback runs on the UI thread.
     */
    public void buildTripChangeIcon(Context context, final String routeName, final String stationName, final Date departure,
                                    String inverseTransportIcon, final IconLoaderCallback callback) {
        final float density = context.getResources().getDisplayMetrics().density;
        // With no icon to fetch, the label is built and delivered on the calling thread before
        // this method returns.
        if (inverseTransportIcon == null) {
            callback.iconLoaded(drawLabel(density, null, routeName, stationName, departure));
            return;
        }
        ImageLoader.getInstance(context).getImage(context, inverseTransportIcon, false, true, false, new ImageLoader.LoadImageCallback() {
            @Override
            public void imageLoaded(Bitmap icon, boolean isSvg) {
                callback.iconLoaded(drawLabel(density, icon, routeName, stationName, departure));
            }
        });
    }

    /**
     * Layout example at density 2 with a font spacing of 30 px: padding is 12, the icon is 60 by
     * 60, and text starts at 12 + 60 + 12 = 84. The height is 2 * 30 + 2 * 12 = 84, and the width
     * is 84 plus the wider line plus 12.
     */
    private Bitmap drawLabel(float density, Bitmap icon, String routeName, String stationName, Date departure) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(13 * density);
        // A missing route name or departure just drops that part; if both are missing, the first
        // line is empty.
        String firstLine = (routeName != null ? routeName + " " : "")
                + (departure != null ? DateFormat.format("HH:mm", departure) : "");
        String secondLine = stationName != null ? stationName : "";
        float padding = 6 * density;
        float lineHeight = paint.getFontSpacing();
        float iconSize = icon != null ? 2 * lineHeight : 0;
        float textLeft = padding + (icon != null ? iconSize + padding : 0);
        float width = textLeft + Math.max(paint.measureText(firstLine), paint.measureText(secondLine)) + padding;
        float height = 2 * lineHeight + 2 * padding;

        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, width, height), padding, padding, paint);
        if (icon != null) {
            canvas.drawBitmap(icon, null, new RectF(padding, padding, padding + iconSize, padding + iconSize), paint);
        }
        paint.setColor(Color.BLACK);
        paint.setFakeBoldText(true);
        // ascent is negative, so padding - ascent puts the top of the first line at the padding
        // edge; the second baseline sits one line spacing lower.
        canvas.drawText(firstLine, textLeft, padding - paint.ascent(), paint);
        paint.setFakeBoldText(false);
        canvas.drawText(secondLine, textLeft, padding + lineHeight - paint.ascent(), paint);
        return bitmap;
    }

    public interface IconLoaderCallback {
        void iconLoaded(Bitmap bitmap);
    }
}
