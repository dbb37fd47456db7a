/*
 * Wraps a single ARGB colour for a round icon's background, with a shared blue instance.
 */
package org.telegram.ui.Components;

/**
 * Background colours behind round icons.
 */
public class IconBackgroundColors {

    public static final IconBackgroundColors BLUE = new IconBackgroundColors(0xff3a8dd0);

    public final int color;

    public IconBackgroundColors(int color) {
        this.color = color;
    }
}
