package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The floating window's view: a texture for the video over the placeholder picture, which shows
 * until the first frame is drawn.
 */
public class PipTextureView extends FrameLayout {

    private final TextureView textureView;
    private final ImageView placeholderView;
    private boolean released;

    public PipTextureView(Context context, Bitmap placeholder) {
        super(context);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        placeholderView = new ImageView(context);
        placeholderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (placeholder != null) {
            placeholderView.setImageDrawable(new BitmapDrawable(context.getResources(), placeholder));
        }
        addView(placeholderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureView getTextureView() {
        return textureView;
    }

    private volatile long renderedFrames;

    /** Counts a frame drawn into the texture; the placeholder goes with the first. */
    public void onFrameRendered() {
        if (renderedFrames++ == 0) {
            post(() -> placeholderView.setVisibility(GONE));
        }
    }

    public long getRenderedFrames() {
        return renderedFrames;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
