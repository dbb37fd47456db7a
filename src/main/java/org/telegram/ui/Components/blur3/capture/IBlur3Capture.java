package org.telegram.ui.Components.blur3.capture;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws what lies under a glass position into a canvas whose origin is that position's top left.
 */
public interface IBlur3Capture {
    void capture(Canvas canvas, RectF position);
}
