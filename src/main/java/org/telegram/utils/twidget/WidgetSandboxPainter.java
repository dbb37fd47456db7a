package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONArray;

/**
 * Paints a widget display list onto a canvas already scaled to dp. Each op is an array whose
 * first item names it: ["rect", x, y, w, h, argb], ["text", font, x, baseline, argb, text],
 * ["image", id, x, y, w, h], ["canvas", id, x, y, w, h], ["save"], ["restore"],
 * ["translate", dx, dy], ["clip", x, y, w, h]. Unknown or malformed ops are skipped.
 */
final class WidgetSandboxPainter {

    interface Resources {
        Paint font(int id);
        Paint deviceFont(int id);
        Bitmap image(int id);
        Bitmap canvas(int id);
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();

    void paint(Canvas canvas, JSONArray list, Resources resources, float density) {
        int saves = canvas.save();
        for (int i = 0; i < list.length(); i++) {
            JSONArray op = list.optJSONArray(i);
            if (op == null) {
                continue;
            }
            switch (op.optString(0)) {
                case "rect":
                    fill.setColor((int) op.optLong(5));
                    canvas.drawRect(box(op), fill);
                    break;
                case "text": {
                    Paint font = resources.font(op.optInt(1));
                    if (font == null) break;
                    Paint paint = new Paint(font);
                    paint.setColor((int) op.optLong(4));
                    canvas.drawText(op.optString(5), (float) op.optDouble(2), (float) op.optDouble(3), paint);
                    break;
                }
                case "image":
                case "canvas": {
                    Bitmap bitmap = "image".equals(op.optString(0)) ? resources.image(op.optInt(1)) : resources.canvas(op.optInt(1));
                    if (bitmap != null) canvas.drawBitmap(bitmap, null, box(op), bitmapPaint);
                    break;
                }
                case "save":
                    canvas.save();
                    break;
                case "restore":
                    if (canvas.getSaveCount() > saves) canvas.restore();
                    break;
                case "translate":
                    canvas.translate((float) op.optDouble(1), (float) op.optDouble(2));
                    break;
                case "clip":
                    canvas.clipRect(box(op));
                    break;
            }
        }
        canvas.restoreToCount(saves);
    }

    private RectF box(JSONArray op) {
        float x = (float) op.optDouble(2), y = (float) op.optDouble(3);
        if ("rect".equals(op.optString(0)) || "clip".equals(op.optString(0))) {
            x = (float) op.optDouble(1);
            y = (float) op.optDouble(2);
            rect.set(x, y, x + (float) op.optDouble(3), y + (float) op.optDouble(4));
        } else {
            rect.set(x, y, x + (float) op.optDouble(4), y + (float) op.optDouble(5));
        }
        return rect;
    }

    /** Fills out[0..count) from src, 0 where src is null or an item is missing. */
    static void floats(JSONArray src, float[] out, int count) {
        for (int i = 0; i < count; i++) {
            out[i] = src == null ? 0f : (float) src.optDouble(i, 0);
        }
    }
}
