/*
 * Draws from at full alpha, then to over it at alpha scaled by progress. Each end skips the source
 * that would be hidden.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Blends two sources: progress 0 shows from, 1 shows to.
 */
public class GlassSourceCrossfade implements GlassSource {

    private final GlassSource from;
    private final GlassSource to;
    private float progress;

    public GlassSourceCrossfade(GlassSource from, GlassSource to) {
        this.from = from;
        this.to = to;
    }

    public void setProgress(float progress) {
        // Clamping keeps to's alpha between 0 and the given alpha.
        this.progress = Math.max(0f, Math.min(1f, progress));
    }

    @Override
    public void draw(Canvas canvas, RectF bounds, float rootX, float rootY, int alpha) {
        if (progress < 1f) {
            // from stays at full alpha; the blend comes only from to's growing alpha over it.
            // Alpha 255 at progress 0.5 gives to 128.
            from.draw(canvas, bounds, rootX, rootY, alpha);
        }
        if (progress > 0f) {
            to.draw(canvas, bounds, rootX, rootY, Math.round(alpha * progress));
        }
    }
}
