/*
 * Shows a centred three-dot icon. addSubItem builds text rows into a popup layout created on first
 * use, and a click on a row passes the row's id to the current sub-item callback. Whether the menu
 * is open is only recorded here, through calls from the overlay that shows it.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A menu button: a three-dot icon whose sub items fill a popup layout.
 */
public class ActionBarMenuItem extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final IconView iconView;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private Utilities.Callback<Integer> onSubItemClick;
    /**
     * Set by onOverlayMenuShown and cleared by onOverlayMenuClosed; this view never changes it on
     * its own.
     */
    private boolean menuShown;

    /** The three dots, drawn in the action bar's icon colour. */
    public static class IconView extends android.view.View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        IconView(Context context, int color) {
            super(context);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = AndroidUtilities.dpf2(2);
            // Draws three dots stacked vertically around the centre, 6dp apart with a 2dp radius:
            // at density 2 on a 96 px tall view they sit at y = 36, 48 and 60.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, step = AndroidUtilities.dpf2(6);
            for (int i = -1; i <= 1; i++) {
                canvas.drawCircle(cx, cy + i * step, r, paint);
            }
        }
    }

    public ActionBarMenuItem(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        iconView = new IconView(context, Theme.getColor(Theme.key_actionBarDefaultIcon, resourcesProvider));
        addView(iconView, LayoutHelper.createFrame(48, 48, Gravity.CENTER));
        setContentDescription("More");
    }

    public IconView getIconView() {
        return iconView;
    }

    public void setOnSubItemClick(Utilities.Callback<Integer> callback) {
        onSubItemClick = callback;
    }

    public TextView addSubItem(int id, CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinWidth(AndroidUtilities.dp(196));
        row.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        row.setMinHeight(AndroidUtilities.dp(48));
        row.setOnClickListener(v -> {
            // The callback is read at click time, so a callback set after the rows were added
            // still applies; with none set, the click does nothing.
            if (onSubItemClick != null) {
                onSubItemClick.run(id);
            }
        });
        // Goes through the layout's addView(View) override, which puts the row into its scrolling
        // column.
        getPopupLayout().addView(row);
        return row;
    }

    public ActionBarPopupWindow.ActionBarPopupWindowLayout getPopupLayout() {
        // Created on first use and shared by every later row and caller.
        if (popupLayout == null) {
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), resourcesProvider);
        }
        return popupLayout;
    }

    void onOverlayMenuShown() {
        menuShown = true;
    }

    /** The overlay closed this item's menu. */
    public void onOverlayMenuClosed() {
        menuShown = false;
    }

    public boolean isMenuShown() {
        return menuShown;
    }
}
