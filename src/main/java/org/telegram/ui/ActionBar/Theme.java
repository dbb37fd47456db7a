/*
 * Holds integer colour keys and a default palette that each key indexes by position, plus small
 * colour and drawable helpers. Colours are looked up either directly from the palette or through a
 * ResourcesProvider. The provider's default method falls back to the same palette, so a provider
 * overrides only the keys it chooses.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Colour keys and the default (day) palette; a ResourcesProvider may override any key.
 */
public class Theme {

    public static final int key_windowBackgroundWhite = 0;
    public static final int key_windowBackgroundGray = 1;
    public static final int key_windowBackgroundWhiteBlackText = 2;
    public static final int key_windowBackgroundWhiteGrayText = 3;
    public static final int key_windowBackgroundWhiteGrayText2 = 4;
    public static final int key_windowBackgroundWhiteBlueHeader = 5;
    public static final int key_text_RedBold = 6;
    public static final int key_actionBarDefault = 7;
    public static final int key_actionBarDefaultIcon = 8;
    public static final int key_actionBarDefaultTitle = 9;
    public static final int key_actionBarDefaultSubmenuBackground = 10;
    public static final int key_actionBarDefaultSubmenuItem = 11;
    public static final int key_featuredStickers_addButton = 12;
    public static final int key_featuredStickers_buttonText = 13;

    /**
     * Entry i is the colour of key i, so the order here must match the key constants; a key
     * outside 0 to 13 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] defaultColors = {
            0xffffffff, 0xfff0f0f0, 0xff222222, 0xff8a8a8a, 0xff6d6d72, 0xff3a8dd0, 0xffcc2929,
            0xfff7f7f7, 0xff5e5e5e, 0xff222222, 0xffffffff, 0xff222222, 0xff3a8dd0, 0xffffffff
    };

    public interface ResourcesProvider {
        default int getColor(int key) {
            return defaultColors[key];
        }
    }

    public static int getColor(int key) {
        return defaultColors[key];
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        // A null provider means the default palette.
        return resourcesProvider != null ? resourcesProvider.getColor(key) : defaultColors[key];
    }

    public static int multAlpha(int color, float multiply) {
        // The factor is clamped to 0..1 and scales only alpha; for alpha 200 and factor 0.5 the
        // result has alpha 100, with RGB unchanged.
        return Color.argb(Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, multiply))), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable createRoundRectDrawable(int rad, int color) {
        GradientDrawable drawable = new GradientDrawable();
        // Each call makes a new drawable, so changing its colour affects no other view.
        drawable.setCornerRadius(rad);
        drawable.setColor(color);
        return drawable;
    }
}
