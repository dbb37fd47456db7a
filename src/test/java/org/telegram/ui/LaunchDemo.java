/*
 * Builds the start screen under Robolectric, draws it once, scrolls the list, opens the action
 * bar's menu and prints the visible view tree plus the glass capture counters to standard output;
 * nothing is asserted.
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the start (README): builds LaunchActivity under Robolectric, lets it run,
 * opens the action bar's menu, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchDemo {

    @Test
    public void run() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        StartFragment fragment = (StartFragment) LaunchActivity.getSafeLastFragment();
        View decor = activity.getWindow().getDecorView();
        // Draws the whole decor view once into a throwaway bitmap of the window's size before the
        // list scrolls.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Scrolls the list by 100 px before the menu opens.
        fragment.listView.scrollListBy(100);
        fragment.actionBar.getMenuItem().performClick();
        // Idling the main looper lets the work queued by the click run before the tree is printed.
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView(), "");
        System.out.println("glass captures: " + fragment.glass.getCaptureSourceCanvas().getCaptureCount()
                + ", glass positions: " + fragment.glass.getCaptureSourceCanvas().getPositions().size());
    }

    /**
     * Prints one line per visible view: its class, size, TextView text and background class,
     * indented two spaces per level. A view that is not VISIBLE is skipped together with its
     * subtree, and at most 12 children of each group are visited.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String background = view.getBackground() != null ? " background=" + view.getBackground().getClass().getSimpleName() : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text + background);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && i < 12; i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
