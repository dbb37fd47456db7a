/*
 * Looks up its slot's source from the capture canvas on each draw. If no canvas is set, or the
 * slot is null or unavailable, only the fallback colour is drawn. Otherwise the under source, if
 * any, is drawn first and the slot over it, each with the same bounds, root offset and alpha. Its
 * own isAvailable keeps the default true, so holders always treat it as drawable.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.telegram.utils.glass.GlassCaptureSourceCanvas;

/**
 * One blurred slot of a capture canvas, drawn over its under source; while the slot holds
 * nothing for the bounds, the fallback colour shows instead.
 */
public class GlassSourceRenderNode implements GlassSource {

    private final GlassSourceColor fallback;
    private GlassSource underSource;
    private GlassCaptureSourceCanvas captureCanvas;
    private GlassCaptureSourceCanvas.SourceIndex index;

    public GlassSourceRenderNode(GlassSourceColor fallback) {
        this.fallback = fallback;
    }

    public void setUnderSource(GlassSource underSource) {
        this.underSource = underSource;
    }

    public void setGlassCaptureSourceCanvas(GlassCaptureSourceCanvas canvas, GlassCaptureSourceCanvas.SourceIndex index) {
        this.captureCanvas = canvas;
        this.index = index;
    }

    @Override
    public void draw(Canvas canvas, RectF bounds, float rootX, float rootY, int alpha) {
        GlassSource slot = captureCanvas != null ? captureCanvas.getSource(index) : null;
        if (slot == null || !slot.isAvailable()) {
            fallback.draw(canvas, bounds, rootX, rootY, alpha);
            return;
        }
        // Drawn first at full alpha so a translucent slot lets it show through.
        if (underSource != null) {
            underSource.draw(canvas, bounds, rootX, rootY, alpha);
        }
        slot.draw(canvas, bounds, rootX, rootY, alpha);
    }
}
