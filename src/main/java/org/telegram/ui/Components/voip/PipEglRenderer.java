package org.telegram.ui.Components.voip;

import org.telegram.utils.pip.PipTextureView;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Renders frames into a pip window's texture. Frames after release() are dropped.
 */
public class PipEglRenderer implements VideoSink {

    private final PipTextureView target;
    private volatile boolean released;

    public PipEglRenderer(PipTextureView target) {
        this.target = target;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!released) {
            target.onFrameRendered();
        }
    }

    public void release() {
        released = true;
    }
}
