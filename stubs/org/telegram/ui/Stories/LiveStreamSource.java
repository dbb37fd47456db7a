/*
 * Stand-in for the live stream server and camera that feed a live story (neither is here): it
 * produces empty frames of a given size at a given rate on the main looper and hands them to a
 * sink, so the player's display path really receives frames.
 */
package org.telegram.ui.Stories;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class LiveStreamSource {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int width;
    private final int height;
    private final long intervalMs;
    private final VideoSink output;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            output.onFrame(new VideoFrame(width, height, 0, SystemClock.elapsedRealtimeNanos()));
            handler.postDelayed(this, intervalMs);
        }
    };

    public LiveStreamSource(int width, int height, int fps, VideoSink output) {
        this.width = width;
        this.height = height;
        this.intervalMs = 1000L / Math.max(1, fps);
        this.output = output;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
