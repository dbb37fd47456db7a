/*
 * Draws a glass shape in layers. A shadow sits one dp lower; inside the rounded outline come the
 * source's backdrop and the tint, a top stroke over the upper half and a bottom stroke over the
 * lower half; an unclipped outline goes last. updateColors copies the colours from the provider,
 * and draw scales them by the drawable's alpha. attach supplies the engine and view so the source
 * can be told where the view sits; without them the source is drawn as if the view were at the
 * origin.
 */
package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.source.GlassSource;

/**
 * A glass shape: a rounded rect filled from its source (what lies behind it, blurred) under the
 * provider's tint, with a shadow, a light top and dark bottom stroke, and an outline. Reserved
 * bounds tell the engine the area the shape may grow into.
 */
public class BlurredBackgroundDrawable extends Drawable implements GlassEngine.GlassDrawable {

    private final GlassSource source;
    private final boolean liquidGlass;
    private BlurredBackgroundColorProvider colorProvider;
    private GlassEngine engine;
    private View view;
    private final Rect reservedBounds = new Rect();
    /**
     * Eight values, an x and y radius per corner, in the order Path.addRoundRect expects.
     */
    private final float[] radii = new float[8];
    /**
     * The defaults equal the widths BlurredBackgroundProviderImpl reports; setStrokeWidth changes
     * them.
     */
    private float strokeTop = AndroidUtilities.dpf2(1f);
    private float strokeBottom = AndroidUtilities.dpf2(2f / 3f);
    private int alpha = 255;
    private int backgroundColor, shadowColor, strokeColorTop, strokeColorBottom, outlineColor;
    private float outlineWidth;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float[] root = new float[2];

    public BlurredBackgroundDrawable(GlassSource source, boolean liquidGlass) {
        this.source = source;
        this.liquidGlass = liquidGlass;
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void attach(GlassEngine engine, View view) {
        this.engine = engine;
        this.view = view;
    }

    public void setColorProvider(BlurredBackgroundColorProvider provider) {
        colorProvider = provider;
        // Colours are read once here, so a later theme change needs another updateColors call.
        updateColors();
    }

    public void updateColors() {
        if (colorProvider == null) {
            return;
        }
        backgroundColor = colorProvider.getBackgroundColor();
        shadowColor = colorProvider.getShadowColor();
        strokeColorTop = colorProvider.getStrokeColorTop();
        strokeColorBottom = colorProvider.getStrokeColorBottom();
        outlineColor = colorProvider.getOutlineColor();
        outlineWidth = colorProvider.getOutlineWidth();
        invalidateSelf();
    }

    public void setStrokeWidth(float top, float bottom) {
        strokeTop = top;
        strokeBottom = bottom;
    }

    public void setRadius(float r) {
        // Does not invalidate; call it before the first draw or use the five-argument form.
        setRadius(r, r, r, r, false);
    }

    /** Top-left, top-right, bottom-right, bottom-left. */
    public void setRadius(float tl, float tr, float br, float bl, boolean invalidate) {
        radii[0] = radii[1] = tl;
        radii[2] = radii[3] = tr;
        radii[4] = radii[5] = br;
        radii[6] = radii[7] = bl;
        if (invalidate) {
            invalidateSelf();
        }
    }

    public void setReservedBounds(int l, int t, int r, int b) {
        reservedBounds.set(l, t, r, b);
    }

    public void clearReservedBounds() {
        reservedBounds.setEmpty();
    }

    public Rect getReservedBounds() {
        return reservedBounds;
    }

    private int withAlpha(int color) {
        // Scales the colour's alpha by the drawable alpha: alpha 0x80 (128) at drawable alpha 128
        // becomes 128*128/255 = 64, and the product is taken before the shift so it fits in an
        // int.
        return (color & 0x00ffffff) | (((color >>> 24) * alpha / 255) << 24);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        rect.set(b);
        path.rewind();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        // The shadow is drawn before the clip and shifted down 1dp, so only its lower edge shows
        // below the shape.
        if (Color.alpha(shadowColor) > 0) {
            fillPaint.setColor(withAlpha(shadowColor));
            canvas.save();
            canvas.translate(0, AndroidUtilities.dpf2(1));
            canvas.drawPath(path, fillPaint);
            canvas.restore();
        }
        canvas.save();
        canvas.clipPath(path);
        if (source != null) {
            // root holds the view's position in the root when the engine can give it, so the
            // source can line up the backdrop behind the view.
            if (engine == null || !engine.getRootPosition(view, root)) {
                root[0] = root[1] = 0;
            }
            source.draw(canvas, rect, root[0], root[1], alpha);
        }
        fillPaint.setColor(withAlpha(backgroundColor));
        canvas.drawRect(rect, fillPaint);
        if (strokeTop > 0) {
            // Strokes are drawn inside the path clip, so only the inner half of each stroke width
            // is visible; the liquid glass look makes the top one 1.5 times as wide.
            strokePaint.setStrokeWidth(strokeTop * (liquidGlass ? 1.5f : 1f));
            strokePaint.setColor(withAlpha(strokeColorTop));
            canvas.save();
            // Clipping to the upper half keeps the top stroke colour above the middle and the
            // bottom stroke colour below it without overlap.
            canvas.clipRect(rect.left, rect.top, rect.right, rect.centerY());
            canvas.drawPath(path, strokePaint);
            canvas.restore();
        }
        if (strokeBottom > 0) {
            strokePaint.setStrokeWidth(strokeBottom);
            strokePaint.setColor(withAlpha(strokeColorBottom));
            canvas.save();
            canvas.clipRect(rect.left, rect.centerY(), rect.right, rect.bottom);
            canvas.drawPath(path, strokePaint);
            canvas.restore();
        }
        canvas.restore();
        // Drawn after the clip is restored, so the full outline width shows, half of it outside
        // the shape.
        if (outlineWidth > 0) {
            strokePaint.setStrokeWidth(outlineWidth);
            strokePaint.setColor(withAlpha(outlineColor));
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
