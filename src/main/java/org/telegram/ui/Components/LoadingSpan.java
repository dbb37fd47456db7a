/*
 * Replaces a range of text with a rounded bar of fixed pixel width, drawn in the text paint's
 * colour at a quarter of its alpha. After each draw it asks the parent view to redraw on the next
 * frame.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A placeholder bar of a fixed width standing in text that is still loading.
 */
public class LoadingSpan extends ReplacementSpan {

    private final View parent;
    private final int size;

    public LoadingSpan(View parent, int size) {
        this.parent = parent;
        this.size = size;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width ignores the text, so the line keeps the same space whatever placeholder
        // characters it covers.
        return size;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        int alpha = paint.getAlpha();
        // At full alpha 255 the bar uses 63.
        paint.setAlpha(alpha / 4);
        float r = AndroidUtilities.dp(4);
        canvas.drawRoundRect(x, top, x + size, bottom, r, r, paint);
        // Restoring the colour also restores the original alpha, since the paint is shared with
        // the surrounding text.
        paint.setColor(color);
        if (parent != null) {
            parent.postInvalidateOnAnimation();
        }
    }
}
