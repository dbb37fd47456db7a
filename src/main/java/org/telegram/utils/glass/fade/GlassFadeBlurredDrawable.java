/*
 * Draws a vertical fade anchored to the top or bottom edge of its bounds. When drawsBlur holds and
 * a mask range is set, the source is painted into an offscreen layer at the view's root offset and
 * cut by a black-to-clear gradient through DST_IN. The overlay colour gradient then goes over it.
 * Otherwise only the overlay-only gradient is drawn, if that range is set. The setters only store
 * values and do not invalidate; setAlpha does, and attach supplies the engine and view used to
 * find the root offset.
 */
package org.telegram.utils.glass.fade;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;

/**
 * An edge fade: the blurred source, solid at the anchored edge and fading out across the mask
 * range, under the overlay colour fading across the overlay range. Without a blurred source only
 * the overlay is drawn, at the overlay-only alpha across the overlay-only range.
 */
public class GlassFadeBlurredDrawable extends Drawable implements GlassEngine.GlassDrawable {

    private final GlassSource source;
    private GlassFadeDirection direction = GlassFadeDirection.TOP;
    private GlassSourceColor overlayColorSource;
    private int overlayAlpha = 255;
    private int overlayOnlyAlpha = 255;
    private GlassFadeRangeParams maskRange;
    private GlassFadeRangeParams overlayRange;
    private GlassFadeRangeParams overlayOnlyRange;
    private GlassEngine engine;
    private View view;
    private int alpha = 255;
    /**
     * Filled on each draw with the view's position in the engine's root view and passed to the
     * source, so its content lines up with the root.
     */
    private final float[] root = new float[2];
    private final RectF rect = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint overlayPaint = new Paint();

    public GlassFadeBlurredDrawable(GlassSource source) {
        this.source = source;
        // DST_IN scales what is already in the layer by the mask paint's alpha, so the mask
        // gradient fades the source without adding colour.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    public void attach(GlassEngine engine, View view) {
        this.engine = engine;
        this.view = view;
    }

    public void setDirection(GlassFadeDirection direction) {
        this.direction = direction;
    }

    public void setOverlayColorSource(GlassSourceColor source) {
        overlayColorSource = source;
    }

    public void setOverlayAlpha(int alpha) {
        overlayAlpha = alpha;
    }

    public void setOverlayOnlyAlpha(int alpha) {
        overlayOnlyAlpha = alpha;
    }

    public void setMaskRange(GlassFadeRangeParams range) {
        maskRange = range;
    }

    public void setOverlayRange(GlassFadeRangeParams range) {
        overlayRange = range;
    }

    public void setOverlayOnlyRange(GlassFadeRangeParams range) {
        overlayOnlyRange = range;
    }

    /** True when the blurred source is drawn, false when only the overlay is. */
    public boolean drawsBlur() {
        // Reads the global glass settings, so the answer can change between draws without any
        // setter being called.
        return source.isAvailable() && GlassEngine.getCurrentGlassSettings().isBlurEnabled;
    }

    /** A gradient from full alpha at the anchored edge, through the range, to none. */
    private Shader gradient(Rect b, GlassFadeRangeParams range, int color, int a) {
        // span gives distances from the anchored edge: TOP adds them to b.top and BOTTOM subtracts
        // them from b.bottom, so y0 is always the solid end. Example: BOTTOM, bounds 0..100, and a
        // START band with insetStart 10 and size 30 give span {10, 40}, so y0 is 90 and y1 is 60.
        float[] span = range.span(b.height());
        boolean top = direction == GlassFadeDirection.TOP;
        float y0 = top ? b.top + span[0] : b.bottom - span[0];
        float y1 = top ? b.top + span[1] : b.bottom - span[1];
        // The colour's own alpha is replaced by a scaled by the drawable alpha: a 200 and alpha
        // 128 give 200*128/255 = 100. Both ends share the RGB, and CLAMP keeps everything before
        // y0 solid and everything past y1 clear.
        int solid = (color & 0x00ffffff) | (Math.min(255, a * alpha / 255) << 24);
        return new LinearGradient(0, y0, 0, y1, solid, color & 0x00ffffff, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        rect.set(b);
        // With no colour source the RGB is black, so the overlay still draws as black fading out
        // at the overlay alpha.
        int color = overlayColorSource != null ? overlayColorSource.getColor() : 0;
        if (drawsBlur() && maskRange != null) {
            // With no engine, or when the lookup fails, the source is drawn as if the canvas sat
            // at the root origin.
            if (engine == null || !engine.getRootPosition(view, root)) {
                root[0] = root[1] = 0;
            }
            // The layer limits the DST_IN mask to the source just drawn; without it the mask would
            // also erase what was already on the canvas.
            int save = canvas.saveLayer(rect, null);
            source.draw(canvas, rect, root[0], root[1], alpha);
            // Only the mask's alpha counts under DST_IN, so its colour is opaque black.
            maskPaint.setShader(gradient(b, maskRange, 0xff000000, 255));
            canvas.drawRect(rect, maskPaint);
            canvas.restoreToCount(save);
            // The overlay is drawn outside the layer, so it is shaped by its own range and not by
            // the mask.
            if (overlayRange != null) {
                overlayPaint.setShader(gradient(b, overlayRange, color, overlayAlpha));
                canvas.drawRect(rect, overlayPaint);
            }
        } else if (overlayOnlyRange != null) {
            overlayPaint.setShader(gradient(b, overlayOnlyRange, color, overlayOnlyAlpha));
            canvas.drawRect(rect, overlayPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter reaches only the overlay; the blurred source and the mask ignore it.
        overlayPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
