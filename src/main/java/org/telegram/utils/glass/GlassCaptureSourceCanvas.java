/*
 * Keeps blurred snapshots of the areas listed in positions and serves them through GlassSource
 * slots, one per SourceIndex. invalidate drives it: each position is captured through the
 * IBlur3Capture into a reduced bitmap, and a copy blurred with each SourceIndex radius goes to
 * that slot, replacing the previous snapshots. A slot's draw stretches its snapshots back over
 * their positions, shifted by the caller's root offset and clipped to the requested bounds. Both
 * setCapture and setRootView must be called before invalidate does anything.
 */
package org.telegram.utils.glass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.source.GlassSource;

import java.util.ArrayList;

/**
 * Captures what lies under each glass position into a small bitmap and keeps one blurred copy
 * per SourceIndex; each slot is a GlassSource that draws those copies back in place.
 */
public class GlassCaptureSourceCanvas {

    public enum SourceIndex {
        /**
         * Radii are in pixels of the reduced bitmap, so a radius blurs twice as wide on screen
         * when downsampling quarters the size instead of halving it.
         */
        GLASS(2), FROSTED_GLASS(6), BLURRED(8);

        final int radius;

        SourceIndex(int radius) {
            this.radius = radius;
        }
    }

    private static final class Entry {
        final RectF position;
        final Bitmap bitmap;

        Entry(RectF position, Bitmap bitmap) {
            this.position = position;
            this.bitmap = bitmap;
        }
    }

    private final Slot[] slots = new Slot[SourceIndex.values().length];
    private GlassPositionsArray positions = new GlassPositionsArray();
    private IBlur3Capture capture;
    private View rootView;
    private boolean allowDownsample;
    private float offsetX, offsetY;
    private int captures;

    public GlassCaptureSourceCanvas() {
        for (SourceIndex index : SourceIndex.values()) {
            slots[index.ordinal()] = new Slot();
        }
    }

    public GlassSource getSource(SourceIndex index) {
        return slots[index.ordinal()];
    }

    public void setPositions(GlassPositionsArray positions) {
        this.positions = positions;
    }

    public GlassPositionsArray getPositions() {
        return positions;
    }

    public void setCapture(IBlur3Capture capture) {
        this.capture = capture;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setAllowDownsample(boolean allowDownsample) {
        this.allowDownsample = allowDownsample;
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /** How many times invalidate() captured. */
    public int getCaptureCount() {
        return captures;
    }

    /** Captures every position again: at a quarter of the size when downsampling, else half. */
    public void invalidate() {
        if (capture == null || rootView == null) {
            return;
        }
        float scale = allowDownsample ? 0.25f : 0.5f;
        for (Slot slot : slots) {
            slot.entries.clear();
        }
        for (int i = 0; i < positions.size(); i++) {
            // Copied so the stored entry keeps the rectangle as it was at capture time.
            RectF position = new RectF(positions.get(i));
            // Sizes round up and never drop below 1: a 100 × 41 position at half scale gives a 50
            // × 21 bitmap, and an empty position still gets 1 × 1.
            int w = Math.max(1, (int) Math.ceil(position.width() * scale));
            int h = Math.max(1, (int) Math.ceil(position.height() * scale));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            canvas.translate(-offsetX, -offsetY);
            capture.capture(canvas, position);
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for (SourceIndex index : SourceIndex.values()) {
                // Each radius blurs its own copy of the unblurred pixels, so the blurs do not add
                // up across slots.
                int[] blurred = pixels.clone();
                boxBlur(blurred, w, h, index.radius);
                Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                out.setPixels(blurred, 0, w, 0, 0, w, h);
                slots[index.ordinal()].entries.add(new Entry(position, out));
            }
        }
        captures++;
        rootView.invalidate();
    }

    /** Two passes of a separable box blur, rows then columns, per channel. */
    static void boxBlur(int[] pixels, int w, int h, int radius) {
        if (radius <= 0) {
            return;
        }
        int[] tmp = new int[pixels.length];
        // The first pass walks rows (step 1 within a row, w between rows) into tmp, and the second
        // walks columns (step w, 1 between columns) back into pixels, so the result replaces the
        // input.
        blurPass(pixels, tmp, w, h, radius, 1, w);
        blurPass(tmp, pixels, h, w, radius, w, 1);
    }

    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clamped at the edges and divided by its real count: with radius 2,
                // pixel 0 averages pixels 0 to 2, so n is 3, not 5.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    // The unsigned shift keeps alpha positive when the top bit is set.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    private static final class Slot implements GlassSource {
        final ArrayList<Entry> entries = new ArrayList<>();
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final RectF dst = new RectF();

        @Override
        public boolean isAvailable() {
            // Empty until an invalidate finds at least one position.
            return !entries.isEmpty();
        }

        @Override
        public void draw(Canvas canvas, RectF bounds, float rootX, float rootY, int alpha) {
            canvas.save();
            // The clip and the intersects test keep each snapshot inside bounds, and save and
            // restore drop the clip afterwards.
            canvas.clipRect(bounds);
            paint.setAlpha(alpha);
            for (Entry entry : entries) {
                dst.set(entry.position);
                dst.offset(-rootX, -rootY);
                if (RectF.intersects(dst, bounds)) {
                    // A null source rectangle stretches the whole reduced bitmap over the
                    // full-size position, and the bitmap filter flag smooths that upscale.
                    canvas.drawBitmap(entry.bitmap, null, dst, paint);
                }
            }
            canvas.restore();
        }
    }
}
