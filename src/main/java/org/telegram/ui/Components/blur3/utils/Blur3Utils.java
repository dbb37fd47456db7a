package org.telegram.ui.Components.blur3.utils;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.chat.ViewPositionWatcher;

/**
 * Capture helpers.
 */
public class Blur3Utils {

    private static final RectF tmp = new RectF();

    /**
     * Draws view into a canvas anchored at position (in parent's coordinates), placing it where
     * relative lies inside parent. Nothing is drawn when relative is not inside parent.
     */
    public static void captureRelativeParent(View view, Canvas canvas, RectF position, View relative, View parent) {
        if (!ViewPositionWatcher.computeRectInParent(relative, parent, tmp)) {
            return;
        }
        canvas.save();
        canvas.translate(tmp.left - position.left, tmp.top - position.top);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        canvas.restore();
    }
}
