/*
 * Wraps a Picture recorded at the node's size and replayed translated to (left, top).
 * beginRecording starts a fresh picture and clears recorded, endRecording marks it drawable, and
 * discard drops it. draw does nothing until a recording has ended, so a picture still being
 * recorded is never replayed.
 */
package org.telegram.utils.twidget;

import android.graphics.Canvas;
import android.graphics.Picture;

/**
 * A recorded display list of (right-left) x (bottom-top) px placed at (left, top).
 */
public final class WidgetFrameNode {

    public final String name;
    public final int left, top, right, bottom;
    private Picture picture;
    private boolean recording;
    private boolean recorded;

    private WidgetFrameNode(String name, int left, int top, int right, int bottom) {
        this.name = name;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    static WidgetFrameNode create(String name, int left, int top, int right, int bottom) {
        return new WidgetFrameNode(name, left, top, right, bottom);
    }

    Canvas beginRecording() {
        picture = new Picture();
        recording = true;
        recorded = false;
        // The size is at least 1, so a node with zero or negative extent still gets a recording
        // canvas.
        return picture.beginRecording(Math.max(1, right - left), Math.max(1, bottom - top));
    }

    void endRecording() {
        // Ending without a begin, or ending twice, does nothing.
        if (recording) {
            picture.endRecording();
            recording = false;
            recorded = true;
        }
    }

    void discard() {
        recorded = false;
        picture = null;
    }

    public boolean recorded() {
        return recorded;
    }

    /** Draws the list at its place. */
    public void draw(Canvas canvas) {
        // Read once, so the check and the draw use the same picture.
        Picture p = picture;
        if (recorded && p != null) {
            canvas.save();
            // The recording uses local coordinates from 0, 0, so the translate places it at the
            // node's position.
            canvas.translate(left, top);
            canvas.drawPicture(p);
            canvas.restore();
        }
    }
}
