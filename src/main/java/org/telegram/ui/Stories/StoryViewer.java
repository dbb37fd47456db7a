package org.telegram.ui.Stories;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stories.recorder.LivePlayerView;

/**
 * Full-screen story viewer of a fragment. A live story plays through a LivePlayer, taken back
 * from a floating pip when that plays the same call.
 */
public class StoryViewer {

    /** Where the opened story sits on screen, for the open animation; may be null. */
    public interface PlaceProvider {
    }

    private final BaseFragment fragment;
    public FrameLayout windowView;
    public LivePlayerView liveView;
    public LivePlayer livePlayer;
    private boolean shown;

    public StoryViewer(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void open(int account, Context context, TL_stories.StoryItem storyItem, PlaceProvider placeProvider) {
        if (shown) {
            close(false);
        }
        Activity activity = fragment.getParentActivity();
        if (activity == null || storyItem == null) {
            return;
        }
        windowView = new FrameLayout(context);
        windowView.setBackgroundColor(0xff000000);
        liveView = new LivePlayerView(context, account, true);
        windowView.addView(liveView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        activity.addContentView(windowView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shown = true;
        if (storyItem.call != null) {
            LivePlayer player = LiveStoryPipContent.takePlayer(storyItem.call);
            if (player == null) {
                player = new LivePlayer(account, storyItem, false);
            }
            livePlayer = player;
            player.setDisplaySink(liveView.getSink());
            player.setVolume(1f);
            LiveStoryPipContent.onPrimary(this, player);
        }
    }

    public boolean isShown() {
        return shown;
    }

    /** Moves the live video into a floating window and closes the viewer, which keeps no player. */
    public void switchToPip() {
        if (!shown || livePlayer == null) {
            return;
        }
        if (LiveStoryPipContent.openFloating(fragment.getParentActivity(), this, livePlayer, liveView.textureView.getBitmap())) {
            close(false);
        }
    }

    /** A player that pip does not keep is destroyed, unless it is the user's own broadcast. */
    public void close(boolean animated) {
        if (!shown) {
            return;
        }
        shown = false;
        AndroidUtilities.removeFromParent(windowView);
        LivePlayer player = livePlayer;
        livePlayer = null;
        LiveStoryPipContent.onPrimaryGone(this);
        if (player != null && !LiveStoryPipContent.keepsPlayer(player)) {
            if (player.outgoing || player == LivePlayer.recording) {
                player.setDisplaySink(null);
            } else {
                player.destroy();
            }
        }
        if (liveView != null) {
            liveView.release();
        }
    }
}
