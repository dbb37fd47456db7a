/*
 * Checks the glass helper that fragments use under Robolectric. A test boots the launch activity
 * and draws its decor once, so the start fragment's glass has laid out, then scrolls the list to
 * drive a recapture. The tests inspect the capture canvas's count and merged positions, whether
 * the action bar fade drawable draws blur, and the static helpers for overscan, pill top and list
 * margins. They also check how the global blur setting gates capture, and the single-factory path
 * below Android S. Glass settings are static, process-wide state, so each test restores
 * blur-enabled settings when it ends.
 */
package org.telegram.utils.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.StartFragment;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentSimpleGlassTest {

    @After
    public void tearDown() {
        // The blur-disabled test switches the global settings off, so resetting here keeps every
        // later test starting with blur on.
        GlassEngine.setCurrentGlassSettings(new GlassEngine.GlassSettings(true));
    }

    private static StartFragment start() {
        // setup() drives the activity through create, start and resume, so the fragment stack
        // exists before the decor is drawn.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Draws the whole decor once into an offscreen bitmap the size of the window. Any capture
        // that this draw causes is then already in the baseline that the tests read before
        // scrolling.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // The cast holds only while the start fragment is the top of the launch activity's stack.
        return (StartFragment) LaunchActivity.getSafeLastFragment();
    }

    @Test
    public void scrollRecapturesMergedPositionsAndFadesDrawBlur() {
        StartFragment fragment = start();
        GlassCaptureSourceCanvas canvas = fragment.glass.getCaptureSourceCanvas();
        // The baseline is taken after start's draw, so a rise in the count can only come from the
        // scroll below.
        int before = canvas.getCaptureCount();
        fragment.listView.scrollListBy(120);
        assertTrue(canvas.getCaptureCount() > before);
        // The action bar's title and pill lie within 48 dp of the top fade, so all merge into one.
        assertEquals(2, canvas.getPositions().size());
        // The first merged position is expected at the top edge, within a 1 px tolerance.
        assertEquals(0f, canvas.getPositions().get(0).top, 1f);
        // A blurred source being available is what lets the fade drawable below report that it
        // draws blur.
        assertTrue(canvas.getSource(GlassCaptureSourceCanvas.SourceIndex.BLURRED).isAvailable());
        GlassFadeBlurredDrawable fade = (GlassFadeBlurredDrawable) fragment.actionBarFade.getBackground();
        assertTrue(fade.drawsBlur());
        assertNotNull(fragment.glass.getGlassSource());
    }

    @Test
    public void staticHelpersComputePillOverscanAndListParams() {
        int dp48 = AndroidUtilities.dp(48);
        // Worked case: a 24 dp inset gets 48 dp - 24 dp = 24 dp of overscan, which tops the inset
        // up to 48 dp.
        assertEquals(dp48 - AndroidUtilities.dp(24), BaseFragmentSimpleGlass.getOverscan(AndroidUtilities.dp(24)));
        // A 60 dp inset is already past 48 dp, yet the overscan is expected to be 8 dp rather than
        // a negative value.
        assertEquals(AndroidUtilities.dp(8), BaseFragmentSimpleGlass.getOverscan(AndroidUtilities.dp(60)));
        int bar = ActionBar.getCurrentActionBarHeight();
        // Pill top is the given offset, 10, plus the bar height, minus half of what the bar
        // exceeds 46 dp by, plus 7 dp.
        assertEquals(10 + bar - (bar - AndroidUtilities.dp(46)) / 2 + AndroidUtilities.dp(7), BaseFragmentSimpleGlass.getPillGlassTop(10));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());
        // The list needs FrameLayout params inside a parent so that setListViewParams has margins
        // to set.
        parent.addView(list, new FrameLayout.LayoutParams(-1, -1));
        // Values here are raw pixels: a 24 px inset and an extra 10 px of top offset.
        BaseFragmentSimpleGlass.setListViewParams(list, 24, 0, 10, 0);
        int overscan = BaseFragmentSimpleGlass.getOverscan(24);
        // The negative top margin pulls the list up by the overscan. The padding below pushes
        // content back down by that same overscan plus 24 and 10, so the first row keeps its
        // place.
        assertEquals(-overscan, ((FrameLayout.LayoutParams) list.getLayoutParams()).topMargin);
        assertEquals(24 + 10 + overscan, list.getPaddingTop());
        // The bottom margin is a fixed -48 dp, whatever inset is passed.
        assertEquals(-dp48, ((FrameLayout.LayoutParams) list.getLayoutParams()).bottomMargin);
    }

    @Test
    public void blurDisabledSkipsCaptureUnlessIgnoringTheSetting() {
        StartFragment fragment = start();
        GlassCaptureSourceCanvas canvas = fragment.glass.getCaptureSourceCanvas();
        // Blur is turned off only after start, so the existing glass must react at the next
        // scroll.
        GlassEngine.setCurrentGlassSettings(new GlassEngine.GlassSettings(false));
        int before = canvas.getCaptureCount();
        fragment.listView.scrollListBy(120);
        // The count is unchanged, and both glass sources are null, so nothing was captured or
        // kept.
        assertEquals(before, canvas.getCaptureCount());
        assertNull(fragment.glass.getGlassSource());
        assertNull(fragment.glass.getFrostedGlassSource());
        assertFalse(((GlassFadeBlurredDrawable) fragment.actionBarFade.getBackground()).drawsBlur());

        // Opting out of the blur setting lets capture run again while blur stays off.
        fragment.glass.setCaptureIgnoresBlurSetting(true);
        // A one-element array gives the lambda a counter it can change.
        int[] captured = {0};
        fragment.glass.setOnCaptured(() -> captured[0]++);
        fragment.listView.scrollListBy(-60);
        // The -60 px scroll causes exactly one capture, and the callback runs once for it.
        assertEquals(before + 1, canvas.getCaptureCount());
        assertEquals(1, captured[0]);
    }

    @Test
    public void belowSUsesOneColorFactoryAndNoCapture() {
        int sdk = Build.VERSION.SDK_INT;
        // Fakes an SDK level below S through reflection. The finally block restores the real value
        // so that other tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
            GlassEngine engine = new GlassEngine(root);
            // The colour supplier always returns opaque white.
            BaseFragmentSimpleGlass glass = new BaseFragmentSimpleGlass(engine, () -> 0xffffffff);
            // Below S there is no capture canvas and no menu source, and the same factory instance
            // serves the menu and frosted roles.
            assertNull(glass.getCaptureSourceCanvas());
            assertNull(glass.menuGlassSource);
            assertSame(glass.factory, glass.menuFactory);
            assertSame(glass.factory, glass.frostedFactory);
            View view = new View(RuntimeEnvironment.getApplication());
            GlassFadeBlurredDrawable fade = (GlassFadeBlurredDrawable) glass.createActionBarFadeDrawable(view);
            assertFalse(fade.drawsBlur());
            int[] captured = {0};
            glass.setOnCaptured(() -> captured[0]++);
            // Invalidating positions would normally lead to a capture; with no capture canvas, the
            // callback must stay silent.
            engine.invalidate(GlassEngine.FLAG_POSITIONS);
            assertEquals(0, captured[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
