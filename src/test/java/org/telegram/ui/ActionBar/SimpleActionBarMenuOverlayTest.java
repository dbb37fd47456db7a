/*
 * Robolectric tests of the action bar's menu overlay. Each test starts LaunchActivity, takes the
 * action bar of the StartFragment on top, opens the menu by clicking its menu item and then checks
 * how the overlay closes. closed counts onClosed callbacks within a test, and assertClosedOnce
 * checks that exactly one close happened and that the item, bar and overlay all report the closed
 * state. frames draws the decor view repeatedly while advancing the main looper so animations can
 * progress.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.Components.chat.ViewPositionWatcher;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.StartFragment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SimpleActionBarMenuOverlayTest {

    private View decor;
    private SimpleActionBar bar;
    private ActionBarMenuItem item;
    /**
     * A one-element array so the lambda in open can increment it; JUnit builds a new instance per
     * test, so the count starts at 0 each time.
     */
    private final int[] closed = {0};

    @Before
    public void setUp() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        decor = activity.getWindow().getDecorView();
        bar = ((StartFragment) LaunchActivity.getSafeLastFragment()).actionBar;
        item = bar.getMenuItem();
    }

    /**
     * Idling the main looper lets the click's work run before getMenuOverlay is read; onClosed is
     * set after opening, so only closes are counted.
     */
    private SimpleActionBarMenuOverlay open() {
        item.performClick();
        ShadowLooper.idleMainLooper();
        SimpleActionBarMenuOverlay overlay = bar.getMenuOverlay();
        overlay.setOnClosed(() -> closed[0]++);
        return overlay;
    }

    /**
     * Each pass draws into one reused bitmap and then advances the looper clock by 50 ms, so 16
     * frames cover 800 ms and 8 frames cover 400 ms.
     */
    private void frames(int count) {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            decor.draw(new Canvas(bitmap));
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static MotionEvent down(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    private void assertClosedOnce(SimpleActionBarMenuOverlay overlay) {
        assertEquals(1, closed[0]);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(item.isMenuShown());
        assertFalse(bar.isMenuShown());
        // Alpha 1 means the menu icon shows again; while the menu is open it is 0.
        assertEquals(1f, item.getIconView().getAlpha(), 0f);
    }

    @Test
    public void menuButtonOpensPopupAtButtonAndOutsideTouchClosesAnimated() {
        SimpleActionBarMenuOverlay overlay = open();
        assertTrue(overlay.isOpened());
        assertTrue(overlay.isShown(item));
        // The cast selects the MenuOverlayHost overload of isShown, so this checks the overlay is
        // not shown for the bar itself.
        assertFalse(overlay.isShown((MenuOverlayHost) bar));
        assertTrue(item.isMenuShown());
        assertEquals(0f, item.getIconView().getAlpha(), 0f);
        ActionBarPopupWindow.ActionBarPopupWindowLayout popup = item.getPopupLayout();
        assertEquals(overlay, popup.getParent());
        assertEquals(2, popup.getItemsCount());
        RectF icon = new RectF();
        assertTrue(ViewPositionWatcher.computeRectInParent(item.getIconView(), overlay, icon));
        // The popup's right edge, in overlay coordinates, matches the icon's right edge rounded to
        // whole pixels.
        assertEquals(Math.round(icon.right), popup.getRight());
        assertNotNull(overlay.getItem());
        frames(16);

        // A down near the bottom-left corner is consumed and starts an animated close: isOpened
        // turns false at once, while onClosed waits for the animation frames.
        assertTrue(overlay.dispatchTouchEvent(down(5, overlay.getHeight() - 5)));
        assertFalse(overlay.isOpened());
        assertEquals(0, closed[0]);
        frames(8);
        assertClosedOnce(overlay);
        // Once closed, the overlay no longer consumes touches.
        assertFalse(overlay.dispatchTouchEvent(down(5, 5)));
    }

    @Test
    public void backKeyClosesAndTouchInsideDoesNot() {
        SimpleActionBarMenuOverlay overlay = open();
        frames(16);
        ActionBarPopupWindow.ActionBarPopupWindowLayout popup = item.getPopupLayout();
        // Advances a further 400 ms before touching inside the popup.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        // A touch 10 px inside the popup's top-left corner must leave the menu open.
        overlay.dispatchTouchEvent(down(popup.getLeft() + 10, popup.getTop() + 10));
        assertTrue(overlay.isOpened());
        // An ACTION_UP of the back key is consumed and starts the close.
        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(overlay.isOpened());
        frames(8);
        assertClosedOnce(overlay);
    }

    @Test
    public void itemClickAndUnanimatedCloseFinishAtOnce() {
        SimpleActionBarMenuOverlay overlay = open();
        int[] clicked = {0};
        bar.setOnItemClick(id -> clicked[0] = id);
        // close(false) finishes at once, without drawing frames; the second call must not fire
        // onClosed again.
        overlay.close(false);
        assertClosedOnce(overlay);
        overlay.close(false);
        assertEquals(1, closed[0]);

        open();
        // The item at index 1 reports id 2 to the bar's listener and closes the menu.
        item.getPopupLayout().getItemAt(1).performClick();
        assertEquals(2, clicked[0]);
        assertFalse(overlay.isOpened());
    }

    @Test
    public void reopeningWhileOpenKeepsStateAndDetachFinishes() {
        SimpleActionBarMenuOverlay overlay = open();
        // Opening again while already open must neither close the overlay nor fire onClosed.
        overlay.open(bar, item, item.getPopupLayout());
        assertEquals(0, closed[0]);
        assertTrue(overlay.isOpened());
        ((android.view.ViewGroup) overlay.getParent()).removeView(overlay);
        assertClosedOnce(overlay);
    }
}
