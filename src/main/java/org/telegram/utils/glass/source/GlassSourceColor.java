/*
 * Fills the bounds with a stored colour, ignoring the root offset. The colour's own alpha is
 * scaled by the draw alpha.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A flat colour.
 */
public class GlassSourceColor implements GlassSource {

    private final Paint paint = new Paint();
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void draw(Canvas canvas, RectF bounds, float rootX, float rootY, int alpha) {
        paint.setColor(color);
        // setColor has just reset the paint alpha, so scaling does not build up across draws:
        // colour alpha 128 with alpha 128 gives 64.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRect(bounds, paint);
    }
}
