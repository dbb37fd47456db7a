package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.widget.FrameLayout;

import org.webrtc.TextureViewRenderer;
import org.webrtc.VideoSink;

/**
 * Shows a live player's video.
 */
public class LivePlayerView extends FrameLayout {

    public final int currentAccount;
    public final TextureViewRenderer textureView;
    private boolean released;

    public LivePlayerView(Context context, int account, boolean fullscreen) {
        super(context);
        this.currentAccount = account;
        textureView = new TextureViewRenderer(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public VideoSink getSink() {
        return textureView;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
