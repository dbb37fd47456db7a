/*
 * Owns one ARGB bitmap that run redraws from an int op stream, recreating it whenever the
 * requested size changes. Each op reads its arguments inline after its code, and ids are resolved
 * to images, fonts and other canvases through Resources. read copies pixels out as RGBA bytes,
 * snapshot makes a cached immutable copy that the next run drops, and release recycles the bitmap.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

/**
 * A widget's offscreen canvas. run() executes an int op stream:
 * 1 fill x y w h argb; 2 clear x y w h; 3 image id x y w h; 4 canvas id x y w h; 5 save;
 * 6 restore; 7 translate dx dy; 8 text font x y argb n codepoint*n. An unknown op throws.
 */
final class WidgetCanvas {

    /**
     * Resolves the ids in the op stream; a null result makes image, canvas and text ops draw
     * nothing but still consume their arguments.
     */
    interface Resources {
        Paint font(int id);
        Paint deviceFont(int id);
        Bitmap image(int id);
        Bitmap canvasBitmap(int id);
    }

    final int id;
    private Bitmap bitmap;
    private Bitmap snapshot;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    WidgetCanvas(int id) {
        this.id = id;
    }

    void run(int width, int height, int[] ops, Resources resources) throws Exception {
        // Same-size runs keep the previous run's pixels, since nothing clears the bitmap before
        // the ops.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            release();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Any earlier snapshot is stale once drawing starts.
        snapshot = null;
        Canvas canvas = new Canvas(bitmap);
        // base lets op 6 ignore restores below it, and the final restoreToCount undoes unmatched
        // saves and translations.
        int base = canvas.save();
        int i = 0;
        while (i < ops.length) {
            int op = ops[i++];
            switch (op) {
                case 1:
                    // Fill is x y w h argb, so the colour sits at i+4 and the op takes five ints.
                    paint.setColor(ops[i + 4]);
                    canvas.drawRect(box(ops, i), paint);
                    i += 5;
                    break;
                case 2:
                    canvas.save();
                    canvas.clipRect(box(ops, i));
                    // CLEAR inside the clip makes the box fully transparent, whatever the paint.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.restore();
                    i += 4;
                    break;
                case 3:
                case 4: {
                    // Op 4 naming its own id draws nothing, since the bitmap would be drawn into
                    // itself. The id is followed by the box at i+1, five ints in all.
                    Bitmap source = op == 3 ? resources.image(ops[i]) : ops[i] == id ? null : resources.canvasBitmap(ops[i]);
                    if (source != null) canvas.drawBitmap(source, null, box(ops, i + 1), paint);
                    i += 5;
                    break;
                }
                case 5:
                    canvas.save();
                    break;
                case 6:
                    // A restore with nothing saved since the start of the run is ignored.
                    if (canvas.getSaveCount() > base) canvas.restore();
                    break;
                case 7:
                    // Translations stack and move every later box and text until a matching
                    // restore.
                    canvas.translate(ops[i], ops[i + 1]);
                    i += 2;
                    break;
                case 8: {
                    Paint font = resources.font(ops[i]);
                    // Text is font x y argb n, then n code points, so 5+n ints are used; font 2, x
                    // 10, y 20, a colour, n 3 and three code points take 8.
                    int n = ops[i + 4];
                    // An invalid code point, or an n running past the array, throws out of run.
                    String text = new String(ops, i + 5, n);
                    if (font != null) {
                        // A copy, so setting the colour leaves the shared font paint unchanged.
                        Paint p = new Paint(font);
                        p.setColor(ops[i + 3]);
                        canvas.drawText(text, ops[i + 1], ops[i + 2], p);
                    }
                    i += 5 + n;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown canvas op " + op);
            }
        }
        canvas.restoreToCount(base);
    }

    private RectF box(int[] ops, int at) {
        // Turns x y w h into edges: 10, 20, 30, 40 gives (10, 20, 40, 60). The shared rect is
        // overwritten by the next call.
        rect.set(ops[at], ops[at + 1], ops[at] + ops[at + 2], ops[at + 1] + ops[at + 3]);
        return rect;
    }

    /** RGBA bytes of the area, zero outside the bitmap. */
    byte[] read(int x, int y, int width, int height) {
        // Pixels outside the bitmap stay zero: an area starting at x -1 leaves its first column
        // all zero bytes.
        byte[] out = new byte[width * height * 4];
        if (bitmap == null) return out;
        for (int row = 0; row < height; row++) {
            int sy = y + row;
            if (sy < 0 || sy >= bitmap.getHeight()) continue;
            for (int col = 0; col < width; col++) {
                int sx = x + col;
                if (sx < 0 || sx >= bitmap.getWidth()) continue;
                int c = bitmap.getPixel(sx, sy);
                int o = (row * width + col) * 4;
                // Splits the ARGB int into R, G, B, A bytes; the casts keep the low eight bits,
                // and the unsigned shift brings alpha down.
                out[o] = (byte) (c >> 16);
                out[o + 1] = (byte) (c >> 8);
                out[o + 2] = (byte) c;
                out[o + 3] = (byte) (c >>> 24);
            }
        }
        return out;
    }

    void release() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        snapshot = null;
    }

    /** The live bitmap plus its snapshot, 8 bytes a pixel in all. */
    long allocationBytes() {
        // Counts twice the bitmap's allocation even before any snapshot exists.
        return bitmap == null ? 0 : bitmap.getAllocationByteCount() * 2L;
    }

    /** An immutable copy taken after the last run, for recording. */
    Bitmap snapshot() {
        // Cached until the next run or release, so repeated calls return the same bitmap.
        if (snapshot == null && bitmap != null) snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        return snapshot;
    }

    Bitmap bitmap() {
        return bitmap;
    }
}
