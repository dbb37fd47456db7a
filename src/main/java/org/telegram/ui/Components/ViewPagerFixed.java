package org.telegram.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Pages side by side, one shown at a time.
 */
public class ViewPagerFixed extends FrameLayout {

    public ViewPagerFixed(Context context) {
        super(context);
    }
}
