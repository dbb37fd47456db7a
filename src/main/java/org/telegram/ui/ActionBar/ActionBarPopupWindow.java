/*
 * Groups popup menu classes. The layout keeps rows in a vertical column inside a ScrollView, which
 * sits inside an 8dp padded frame that paints its own background.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.PopupSwipeBackLayout;

/**
 * Popup menus.
 */
public class ActionBarPopupWindow {

    /**
     * A popup's layout: items in a scrolling column over the popup background, which it draws
     * itself (setBackgroundDrawable keeps it here, tinted by setBackgroundColor).
     */
    public static class ActionBarPopupWindowLayout extends FrameLayout {

        public boolean swipeBackGravityRight;
        /**
         * Held here rather than in the View's background: the overrides below never call super, so
         * setBackgroundDrawable and setBackgroundColor change only this field and its colour.
         */
        private Drawable backgroundDrawable;
        private int backgroundColor;
        private float backScaleX = 1f, backScaleY = 1f;
        private final ScrollView scrollView;
        private final LinearLayout linearLayout;
        private PopupSwipeBackLayout swipeBack;

        public ActionBarPopupWindowLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            backgroundColor = Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider);
            // Routed through the override below, so this drawable lands in backgroundDrawable.
            setBackgroundDrawable(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), backgroundColor));
            // FrameLayout skips onDraw by default; without this the background would never be
            // painted.
            setWillNotDraw(false);
            int pad = AndroidUtilities.dp(8);
            setPadding(pad, pad, pad, pad);
            scrollView = new ScrollView(context);
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(linearLayout, new ScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // super.addView bypasses the override, which would otherwise put the scroll view into
            // its own column; -1 appends it.
            super.addView(scrollView, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /** Items go into the column. */
        @Override
        public void addView(View child) {
            // Only this one-argument form is redirected; other addView overloads still add
            // straight to the frame.
            linearLayout.addView(child);
        }

        public int getItemsCount() {
            return linearLayout.getChildCount();
        }

        public View getItemAt(int index) {
            return linearLayout.getChildAt(index);
        }

        @Override
        public void setBackgroundDrawable(Drawable drawable) {
            backgroundDrawable = drawable;
            invalidate();
        }

        public Drawable getBackgroundDrawable() {
            return backgroundDrawable;
        }

        @Override
        public void setBackgroundColor(int color) {
            backgroundColor = color;
            // Only a GradientDrawable is recoloured; any other drawable keeps its colours, though
            // getBackgroundColor reports the new value.
            if (backgroundDrawable instanceof GradientDrawable) {
                ((GradientDrawable) backgroundDrawable).setColor(color);
            }
            invalidate();
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (backgroundDrawable != null) {
                // Bounds are reset on every draw to the full view, padding included, so the
                // background follows size changes.
                backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
                backgroundDrawable.draw(canvas);
            }
        }

        /** First and last items get the popup's round corners in their press highlight. */
        public void updateRadialSelectors() {
            int count = linearLayout.getChildCount();
            float r = AndroidUtilities.dp(6);
            for (int i = 0; i < count; i++) {
                View child = linearLayout.getChildAt(i);
                // With three rows, row 0 gets top corners, row 2 bottom corners and row 1 none; a
                // single row gets both.
                float top = i == 0 ? r : 0, bottom = i == count - 1 ? r : 0;
                GradientDrawable selector = new GradientDrawable();
                selector.setColor(0);
                // Radii come in x,y pairs from the top-left corner clockwise, so the first four
                // values round the top corners.
                selector.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
                // Replaces any foreground the row had; call again after rows change, since the
                // corners depend on the count at call time.
                child.setForeground(selector);
            }
        }

        public void setSwipeBack(PopupSwipeBackLayout swipeBack) {
            this.swipeBack = swipeBack;
        }

        public PopupSwipeBackLayout getSwipeBack() {
            return swipeBack;
        }

        public void scrollToTop() {
            scrollView.scrollTo(0, 0);
        }

        public float getBackScaleX() {
            return backScaleX;
        }

        public float getBackScaleY() {
            return backScaleY;
        }
    }
}
