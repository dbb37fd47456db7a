/*
 * Creates BlurredBackgroundDrawable instances for views, choosing per call among a clear glass
 * source, a frosted source and a plain colour source, and registers each with the GlassEngine if
 * one was set. The choice is made at creation time, so drawables made earlier keep the source they
 * got.
 */
package org.telegram.ui.Components.blur3;

import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.source.GlassSource;

/**
 * Makes glass drawables for views. The glass source is used while blur is enabled, else the
 * colour source; each drawable is registered with the engine against its view.
 */
public class BlurredBackgroundDrawableViewFactory {

    private final GlassSource glassSource;
    private final GlassSource frostedSource;
    private final GlassSource colorSource;
    private GlassEngine glassEngine;
    private boolean liquidGlassEffectAllowed;

    public BlurredBackgroundDrawableViewFactory(GlassSource colorSource) {
        // With no glass sources every drawable uses the colour source.
        this(null, null, colorSource);
    }

    public BlurredBackgroundDrawableViewFactory(GlassSource glassSource, GlassSource frostedSource, GlassSource colorSource) {
        this.glassSource = glassSource;
        this.frostedSource = frostedSource;
        this.colorSource = colorSource;
    }

    public void setGlassEngine(GlassEngine glassEngine) {
        this.glassEngine = glassEngine;
    }

    public void setLiquidGlassEffectAllowed(boolean allowed) {
        liquidGlassEffectAllowed = allowed;
    }

    public BlurredBackgroundDrawable create(View view, BlurredBackgroundColorProvider colors) {
        return create(view, colors, false);
    }

    /** frosted picks the frosted source instead of the clear one. */
    public BlurredBackgroundDrawable create(View view, BlurredBackgroundColorProvider colors, boolean frosted) {
        GlassSource glass = frosted ? frostedSource : glassSource;
        // Blur needs both a source of the requested kind and blur enabled in the current settings;
        // asking for frosted with no frosted source falls back to the colour source.
        boolean blur = glass != null && GlassEngine.getCurrentGlassSettings().isBlurEnabled;
        // The liquid glass look needs blur as well as permission from setLiquidGlassEffectAllowed.
        BlurredBackgroundDrawable drawable = new BlurredBackgroundDrawable(blur ? glass : colorSource, blur && liquidGlassEffectAllowed);
        drawable.setColorProvider(colors);
        if (glassEngine != null) {
            glassEngine.registerDrawable(view, drawable);
        }
        return drawable;
    }
}
