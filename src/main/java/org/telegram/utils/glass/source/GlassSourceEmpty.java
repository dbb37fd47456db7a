/*
 * A shared source that draws nothing and reports itself unavailable. GlassFadeBlurredDrawable then
 * draws only its overlay, and GlassSourceRenderNode falls back to its colour.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws nothing; stands where no blurred source exists.
 */
public final class GlassSourceEmpty implements GlassSource {

    public static final GlassSourceEmpty INSTANCE = new GlassSourceEmpty();

    private GlassSourceEmpty() {
    }

    @Override
    public void draw(Canvas canvas, RectF bounds, float rootX, float rootY, int alpha) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
