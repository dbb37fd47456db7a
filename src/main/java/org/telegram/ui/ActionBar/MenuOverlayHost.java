package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

/**
 * A bar whose menu SimpleActionBarMenuOverlay opens: where the menu grows from and its glass.
 */
public interface MenuOverlayHost {
    View getMenuHostView();
    /** The pill holding the bar's buttons. */
    View getMenuView();
    /** Sets out to the item's icon rect, or the pill's when item is null, in host view coordinates; true for the pill. */
    boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out);
    boolean isMenuFromPillBelow();
    int getMenuRise();
    Theme.ResourcesProvider getMenuResourcesProvider();
    BlurredBackgroundDrawable createMenuGlass(View overlay);
    BlurredBackgroundColorProvider getMenuGlassColorProvider();
    BlurredBackgroundColorProvider getButtonsGlassColorProvider();
    int getButtonsGlassBackgroundColor();
    boolean hasMenuGlassStroke();
    void setMenuGlassFrostedProgress(float progress);
    void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item);
}
