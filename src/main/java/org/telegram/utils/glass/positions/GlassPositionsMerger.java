/*
 * Copies the input rects, so the input is left unchanged. It then repeatedly finds the first pair
 * within both gap limits and replaces that pair with its union, rescanning until no pair is near.
 * Because a union can grow to reach further rects, merging is transitive.
 */
package org.telegram.utils.glass.positions;

import android.graphics.RectF;

/**
 * Joins rects that lie closer than the given gaps into their union, so nearby shapes share one
 * capture.
 */
public class GlassPositionsMerger {

    private final float maxGapX;
    private final float maxGapY;

    public GlassPositionsMerger(float maxGapX, float maxGapY) {
        this.maxGapX = maxGapX;
        this.maxGapY = maxGapY;
    }

    private boolean near(RectF a, RectF b) {
        // A gap is negative when the rects overlap on that axis. Example: a.right 10 and b.left 14
        // give gapX 4, which counts as near only if maxGapX is at least 4 and the Y gap also fits.
        float gapX = Math.max(a.left, b.left) - Math.min(a.right, b.right);
        float gapY = Math.max(a.top, b.top) - Math.min(a.bottom, b.bottom);
        return gapX <= maxGapX && gapY <= maxGapY;
    }

    public GlassPositionsArray merge(GlassPositionsArray input) {
        java.util.ArrayList<RectF> rects = new java.util.ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            rects.add(new RectF(input.get(i)));
        }
        boolean merged = true;
        while (merged) {
            merged = false;
            // The scan restarts after each merge because removal shifts indices and the grown rect
            // may now reach rects already passed.
            for (int i = 0; i < rects.size() && !merged; i++) {
                for (int j = i + 1; j < rects.size(); j++) {
                    if (near(rects.get(i), rects.get(j))) {
                        rects.get(i).union(rects.remove(j));
                        merged = true;
                        break;
                    }
                }
            }
        }
        GlassPositionsArray out = new GlassPositionsArray();
        for (RectF r : rects) {
            out.add(r);
        }
        return out;
    }
}
