/*
 * Holds the hosting Activity, which also serves as its Context, and the root view a subclass
 * builds in createView; a StoryViewer is created on first request and reused for this fragment.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.telegram.ui.Stories.StoryViewer;

/**
 * A screen shown by LaunchActivity.
 */
public abstract class BaseFragment {

    protected Activity parentActivity;
    protected View fragmentView;
    private StoryViewer storyViewer;

    public abstract View createView(Context context);

    public void setParentActivity(Activity activity) {
        parentActivity = activity;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public Context getContext() {
        // Null until setParentActivity is called.
        return parentActivity;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public StoryViewer getOrCreateStoryViewer() {
        if (storyViewer == null) {
            storyViewer = new StoryViewer(this);
        }
        return storyViewer;
    }
}
