package org.telegram.utils.glass.positions;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Rects of glass shapes in the root view's coordinates.
 */
public class GlassPositionsArray {

    private final ArrayList<RectF> rects = new ArrayList<>();

    public void add(RectF rect) {
        rects.add(new RectF(rect));
    }

    public int size() {
        return rects.size();
    }

    public RectF get(int i) {
        return rects.get(i);
    }

    /** Cuts every rect to the given area; rects left empty are dropped. */
    public void clip(float left, float top, float right, float bottom) {
        for (int i = rects.size() - 1; i >= 0; i--) {
            if (!rects.get(i).intersect(left, top, right, bottom)) {
                rects.remove(i);
            }
        }
    }
}
