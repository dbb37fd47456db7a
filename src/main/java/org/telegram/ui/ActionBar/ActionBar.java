/*
 * Builds a bold 18dp title with 16dp side padding at construction. setCenterTitleAndGlass moves
 * the title between the start and the centre, and setupGlass gives it a glass background.
 * onMeasure forces the bar's height whatever the parent offers.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;

/**
 * A screen's header: a title over an optional glass pill, at the current action bar height plus
 * any extra height.
 */
public class ActionBar extends FrameLayout {

    /**
     * Read only inside setupGlass, so it must be set before that call to take effect.
     */
    public boolean doNotDrawCenterGlass;
    protected final TextView titleView;
    protected int extraHeight;
    protected boolean addToContainer = true;
    protected boolean centerTitleAndGlass;
    protected BlurredBackgroundDrawableViewFactory glassFactory;
    protected BlurredBackgroundProvider glassProvider;
    protected Drawable titleGlass;

    public ActionBar(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        // The padding sits inside the title's background, so the glass pill extends 16dp past the
        // text on each side.
        titleView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
    }

    public static int getCurrentActionBarHeight() {
        return AndroidUtilities.dp(56);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public void setCenterTitleAndGlass(boolean value) {
        centerTitleAndGlass = value;
        ((LayoutParams) titleView.getLayoutParams()).gravity = (value ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL;
        titleView.requestLayout();
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
        // Needed because onMeasure reads extraHeight; without it the new height waits for some
        // other layout pass.
        requestLayout();
    }

    /** The title gets a glass pill unless the center glass is not drawn. */
    public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundProvider provider) {
        glassFactory = factory;
        glassProvider = provider;
        if (!doNotDrawCenterGlass) {
            // Each call builds a new drawable and replaces the title's background.
            titleGlass = factory.create(titleView, provider);
            titleView.setBackground(titleGlass);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // extraHeight is added in pixels: at density 2 with extraHeight 20, the bar is 112 + 20 =
        // 132 px tall.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight() + extraHeight, MeasureSpec.EXACTLY));
    }
}
