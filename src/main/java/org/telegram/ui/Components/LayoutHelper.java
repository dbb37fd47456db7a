/*
 * Builds FrameLayout and LinearLayout params from sizes and margins in dp, converting each
 * non-negative value with AndroidUtilities.dp. Each richer overload starts from a simpler one and
 * then sets margins, gravity or weight, so the size rule is applied in one place.
 */
package org.telegram.ui.Components;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/**
 * Layout params in dp; MATCH_PARENT and WRAP_CONTENT pass through unscaled.
 */
public class LayoutHelper {

    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    private static int size(float value) {
        // Negative values are the MATCH_PARENT (-1) and WRAP_CONTENT (-2) flags and pass through
        // unchanged; createFrame(46, 46) becomes dp(46) each way, and zero is treated as a size.
        return value < 0 ? (int) value : AndroidUtilities.dp(value);
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        return new FrameLayout.LayoutParams(size(width), size(height));
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height) {
        return new LinearLayout.LayoutParams(size(width), size(height));
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity) {
        LinearLayout.LayoutParams params = createLinear(width, height);
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = createLinear(width, height);
        // Margins go through dp with no check for the flag values, unlike sizes.
        params.setMargins(AndroidUtilities.dp(left), AndroidUtilities.dp(top), AndroidUtilities.dp(right), AndroidUtilities.dp(bottom));
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = createLinear(width, height, left, top, right, bottom);
        params.gravity = gravity;
        return params;
    }

    /**
     * This shares its arity with the int gravity overload; a float argument selects weight, an int
     * selects gravity.
     */
    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = createLinear(width, height, left, top, right, bottom);
        params.weight = weight;
        return params;
    }
}
