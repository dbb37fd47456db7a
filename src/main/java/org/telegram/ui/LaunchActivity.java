package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

/**
 * The program's start: keeps a stack of fragments and shows the last one.
 */
public class LaunchActivity extends Activity {

    public static LaunchActivity instance;

    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private final ArrayList<Runnable> onUserLeaveHintListeners = new ArrayList<>();
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AndroidUtilities.density = getResources().getDisplayMetrics().density;
        container = new FrameLayout(this);
        setContentView(container);
        presentFragment(new StartFragment());
    }

    public void presentFragment(BaseFragment fragment) {
        fragment.setParentActivity(this);
        View view = fragment.createView(this);
        container.removeAllViews();
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fragmentsStack.add(fragment);
    }

    public static BaseFragment getSafeLastFragment() {
        LaunchActivity activity = instance;
        if (activity == null || activity.fragmentsStack.isEmpty()) {
            return null;
        }
        return activity.fragmentsStack.get(activity.fragmentsStack.size() - 1);
    }

    public void switchToAccount(int account, boolean removeAll) {
        UserConfig.selectedAccount = account;
    }

    public void addOnUserLeaveHintListener(Runnable listener) {
        onUserLeaveHintListeners.add(listener);
    }

    public void removeOnUserLeaveHintListener(Runnable listener) {
        onUserLeaveHintListeners.remove(listener);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        for (Runnable listener : new ArrayList<>(onUserLeaveHintListeners)) {
            listener.run();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
