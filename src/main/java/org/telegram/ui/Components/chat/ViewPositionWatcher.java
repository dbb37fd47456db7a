package org.telegram.ui.Components.chat;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

/**
 * Positions of views relative to one another.
 */
public class ViewPositionWatcher {

    /**
     * Sets out to view's bounds in parent's coordinates, through their common root; false when
     * they share no root.
     */
    public static boolean computeRectInParent(View view, View parent, RectF out) {
        if (view == null || parent == null) {
            return false;
        }
        float[] a = new float[2], b = new float[2];
        View rootA = offsetInRoot(view, a), rootB = offsetInRoot(parent, b);
        if (rootA != rootB) {
            return false;
        }
        out.set(a[0] - b[0], a[1] - b[1], a[0] - b[0] + view.getWidth(), a[1] - b[1] + view.getHeight());
        return true;
    }

    private static View offsetInRoot(View view, float[] out) {
        float x = 0, y = 0;
        View current = view;
        while (true) {
            x += current.getX();
            y += current.getY();
            ViewParent p = current.getParent();
            if (!(p instanceof View)) {
                break;
            }
            current = (View) p;
            x -= current.getScrollX();
            y -= current.getScrollY();
        }
        out[0] = x - current.getX();
        out[1] = y - current.getY();
        return current;
    }
}
