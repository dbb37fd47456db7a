package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * What shows through glass. draw fills bounds (canvas coordinates) with the source's content,
 * where the canvas origin lies at (rootX, rootY) of the engine's root view.
 */
public interface GlassSource {
    void draw(Canvas canvas, RectF bounds, float rootX, float rootY, int alpha);

    /** False when drawing would give nothing. */
    default boolean isAvailable() {
        return true;
    }
}
