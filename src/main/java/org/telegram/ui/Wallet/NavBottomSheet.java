/*
 * Builds a bottom sheet whose content is one vertical column: a page area on top and a footer
 * under it, both full width and wrapping their height. Pages are stacked in one FrameLayout and
 * addPage hides the earlier ones, so the last one added is the only visible page, while
 * setFixedFooter swaps the single footer view.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A bottom sheet of pages with a footer fixed under them.
 */
public class NavBottomSheet extends BottomSheet {

    /**
     * Wraps a FrameLayout that callers fill through getContent before handing the page to addPage.
     */
    public static class Page {
        private final FrameLayout content;

        public Page(Context context) {
            content = new FrameLayout(context);
        }

        public FrameLayout getContent() {
            return content;
        }
    }

    private final LinearLayout layout;
    private final FrameLayout pages;
    private final FrameLayout footer;

    public NavBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        pages = new FrameLayout(context);
        footer = new FrameLayout(context);
        // Adding the pages before the footer fixes the order, so the footer sits under whichever
        // page is shown.
        layout.addView(pages, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        layout.addView(footer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        containerView.addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /**
     * Replaces the themed colour set in the constructor and returns the sheet so calls can be
     * chained.
     */
    public NavBottomSheet setBackgroundOverride(int color) {
        layout.setBackground(new ColorDrawable(color));
        return this;
    }

    /** The newest page is the one shown. */
    public void addPage(Page page) {
        // Earlier pages are only set to GONE and stay in the container, and nothing in this class
        // shows them again.
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).setVisibility(View.GONE);
        }
        pages.addView(page.getContent(), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    public void setFixedFooter(View view) {
        // Clearing first keeps at most one footer view.
        footer.removeAllViews();
        footer.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }
}
