/*
 * Builds a header bar whose right edge holds a round glass pill with one menu button, and hosts
 * that button's popup in a SimpleActionBarMenuOverlay. Tapping the button calls openMenu, which
 * adds the overlay over the bar's parent once and asks it to open. The overlay then queries this
 * bar, as its MenuOverlayHost, for the pill's geometry, colours and glass. Menu glass exists only
 * after setMenuGlass supplies a factory, and until then createMenuGlass yields null. Picking a sub
 * item closes the overlay first and then passes the item id to the callback from setOnItemClick.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.utils.glass.source.GlassSourceCrossfade;

/**
 * A header with a title and a menu button in a glass pill. The button opens the menu in a
 * SimpleActionBarMenuOverlay laid over the bar's parent.
 */
public class SimpleActionBar extends ActionBar implements MenuOverlayHost {

    private final Theme.ResourcesProvider resourcesProvider;
    private final FrameLayout pill;
    private final ActionBarMenuItem menuItem;
    private final BlurredBackgroundProvider menuColors;
    private BlurredBackgroundDrawableViewFactory menuFactory;
    private GlassSourceCrossfade menuGlassSource;
    private SimpleActionBarMenuOverlay overlay;
    private SimpleActionBarMenuOverlay shownOverlay;
    private Utilities.Callback<Integer> onItemClick;

    public SimpleActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // The menu's own glass tint is read from the submenu background key, separate from the
        // buttons' glass supplied in setupGlass.
        menuColors = new BlurredBackgroundProviderImpl(resourcesProvider, Theme.key_actionBarDefaultSubmenuBackground, 0xE0);
        pill = new FrameLayout(context);
        menuItem = new ActionBarMenuItem(context, resourcesProvider);
        menuItem.setOnClickListener(v -> openMenu());
        // The overlay is closed before the callback runs, so the callback sees the menu already
        // closing.
        menuItem.setOnSubItemClick(id -> {
            if (overlay != null) {
                overlay.close(true);
            }
            if (onItemClick != null) {
                onItemClick.run(id);
            }
        });
        pill.addView(menuItem, LayoutHelper.createFrame(46, 46, Gravity.CENTER));
        // The pill is 46dp square like the button, pinned to the right and centred vertically; the
        // next line adds an 8dp gap from the right edge.
        addView(pill, LayoutHelper.createFrame(46, 46, Gravity.END | Gravity.CENTER_VERTICAL));
        ((LayoutParams) pill.getLayoutParams()).rightMargin = AndroidUtilities.dp(8);
    }

    public ActionBarMenuItem getMenuItem() {
        return menuItem;
    }

    public void setOnItemClick(Utilities.Callback<Integer> callback) {
        onItemClick = callback;
    }

    public SimpleActionBarMenuOverlay getMenuOverlay() {
        return overlay;
    }

    /** The pill behind the buttons is glass from the factory. */
    @Override
    public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundProvider provider) {
        super.setupGlass(factory, provider);
        // Radius 23dp is half of the 46dp pill, so the glass is a full circle.
        BlurredBackgroundDrawable glass = factory.create(pill, provider);
        glass.setRadius(AndroidUtilities.dp(23));
        pill.setBackground(glass);
    }

    public void setMenuGlass(BlurredBackgroundDrawableViewFactory factory, GlassSourceCrossfade source) {
        menuFactory = factory;
        menuGlassSource = source;
    }

    /** The overlay is added over the bar's parent the first time, then reused. */
    public void openMenu() {
        // The overlay is attached to the parent, so with no parent, or a parent that is not a
        // ViewGroup, the tap does nothing.
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (overlay == null) {
            overlay = new SimpleActionBarMenuOverlay(getContext());
        }
        // If the bar has moved to another parent since the last open, the overlay is detached and
        // re-added there, filling it.
        if (overlay.getParent() != parent) {
            AndroidUtilities.removeFromParent(overlay);
            parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The overlay gets this bar as host, the button as anchor and the button's popup layout as
        // the content to show.
        overlay.open(this, menuItem, menuItem.getPopupLayout());
    }

    @Override
    public View getMenuHostView() {
        return this;
    }

    @Override
    public View getMenuView() {
        return pill;
    }

    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out) {
        // With no item the pill itself is measured. The loop sums each view's offset up to the
        // bar, so an icon at x 11 inside a pill at x 300 gives x 311 in bar coordinates; it stops
        // at a null parent if the view is not inside the bar.
        View view = item != null ? item.getIconView() : pill;
        float x = 0, y = 0;
        for (View v = view; v != this && v != null; v = (View) v.getParent()) {
            x += v.getX();
            y += v.getY();
        }
        out.set(x, y, x + view.getWidth(), y + view.getHeight());
        // True only when the pill was measured, false for an item's icon.
        return item == null;
    }

    @Override
    public boolean isMenuFromPillBelow() {
        return false;
    }

    @Override
    public int getMenuRise() {
        return AndroidUtilities.dp(4);
    }

    @Override
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
    }

    @Override
    public BlurredBackgroundDrawable createMenuGlass(View overlay) {
        // Null until setMenuGlass has given a factory.
        return menuFactory != null ? menuFactory.create(overlay, menuColors) : null;
    }

    @Override
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        return menuColors;
    }

    @Override
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return glassProvider;
    }

    @Override
    public int getButtonsGlassBackgroundColor() {
        // Before setupGlass gives a provider, this falls back to the theme's action bar colour.
        return glassProvider != null ? glassProvider.getBackgroundColor() : Theme.getColor(Theme.key_actionBarDefault, resourcesProvider);
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return true;
    }

    @Override
    public void setMenuGlassFrostedProgress(float progress) {
        if (menuGlassSource != null) {
            // Ignored until setMenuGlass supplies a crossfade source.
            menuGlassSource.setProgress(progress);
        }
    }

    @Override
    public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
        // Records which overlay is showing; isMenuShown is true exactly while this field is
        // non-null.
        shownOverlay = overlay;
        if (item != null) {
            item.onOverlayMenuShown();
        }
    }

    public boolean isMenuShown() {
        return shownOverlay != null;
    }
}
