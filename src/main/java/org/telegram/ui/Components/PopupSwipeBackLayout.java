/*
 * Keeps child 0 as the main page and treats every later child as a sub page. Opening shows one sub
 * page and sets progress to 1; closing hides all of them and sets it to 0. Listeners are called
 * only when the progress changes, so repeated opens or closes notify once.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Holds a popup's main page (child 0) and sub pages that slide over it.
 */
public class PopupSwipeBackLayout extends FrameLayout {

    public interface OnSwipeBackProgressListener {
        void onSwipeBackProgress(PopupSwipeBackLayout layout, float toProgress, float progress);
    }

    public boolean stickToRight;
    private boolean foregroundOnGlass;
    private float progress;
    private final ArrayList<OnSwipeBackProgressListener> listeners = new ArrayList<>();

    public PopupSwipeBackLayout(Context context) {
        super(context);
    }

    public void addOnSwipeBackProgressListener(OnSwipeBackProgressListener listener) {
        listeners.add(listener);
    }

    /** On glass the sub pages draw no own background. */
    public void setForegroundOnGlass(boolean value) {
        foregroundOnGlass = value;
        // Only children present now are recoloured; sub pages added later keep their own
        // background.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(value ? 0 : 0xffffffff);
        }
    }

    /** Slides the sub page at index over the main page. */
    public void openForeground(int index) {
        for (int i = 1; i < getChildCount(); i++) {
            // An index of 0 or past the last child hides every sub page while still setting
            // progress to 1.
            getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
        }
        setProgress(1f);
    }

    public void closeForeground(boolean animated) {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        setProgress(0f);
    }

    private void setProgress(float value) {
        float from = progress;
        progress = value;
        // Skipped when unchanged, for example when closing a layout that is already closed.
        if (from != value) {
            for (OnSwipeBackProgressListener listener : listeners) {
                listener.onSwipeBackProgress(this, value, value);
            }
        }
    }
}
