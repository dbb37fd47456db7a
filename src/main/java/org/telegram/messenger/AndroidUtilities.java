/*
 * Static helpers for UI code: converting density-independent sizes to pixels from the system
 * display density, posting work to the main thread, detaching and re-margining views, and a bold
 * typeface built once and shared.
 */
package org.telegram.messenger;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class AndroidUtilities {

    public static float density = Resources.getSystem().getDisplayMetrics().density;
    public static int statusBarHeight = 0;
    public static int navigationBarHeight = 0;
    public static float screenRefreshRate = 60;

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static Typeface boldTypeface;

    /**
     * Rounds up, so a positive value never shrinks to zero: at density 2.75, dp(1) is ceil(2.75) =
     * 3 and dp(56) is 154; zero returns 0 directly.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static float dpf2(float value) {
        return density * value;
    }

    /**
     * Linear interpolation: f = 0 gives a, f = 1 gives b, and lerp(10, 20, 0.25) = 12.5; f outside
     * 0..1 extrapolates.
     */
    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        uiHandler.postDelayed(runnable, delay);
    }

    /**
     * Returns false and does nothing when the view is null or its parent is not a ViewGroup.
     */
    public static boolean removeFromParent(View child) {
        if (child != null && child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
            return true;
        }
        return false;
    }

    public static void setViewLayoutMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    public static Typeface bold() {
        if (boldTypeface == null) {
            boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        }
        return boldTypeface;
    }
}
