/*
 * Starts LaunchActivity under Robolectric and checks the start screen: the static instance, the
 * StartFragment on top with its action bar inside the fragment view, a shown menu item, a list
 * that does not clip to padding, and a background on the fade view. It then checks that a listener
 * added for the user-leave hint runs once when the user leaves.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void startShowsFragmentWithActionBarMenuAndGlass() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        assertSame(activity, LaunchActivity.instance);
        StartFragment fragment = (StartFragment) LaunchActivity.getSafeLastFragment();
        assertNotNull(fragment);
        View content = fragment.getFragmentView();
        assertTrue(content.isShown());
        assertSame(content, fragment.actionBar.getParent());
        assertTrue(fragment.actionBar.getMenuItem().isShown());
        assertTrue(fragment.listView.getClipToPadding() == false);
        assertNotNull(fragment.actionBarFade.getBackground());

        int[] runs = {0};
        activity.addOnUserLeaveHintListener(() -> runs[0]++);
        // ActivityController.userLeaving delivers the user-leave hint, which must call the added
        // listener exactly once.
        controller.userLeaving();
        assertEquals(1, runs[0]);
    }
}
