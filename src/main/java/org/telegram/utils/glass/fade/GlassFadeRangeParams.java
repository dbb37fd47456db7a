package org.telegram.utils.glass.fade;

/**
 * A band of a fade: size px long, starting insetStart px from the anchored edge (START) or
 * ending insetEnd px before the far edge (END).
 */
public class GlassFadeRangeParams {

    public enum Gravity {
        START, END
    }

    public final int size;
    public final Gravity gravity;
    public final int insetStart;
    public final int insetEnd;

    public GlassFadeRangeParams(int size, Gravity gravity, int insetStart, int insetEnd) {
        this.size = size;
        this.gravity = gravity;
        this.insetStart = insetStart;
        this.insetEnd = insetEnd;
    }

    /** Start and end of the band, as distances from the anchored edge of a length-long area. */
    public float[] span(int length) {
        float start = gravity == Gravity.START ? insetStart : length - insetEnd - size;
        return new float[]{start, start + size};
    }
}
