/*
 * Draws a circle filled with one of seven colours picked from the user's id, with the first letter
 * of the first name, or of the last name when the first is empty, centred in white. setInfo sets
 * the colour and letter; draw scales circle and text to the current bounds.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/**
 * A coloured circle with the user's initial.
 */
public class AvatarDrawable extends Drawable {

    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letter = "";

    public AvatarDrawable() {
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setInfo(TLRPC.User user) {
        // The remainder can be negative, hence abs: id -9 gives -9 % 7 = -2, index 2.
        paint.setColor(COLORS[(int) Math.abs(user.id % COLORS.length)]);
        String name = !TextUtils.isEmpty(user.first_name) ? user.first_name : user.last_name;
        // With both names empty the letter is an empty string and only the circle shows.
        letter = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Radius is half the shorter side, so non-square bounds still give a circle.
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
        textPaint.setTextSize(b.height() * 0.45f);
        // Text size is 45% of the height; ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline down and centres the glyphs vertically.
        canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
