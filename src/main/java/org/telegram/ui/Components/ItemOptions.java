package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AndroidUtilities;

/**
 * Popup menu helpers.
 */
public class ItemOptions {

    /** The thin band between groups of popup items. */
    public static class GapView extends View {
        public GapView(Context context) {
            super(context);
            setMinimumHeight(AndroidUtilities.dp(8));
        }
    }

    /** Colours every gap in the layout's tree. */
    public static void setGapBackgroundColor(ViewGroup layout, int color) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof GapView) {
                child.setBackgroundColor(color);
            } else if (child instanceof ViewGroup) {
                setGapBackgroundColor((ViewGroup) child, color);
            }
        }
    }
}
