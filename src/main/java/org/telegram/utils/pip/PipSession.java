package org.telegram.utils.pip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;

/**
 * One content's pip lifetime. State 0 shows nothing; STATE_IN_APP floats in the activity's
 * window; STATE_OVERLAY floats over other apps. A tap on the floating window asks the content
 * to expand.
 */
public class PipSession {

    public static final int STATE_NONE = 0;
    public static final int STATE_IN_APP = 1;
    public static final int STATE_OVERLAY = 2;

    private final PipCoordinator coordinator;
    private final PipContent content;
    private boolean alive = true;
    private int state;
    private PipTextureView textureView;
    private WindowManager windowManager;

    PipSession(PipCoordinator coordinator, PipContent content) {
        this.coordinator = coordinator;
        this.content = content;
    }

    public int getState() {
        return state;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isFloating() {
        return alive && state != STATE_NONE && textureView != null;
    }

    public PipTextureView getTextureView() {
        return textureView;
    }

    /**
     * Adds the floating window: over other apps when allowed, the content needs it and overlays
     * may be drawn, else in the activity's own window. Returns null when no window could be added.
     */
    public PipTextureView startFloating(Activity activity, Bitmap placeholder, boolean allowOverlay) {
        if (!alive || activity == null) {
            return null;
        }
        if (textureView != null) {
            return textureView;
        }
        boolean overlay = allowOverlay && content.needsPipOutsideApp() && PipEnvironment.canDrawOverlays(activity);
        Context context = overlay ? activity.getApplicationContext() : activity;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                overlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = AndroidUtilities.dp(16);
        params.y = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(16);
        size(params);
        PipTextureView view = new PipTextureView(context, placeholder);
        view.setOnClickListener(v -> content.onExpandRequested());
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            manager.addView(view, params);
        } catch (RuntimeException e) {
            return null;
        }
        windowManager = manager;
        textureView = view;
        state = overlay ? STATE_OVERLAY : STATE_IN_APP;
        if (!content.isPlaying()) {
            content.play();
        }
        return view;
    }

    /** The window is 180 dp on its long side, in the content's aspect. */
    private void size(WindowManager.LayoutParams params) {
        int w = Math.max(1, content.getContentWidth()), h = Math.max(1, content.getContentHeight());
        int max = AndroidUtilities.dp(180);
        params.width = w >= h ? max : max * w / h;
        params.height = w >= h ? max * h / w : max;
    }

    /** Rereads the content's size. */
    public void invalidate() {
        if (textureView != null && windowManager != null && textureView.getParent() != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) textureView.getLayoutParams();
            size(params);
            windowManager.updateViewLayout(textureView, params);
        }
    }

    private PipTextureView removeWindow() {
        PipTextureView view = textureView;
        textureView = null;
        state = STATE_NONE;
        if (view != null && windowManager != null && view.getParent() != null) {
            windowManager.removeViewImmediate(view);
        }
        windowManager = null;
        return view;
    }

    /** The content took its video back: the window goes and the texture is handed to done. */
    public void completeExpand(Utilities.Callback<PipTextureView> done) {
        PipTextureView view = removeWindow();
        if (done != null) {
            done.run(view);
        }
    }

    /** Closes the floating window and tells the content; the session stays usable. */
    public void dismiss() {
        if (state == STATE_NONE && textureView == null) {
            return;
        }
        PipTextureView view = removeWindow();
        if (view != null) {
            view.release();
        }
        content.onDismissed();
    }

    /** Ends the session for good. */
    public void release() {
        if (!alive) {
            return;
        }
        PipTextureView view = removeWindow();
        if (view != null) {
            view.release();
        }
        alive = false;
        coordinator.unregister(this);
    }
}
