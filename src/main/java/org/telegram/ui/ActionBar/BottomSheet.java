/*
 * Builds a full-screen window whose root frame holds the content container at the bottom and a
 * bulletin container at the top, both full width and wrapping their content.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * A dialog at the bottom of the screen; its delegate may refuse a dismissal.
 */
public class BottomSheet extends Dialog {

    public interface BottomSheetDelegate {
        /**
         * Allows dismissal by default, so a delegate overrides this only to refuse.
         */
        default boolean canDismiss() {
            return true;
        }
    }

    protected final FrameLayout containerView;
    public final FrameLayout topBulletinContainer;
    private BottomSheetDelegate delegate;

    public BottomSheet(Context context) {
        super(context);
        containerView = new FrameLayout(context);
        topBulletinContainer = new FrameLayout(context);
        FrameLayout root = new FrameLayout(context);
        root.addView(containerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        root.addView(topBulletinContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        Window window = getWindow();
        // getWindow can return null; the full-screen layout is then not applied.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void setCanDismissWithTouchOutside(boolean value) {
        // Only forwards to Dialog's own touch-outside cancel setting.
        setCanceledOnTouchOutside(value);
    }

    public void setDelegate(BottomSheetDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void dismiss() {
        // A refused dismissal returns silently and leaves the sheet shown; with no delegate, the
        // sheet always closes.
        if (delegate != null && !delegate.canDismiss()) {
            return;
        }
        super.dismiss();
    }
}
