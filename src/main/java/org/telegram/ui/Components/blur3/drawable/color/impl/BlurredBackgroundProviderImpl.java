/*
 * Supplies glass colours from one theme key: the fill is that key's colour with its alpha replaced
 * by a fixed value. Shadow and strokes switch between two sets depending on whether that colour is
 * dark. Every getter reads the theme again, so results follow the current provider without
 * caching. The shadow overrides return -1, meaning none.
 */
package org.telegram.ui.Components.blur3.drawable.color.impl;

import android.graphics.Color;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;

/**
 * Glass colours read from a theme key: the fill is that colour, translucent; strokes are light
 * on top and dark at the bottom.
 */
public class BlurredBackgroundProviderImpl implements BlurredBackgroundProvider {

    private final Theme.ResourcesProvider resourcesProvider;
    private final int backgroundKey;
    private final int backgroundAlpha;

    public BlurredBackgroundProviderImpl(Theme.ResourcesProvider resourcesProvider, int backgroundKey, int backgroundAlpha) {
        this.resourcesProvider = resourcesProvider;
        this.backgroundKey = backgroundKey;
        this.backgroundAlpha = backgroundAlpha;
    }

    /** The glass of a simple action bar's buttons. */
    public static BlurredBackgroundProviderImpl simpleActionBar(Theme.ResourcesProvider resourcesProvider) {
        // The action bar buttons use the default action bar colour with their own fill alpha.
        return new BlurredBackgroundProviderImpl(resourcesProvider, Theme.key_actionBarDefault, 0xB0);
    }

    private boolean isDark() {
        int c = Theme.getColor(backgroundKey, resourcesProvider);
        // Perceived brightness with weights 0.299, 0.587 and 0.114; a grey of 100 in each channel
        // scores 100, below 128, so it counts as dark.
        return Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114 < 128;
    }

    @Override
    public int getBackgroundColor() {
        int c = Theme.getColor(backgroundKey, resourcesProvider);
        // The key's own alpha is dropped: 0xfff7f7f7 with backgroundAlpha 0xB0 gives 0xB0f7f7f7.
        return (c & 0x00ffffff) | (backgroundAlpha << 24);
    }

    @Override
    public int getShadowColor() {
        return isDark() ? 0x40000000 : 0x1A000000;
    }

    @Override
    public int getStrokeColorTop() {
        return isDark() ? 0x30ffffff : 0x80ffffff;
    }

    @Override
    public int getStrokeColorBottom() {
        return isDark() ? 0x20000000 : 0x14000000;
    }

    @Override
    public int getOutlineColor() {
        return 0x0A000000;
    }

    @Override
    public float getOutlineWidth() {
        return AndroidUtilities.dpf2(0.5f);
    }

    @Override
    public int getOutlineShadowColor() {
        return 0x08000000;
    }

    @Override
    public float getShadowRadiusOverride() {
        return -1;
    }

    @Override
    public float getShadowDyOverride() {
        return -1;
    }

    @Override
    public float getStrokeWidthTop() {
        return AndroidUtilities.dpf2(1f);
    }

    @Override
    public float getStrokeWidthBottom() {
        return AndroidUtilities.dpf2(2f / 3f);
    }
}
