/*
 * Connects a live story player to the pip session engine, as either a floating overlay or a system
 * pip view. One lazily created instance holds the session, viewer, player and renderers. Static
 * entry points change that shared state, and the session calls back through the PipContent
 * methods. Video reaches an overlay through the FrameTap, which is installed as the player's
 * display sink and forwards to the floating EGL renderer or the system view's sink. The sink the
 * player had before is kept in primarySink and put back on exit or dismissal. Every check here
 * treats a live session whose state is not zero as an overlay that is showing.
 */
package org.telegram.ui.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.voip.PipEglRenderer;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.LivePlayerView;
import org.telegram.utils.pip.PipContent;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipEnvironment;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.TextureViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

// Adapts the story live stream to the pip engine.
// The floating/system renderers feed off a single FrameTap set as the player's display sink.
// The player volume is held at zero while the overlay is paused.
public class LiveStoryPipContent implements PipContent {

    /**
     * Singleton created only by get(), which only onPrimary and openFloating call; every other
     * static method reads this field directly and does nothing while it is null.
     */
    private static LiveStoryPipContent instance;

    private PipSession session;
    private StoryViewer viewer;
    private LivePlayer player;
    private PipEglRenderer floatingRenderer;
    private LivePlayerView systemView;
    /**
     * Display sink the player had before the tap replaced it; a non-null value also tells
     * onDismissed that pip was entered from the viewer.
     */
    private VideoSink primarySink;
    private boolean pausedInBackground;
    /**
     * Activity that currently holds the leave-hint listener, kept so the listener is removed from
     * that same activity even after LaunchActivity.instance changes.
     */
    private LaunchActivity leaveHintActivity;

    // Switches the viewer to pip when the user leaves the app while its live stream is on screen.
    private final Runnable onUserLeaveHint = () -> {
        StoryViewer v = viewer;
        // Fires only when a session exists but shows no overlay yet (state zero) and the overlay
        // permission is granted.
        if (v != null && isPrimaryVisible()
                && session != null && session.getState() == 0
                && LaunchActivity.instance != null
                && PipEnvironment.canDrawOverlays(LaunchActivity.instance)) {
            v.switchToPip();
        }
    };

    private LiveStoryPipContent() {
    }

    /**
     * Does nothing when the wanted activity already holds the listener; otherwise it unregisters
     * from the old activity before registering on the new one, so the listener is never attached
     * twice or left on a stale activity.
     */
    private void setLeaveHintRegistered(boolean registered) {
        LaunchActivity target = registered ? LaunchActivity.instance : null;
        if (leaveHintActivity == target) return;
        if (leaveHintActivity != null) leaveHintActivity.removeOnUserLeaveHintListener(onUserLeaveHint);
        leaveHintActivity = target;
        if (leaveHintActivity != null) leaveHintActivity.addOnUserLeaveHintListener(onUserLeaveHint);
    }

    /**
     * One tap for the whole lifetime; only its target changes, so the player keeps the same sink
     * while renderers are swapped behind it.
     */
    private final FrameTap tap = new FrameTap();

    private static LiveStoryPipContent get() {
        if (instance == null) {
            instance = new LiveStoryPipContent();
        }
        return instance;
    }

    /**
     * Registers the viewer's live player as the primary content of the pip session.
     */
    public static void onPrimary(StoryViewer viewer, LivePlayer player) {
        LiveStoryPipContent content = get();
        // If an overlay is already showing for this same player it is left untouched; an overlay
        // for a different player is dismissed before this one takes over.
        if (content.session != null && content.session.isAlive() && content.session.getState() != 0) {
            if (content.player == player) {
                return;
            }
            content.session.dismiss();
        }
        content.viewer = viewer;
        content.player = player;
        content.ensureSession();
        content.setLeaveHintRegistered(true);
        // Makes the session reread this content's state, such as its size.
        content.session.invalidate();
    }

    /**
     * The viewer no longer presents the stream. Releases the session if no overlay is showing.
     */
    public static void onPrimaryGone(StoryViewer viewer) {
        LiveStoryPipContent content = instance;
        // Calls from a viewer other than the registered one are ignored, so a stale viewer closing
        // cannot drop a newer registration.
        if (content == null || content.viewer != viewer) {
            return;
        }
        content.viewer = null;
        content.setLeaveHintRegistered(false);
        // The session is released only when no overlay shows; while an overlay shows, the session
        // and player stay so it keeps playing with no viewer.
        if (content.session != null && content.session.isAlive() && content.session.getState() == 0) {
            PipSession session = content.session;
            content.session = null;
            content.player = null;
            session.release();
        }
    }

    // Whether the player is held by an overlay that is currently showing.
    public static boolean keepsPlayer(LivePlayer player) {
        LiveStoryPipContent content = instance;
        return player != null && content != null && content.player == player
                && content.session != null && content.session.isAlive() && content.session.getState() != 0;
    }

    // Zero while the overlay is paused, one otherwise.
    public static float getPipVolume() {
        LiveStoryPipContent content = instance;
        return content != null && content.pausedInBackground ? 0f : 1f;
    }

    public static boolean isInPip(LivePlayer player) {
        LiveStoryPipContent content = instance;
        return player != null && content != null && content.player == player
                && content.session != null && content.session.isAlive() && content.session.getState() != 0;
    }

    public static boolean isFloating() {
        LiveStoryPipContent content = instance;
        return content != null && content.session != null && content.session.isFloating();
    }

    // Hands back the floating overlay's player when it plays the given call, tearing down the
    // floating renderer.
    public static LivePlayer takePlayer(TLRPC.InputGroupCall call) {
        // The returned player is still live; closeFloatingForViewer only detaches and later frees
        // the renderer, so the caller takes the player over.
        LiveStoryPipContent content = instance;
        if (content != null && content.player != null && content.session != null
                && content.session.isFloating() && content.player.equals(call)) {
            LivePlayer player = content.player;
            content.closeFloatingForViewer();
            return player;
        }
        return null;
    }

    public static void closeFloating() {
        LiveStoryPipContent content = instance;
        if (content != null && content.session != null && content.session.isFloating()) {
            content.session.dismiss();
        }
    }

    // Starts a floating overlay rendering the player. Returns false if it could not be shown.
    public static boolean openFloating(Activity activity, StoryViewer viewer, LivePlayer player, Bitmap placeholder) {
        LiveStoryPipContent content = get();
        if (content.session != null && content.session.isAlive() && content.session.getState() != 0) {
            if (content.player == player) {
                return true;
            }
            content.session.dismiss();
        }
        content.viewer = viewer;
        content.player = player;
        content.ensureSession();
        // A null target means no overlay surface could be created.
        PipTextureView target = content.session.startFloating(activity, placeholder, true);
        if (target == null) {
            return false;
        }
        content.floatingRenderer = new PipEglRenderer(target);
        // The target is set before the tap becomes the sink, so the first frames already reach the
        // renderer.
        content.tap.target = content.floatingRenderer;
        player.setDisplaySink(content.tap);
        player.setVolume(1f);
        log("floating, call " + player.getCallId());
        return true;
    }

    private void ensureSession() {
        // A dead session is replaced by registering again with the coordinator.
        if (session == null || !session.isAlive()) {
            session = PipCoordinator.getInstance().register(this);
        }
    }

    // Detaches the floating renderer and releases it and its surface once the session completes the expand.
    private void closeFloatingForViewer() {
        if (session == null) {
            return;
        }
        // The tap's target is cleared first so no frame reaches the renderer, and both renderer
        // and surface are freed only in the callback after the session finishes the expand.
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        tap.target = null;
        session.completeExpand(texture -> {
            if (renderer != null) {
                renderer.release();
            }
            if (texture != null) {
                texture.release();
            }
        });
    }

    /**
     * Hides the viewer's window while the system pip view shows the stream.
     */
    private void setViewerHidden(boolean hidden) {
        StoryViewer v = viewer;
        if (v != null && v.windowView != null) {
            v.windowView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    private TextureViewRenderer getViewerRenderer() {
        StoryViewer v = viewer;
        return v != null && v.liveView != null ? v.liveView.textureView : null;
    }

    @Override
    public int getContentWidth() {
        // Size comes from the tap's last frame, then from the viewer's renderer, then from a 9 by
        // 16 default; before any frame and with no viewer, the content reports 9 by 16.
        if (tap.frameWidth > 0) {
            return tap.frameWidth;
        }
        TextureViewRenderer renderer = getViewerRenderer();
        return renderer != null && renderer.rotatedFrameWidth > 0 ? renderer.rotatedFrameWidth : 9;
    }

    @Override
    public int getContentHeight() {
        if (tap.frameHeight > 0) {
            return tap.frameHeight;
        }
        TextureViewRenderer renderer = getViewerRenderer();
        return renderer != null && renderer.rotatedFrameHeight > 0 ? renderer.rotatedFrameHeight : 16;
    }

    @Override
    public boolean hasPlaybackControls() {
        return false;
    }

    @Override
    public boolean resumesWithApp() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Reports playing unless paused, even when no frames arrive.
        return !pausedInBackground;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void play() {
        // Play and pause are idempotent; volume changes only on a real transition, and
        // getPipVolume reads the same flag.
        if (pausedInBackground) {
            pausedInBackground = false;
            if (player != null) {
                player.setVolume(1f);
            }
        }
    }

    @Override
    public void pause() {
        if (!pausedInBackground) {
            pausedInBackground = true;
            if (player != null) {
                player.setVolume(0f);
            }
        }
    }

    /**
     * A live stream has no duration, position, buffering or seeking, so these report zero or do
     * nothing.
     */
    @Override
    public long getDuration() {
        return 0L;
    }

    @Override
    public long getCurrentPosition() {
        return 0L;
    }

    @Override
    public float getBufferedProgress() {
        return 0f;
    }

    @Override
    public void seekTo(long positionMs) {
    }

    @Override
    public boolean needsPipOutsideApp() {
        return player != null && !player.destroyed;
    }

    @Override
    public boolean isPrimaryVisible() {
        StoryViewer v = viewer;
        // The viewer counts as showing the stream only while it is shown and its current live
        // player is this one.
        return v != null && v.isShown() && player != null && v.livePlayer == player;
    }

    @Override
    public void getPrimaryVideoRect(Rect outScreenRect) {
        // Always leaves the rect empty, so no on-screen source rectangle is offered.
        outScreenRect.setEmpty();
    }

    /**
     * Moves the video from the viewer to the pip target: the target is wrapped in a new renderer,
     * the current sink is saved and the tap is installed; nothing happens without a player.
     */
    @Override
    public void releasePrimary(PipTextureView target) {
        if (player == null) {
            return;
        }
        floatingRenderer = new PipEglRenderer(target);
        tap.target = floatingRenderer;
        primarySink = player.getDisplaySink();
        player.setDisplaySink(tap);
    }

    /**
     * Reverses releasePrimary; the surface texture is released even when no renderer was attached.
     */
    @Override
    public void restorePrimary(SurfaceTexture surfaceTexture) {
        PipEglRenderer renderer = floatingRenderer;
        floatingRenderer = null;
        tap.target = null;
        if (player != null && primarySink != null) {
            player.setDisplaySink(primarySink);
        }
        primarySink = null;
        if (renderer != null) {
            renderer.release();
        }
        surfaceTexture.release();
    }

    @Override
    public void onExpandRequested() {
        LivePlayer p = player;
        if (p == null || p.destroyed) {
            if (session != null) {
                session.dismiss();
            }
            return;
        }
        // The account is switched first because the story lookup and the viewer open below use the
        // player's account.
        if (p.currentAccount != UserConfig.selectedAccount && LaunchActivity.instance != null) {
            LaunchActivity.instance.switchToAccount(p.currentAccount, true);
        }
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        // A fresh copy from the stories controller is preferred, with the player's own story item
        // as fallback; if neither exists the overlay is dismissed.
        TL_stories.StoryItem storyItem = MessagesController.getInstance(p.currentAccount).getStoriesController().findStory(p.dialogId, p.storyId);
        if (storyItem == null) {
            storyItem = p.storyItem;
        }
        if (fragment == null || storyItem == null || fragment.getContext() == null) {
            if (session != null) {
                session.dismiss();
            }
            return;
        }
        fragment.getOrCreateStoryViewer().open(p.currentAccount, fragment.getContext(), storyItem, null);
    }

    @Override
    public void onDismissed() {
        pausedInBackground = false;
        LivePlayer p = player;
        StoryViewer v = viewer;
        // Pip came from the viewer if a system view is attached or a sink was saved by
        // releasePrimary or onSystemEntered.
        boolean fromViewer = systemView != null || primarySink != null;
        // Session and player are cleared first so the static queries report no pip for the rest of
        // teardown.
        session = null;
        player = null;
        tap.target = null;
        if (floatingRenderer != null) {
            floatingRenderer.release();
            floatingRenderer = null;
        }
        if (fromViewer && v != null) {
            // The viewer's window was hidden for pip. Hand the player's sink back and close the viewer.
            setViewerHidden(false);
            if (p != null && primarySink != null) {
                p.setDisplaySink(primarySink);
            }
            primarySink = null;
            viewer = null;
            v.close(false);
            return;
        }
        viewer = null;
        // A destroyed player, or one the viewer still plays, is left alone.
        if (p == null || p.destroyed || (v != null && v.livePlayer == p)) {
            return;
        }
        // Outgoing and recording players stay alive; other players are destroyed.
        if (p.outgoing || p == LivePlayer.recording) {
            p.setDisplaySink(null);
        } else {
            p.destroy();
        }
    }

    @Override
    public View createSystemView(Context context) {
        // The view uses the player's account, or the selected account when no player is set.
        return new LivePlayerView(context, player != null ? player.currentAccount : UserConfig.selectedAccount, false);
    }

    @Override
    public void onSystemEnter(View view) {
        // Only the view stored here is acted on by the later system callbacks.
        systemView = (LivePlayerView) view;
    }

    @Override
    public void onSystemEntered(View view) {
        if (player == null || view != systemView) {
            return;
        }
        // The old sink is saved before the tap replaces it, so onSystemExit or onDismissed can
        // hand it back.
        primarySink = player.getDisplaySink();
        tap.target = systemView.getSink();
        player.setDisplaySink(tap);
        player.setVolume(1f);
        setViewerHidden(true);
    }

    @Override
    public void onSystemExit(View view) {
        // The viewer is unhidden for any view, but the sink is restored only for the view this
        // content attached.
        setViewerHidden(false);
        if (view == systemView) {
            tap.target = null;
            if (player != null && primarySink != null) {
                player.setDisplaySink(primarySink);
            }
            primarySink = null;
            systemView = null;
        }
    }

    @Override
    public void releaseSystemView(View view) {
        // The view is always released; references are cleared only when it is the attached one.
        if (view == systemView) {
            tap.target = null;
            systemView = null;
        }
        ((LivePlayerView) view).release();
    }

    // Tracks the rotated frame size and forwards every frame to the current target.
    private final class FrameTap implements VideoSink {

        /**
         * Volatile because onFrame runs on the video thread while the UI thread swaps the target
         * and reads the size.
         */
        volatile VideoSink target;
        volatile int frameWidth;
        volatile int frameHeight;

        /**
         * Posted to the UI thread, where the session is otherwise used.
         */
        private final Runnable onSizeChanged = () -> {
            if (session != null) {
                session.invalidate();
            }
        };

        @Override
        public void onFrame(VideoFrame frame) {
            int width = frame.getRotatedWidth();
            int height = frame.getRotatedHeight();
            // Posts only on a change, so a stream at 720 by 1280 that rotates to 1280 by 720 posts
            // once, not once per frame.
            if (width != frameWidth || height != frameHeight) {
                frameWidth = width;
                frameHeight = height;
                AndroidUtilities.runOnUIThread(onSizeChanged);
            }
            // The target is read once into a local so a concurrent clear cannot fall between the
            // null check and the call.
            VideoSink output = target;
            if (output != null) {
                output.onFrame(frame);
            }
        }
    }

    /**
     * Debug logging, written only when logs are enabled in the build.
     */
    private static void log(String message) {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("live story pip: " + message);
        }
    }
}
