package org.telegram.ui.Components.blur3.drawable.color;

/**
 * A colour provider that also gives the stroke widths.
 */
public interface BlurredBackgroundProvider extends BlurredBackgroundColorProvider {
    float getStrokeWidthTop();
    float getStrokeWidthBottom();
}
