package org.telegram.ui.Components.voip;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Renders frames into a pip window's texture. Frames after release() are dropped.
 */
public class PipEglRenderer implements VideoSink {

    private final PipTextureView target;
    private volatile boolean released;
    private volatile long framesRendered;

    public PipEglRenderer(PipTextureView target) {
        this.target = target;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (released) {
            return;
        }
        if (framesRendered++ == 0) {
            AndroidUtilities.runOnUIThread(target::onFirstFrame);
        }
    }

    public long getFramesRendered() {
        return framesRendered;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
