package org.telegram.ui.Components.blur3.drawable.color;

/**
 * Colours of a glass shape: fill, shadow, strokes and outline. Negative overrides mean none.
 */
public interface BlurredBackgroundColorProvider {
    int getShadowColor();
    int getBackgroundColor();
    int getStrokeColorTop();
    int getStrokeColorBottom();
    int getOutlineColor();
    float getOutlineWidth();
    int getOutlineShadowColor();
    float getShadowRadiusOverride();
    float getShadowDyOverride();
}
