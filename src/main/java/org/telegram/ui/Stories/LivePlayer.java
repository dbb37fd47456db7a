package org.telegram.ui.Stories;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;
import org.webrtc.VideoSink;

/**
 * Plays a live story's group call: frames from the stream go to the current display sink.
 */
public class LivePlayer {

    /** The player of the user's own live broadcast, if one runs. */
    public static LivePlayer recording;

    public final int currentAccount;
    public final long dialogId;
    public final int storyId;
    public final TL_stories.StoryItem storyItem;
    public final TLRPC.InputGroupCall call;
    public final boolean outgoing;
    public boolean destroyed;

    private final LiveStreamSource source;
    private volatile VideoSink displaySink;
    private float volume = 1f;

    public LivePlayer(int account, TL_stories.StoryItem storyItem, boolean outgoing) {
        this.currentAccount = account;
        this.storyItem = storyItem;
        this.dialogId = storyItem.dialogId;
        this.storyId = storyItem.id;
        this.call = storyItem.call;
        this.outgoing = outgoing;
        source = new LiveStreamSource(720, 1280, 30, frame -> {
            VideoSink sink = displaySink;
            if (sink != null) {
                sink.onFrame(frame);
            }
        });
        source.start();
    }

    public void setDisplaySink(VideoSink sink) {
        displaySink = sink;
    }

    public VideoSink getDisplaySink() {
        return displaySink;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public long getCallId() {
        return call != null ? call.id : 0;
    }

    /** A player equals the group call it plays. */
    @Override
    public boolean equals(Object o) {
        if (o instanceof TLRPC.InputGroupCall) {
            return call != null && ((TLRPC.InputGroupCall) o).id == call.id;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        source.stop();
        displaySink = null;
        if (recording == this) {
            recording = null;
        }
    }
}
