/*
 * Stand-in for WebRTC's TextureViewRenderer (org.webrtc, not served by Maven Central as a jar):
 * a TextureView that takes frames and records their rotated size; no GL drawing here.
 */
package org.webrtc;

import android.content.Context;
import android.view.TextureView;

public class TextureViewRenderer extends TextureView implements VideoSink {

    public volatile int rotatedFrameWidth;
    public volatile int rotatedFrameHeight;
    public volatile long framesReceived;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        rotatedFrameWidth = frame.getRotatedWidth();
        rotatedFrameHeight = frame.getRotatedHeight();
        framesReceived++;
    }
}
