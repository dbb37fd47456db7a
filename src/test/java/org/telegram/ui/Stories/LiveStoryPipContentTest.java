/*
 * Tests moving a live story's player into a floating picture-in-picture window and back. setUp
 * starts LaunchActivity and registers story 7 of dialog 1001, tied to group call 55, with the
 * stories controller of account 0. openStory opens that story in the top fragment's story viewer,
 * which supplies the LivePlayer the tests follow. The tests cover leaving the app with and without
 * overlay permission, a recording player that survives close, and a new story dismissing the
 * floating one. tearDown closes any floating window and clears the static LivePlayer.recording, so
 * that state does not carry into the next test.
 */
package org.telegram.ui.Stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.utils.pip.PipCoordinator;
import org.telegram.utils.pip.PipSession;
import org.telegram.utils.pip.PipTextureView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveStoryPipContentTest {

    private ActivityController<LaunchActivity> controller;
    private BaseFragment fragment;
    private TL_stories.StoryItem story;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        fragment = LaunchActivity.getSafeLastFragment();
        story = new TL_stories.StoryItem();
        story.id = 7;
        story.dialogId = 1001;
        story.call = new TLRPC.InputGroupCall();
        story.call.id = 55;
        MessagesController.getInstance(0).getStoriesController().putStory(story);
    }

    @After
    public void tearDown() {
        LiveStoryPipContent.closeFloating();
        LivePlayer.recording = null;
    }

    private StoryViewer openStory() {
        StoryViewer viewer = fragment.getOrCreateStoryViewer();
        viewer.open(0, fragment.getContext(), story, null);
        return viewer;
    }

    /**
     * Reads the private static instance field by reflection to inspect the floating content
     * directly.
     */
    private static LiveStoryPipContent content() {
        return ReflectionHelpers.getStaticField(LiveStoryPipContent.class, "instance");
    }

    /**
     * Advances the main looper 200 ms so the player can deliver frames.
     */
    private static void play() {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void leavingTheAppFloatsTheStoryAndExpandTakesThePlayerBack() {
        ShadowSettings.setCanDrawOverlays(true);
        StoryViewer viewer = openStory();
        LivePlayer player = viewer.livePlayer;
        play();
        assertTrue(viewer.liveView.textureView.framesReceived > 0);

        // Leaving the app with overlay permission hides the viewer and hands its player to the pip
        // content, which keeps it; the session is in overlay state and its texture view is
        // attached.
        controller.userLeaving();
        assertFalse(viewer.isShown());
        assertTrue(LiveStoryPipContent.isInPip(player));
        assertTrue(LiveStoryPipContent.isFloating());
        assertTrue(LiveStoryPipContent.keepsPlayer(player));
        PipSession session = PipCoordinator.getInstance().getCurrent();
        assertEquals(PipSession.STATE_OVERLAY, session.getState());
        PipTextureView window = session.getTextureView();
        assertTrue(window.getParent() != null);
        play();
        assertTrue(window.getRenderedFrames() > 0);
        assertEquals(720, content().getContentWidth());

        // Clicking the floating window expands it: the same player returns to the viewer, the
        // window is detached, frames keep arriving in the viewer and the player is not destroyed.
        window.performClick();
        assertTrue(viewer.isShown());
        assertSame(player, viewer.livePlayer);
        assertFalse(LiveStoryPipContent.isFloating());
        assertNull(window.getParent());
        long frames = viewer.liveView.textureView.framesReceived;
        play();
        assertTrue(viewer.liveView.textureView.framesReceived > frames);
        assertFalse(player.destroyed);
    }

    @Test
    public void withoutOverlayPermissionFloatsInAppAndCloseDestroysThePlayer() {
        ShadowSettings.setCanDrawOverlays(false);
        StoryViewer viewer = openStory();
        LivePlayer player = viewer.livePlayer;
        // Without overlay permission, leaving the app leaves the viewer shown; only the explicit
        // switchToPip below floats it, inside the app.
        controller.userLeaving();
        assertTrue(viewer.isShown());

        viewer.switchToPip();
        assertEquals(PipSession.STATE_IN_APP, PipCoordinator.getInstance().getCurrent().getState());
        assertTrue(LiveStoryPipContent.isFloating());
        // Closing a floating player that is not recording destroys it.
        LiveStoryPipContent.closeFloating();
        assertFalse(LiveStoryPipContent.isFloating());
        assertFalse(LiveStoryPipContent.isInPip(player));
        assertTrue(player.destroyed);
    }

    @Test
    public void recordingPlayerSurvivesCloseAndOtherCallIsNotTaken() {
        StoryViewer viewer = openStory();
        LivePlayer player = viewer.livePlayer;
        // Marking the player as recording makes closeFloating keep it alive and only clear its
        // display sink.
        LivePlayer.recording = player;
        viewer.switchToPip();
        TLRPC.InputGroupCall other = new TLRPC.InputGroupCall();
        other.id = 56;
        // takePlayer for call 56, not the story's call 55, returns null and leaves the floating
        // window in place.
        assertNull(LiveStoryPipContent.takePlayer(other));
        assertTrue(LiveStoryPipContent.isFloating());

        // Pausing the content sets both the pip volume and the player's volume to 0; closing
        // restores the pip volume to 1.
        content().pause();
        assertEquals(0f, LiveStoryPipContent.getPipVolume(), 0f);
        assertEquals(0f, player.getVolume(), 0f);

        LiveStoryPipContent.closeFloating();
        assertFalse(player.destroyed);
        assertNull(player.getDisplaySink());
        assertEquals(1f, LiveStoryPipContent.getPipVolume(), 0f);
    }

    @Test
    public void newViewerOfAnotherStoryDismissesTheFloatingOne() {
        StoryViewer viewer = openStory();
        LivePlayer first = viewer.livePlayer;
        viewer.switchToPip();
        TL_stories.StoryItem next = new TL_stories.StoryItem();
        next.id = 8;
        next.dialogId = 1002;
        next.call = new TLRPC.InputGroupCall();
        next.call.id = 99;
        // Opening story 8 on call 99 in the same viewer creates a new player and dismisses the
        // floating one, destroying the first player.
        viewer.open(0, fragment.getContext(), next, null);
        assertNotSame(first, viewer.livePlayer);
        assertFalse(LiveStoryPipContent.isFloating());
        assertTrue(first.destroyed);
        // An unanimated close leaves the viewer with no player.
        viewer.close(false);
        assertTrue(viewer.livePlayer == null);
    }
}
