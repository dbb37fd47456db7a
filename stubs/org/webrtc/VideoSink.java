/*
 * Stand-in for WebRTC's VideoSink (org.webrtc, not served by Maven Central as a jar): the
 * interface that receives video frames.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
