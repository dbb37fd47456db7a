/*
 * Shows a popup menu layout inside a full-size overlay, with a glass shape that grows out of the
 * tapped menu icon or host pill into the menu's bounds and shrinks back on close. open() moves the
 * popup content into this view and strips its popup background and padding, saving them in
 * PopupState. It then picks one blurred glass drawable per host and starts the animation. Each
 * frame, dispatchDraw advances the spring or ease timeline and blends the shape between startRect
 * and endRect. It draws the dim layer, the glass or a plain fill, the fading icon and the clipped
 * content. finish() restores the popup, tells the host and the item, and runs the onClosed
 * callback once.
 */
package org.telegram.ui.ActionBar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AnimationNotificationsLocker;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.PopupSwipeBackLayout;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.ui.Components.chat.ViewPositionWatcher;

public class SimpleActionBarMenuOverlay extends FrameLayout {

    /**
     * Null when the menu was opened for the host as a whole through the two-argument open();
     * isShown(MenuOverlayHost) only matches in that case.
     */
    private ActionBarMenuItem item;
    private MenuOverlayHost bar;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout content;
    private Runnable onClosed;
    private PopupSwipeBackLayout swipeBackListening;

    /**
     * opened is the target state; animating can still be true after opened turns false, while the
     * close animation runs.
     */
    private boolean opened;
    private boolean startFromPill;
    private boolean pillBelow;
    /**
     * Set on each ACTION_DOWN; while true, the rest of the gesture is swallowed and not given to
     * the content.
     */
    private boolean trackingOutside;
    /**
     * Uptime of the last open(), used by dispatchTouchEvent to treat a down on the start rect
     * within 300 ms as a closing tap.
     */
    private long openedAt;

    private boolean animating;
    /**
     * Zero means the timeline has not started; the first animationTime() call stamps it with the
     * current frame time.
     */
    private long animStart;
    /**
     * Progress the current run starts from, max(menuW, menuH), so a reversed open or close
     * continues from the current size instead of jumping.
     */
    private float animFrom;

    /**
     * Horizontal and vertical morph progress, 0 at the start rect and 1 at the content rect; the
     * opening springs can briefly exceed 1.
     */
    private float menuW;
    private float menuH;
    private float lastMenuH;
    private float lastStepTime;
    /**
     * Vertical progress speed in progress units per second, derived from consecutive frames; it
     * drives the top bulge when the pill is below.
     */
    private float menuHVel;
    /**
     * Squash-and-stretch amount used only while closing into a pill; positive values widen and
     * flatten the shape.
     */
    private float wobble;

    private BlurredBackgroundDrawable glass;
    private MenuOverlayHost glassBar;
    /**
     * Blend position between the host's buttons glass look (0) and its menu glass look (1).
     */
    private float glassColorsFactor = 1f;
    /**
     * Colour provider given to every cached glass drawable; it reads the current host on each call
     * and blends buttons colours into menu colours by glassColorsFactor, with 0 standing in for
     * any missing provider.
     */
    private final BlurredBackgroundColorProvider glassColors = new BlurredBackgroundColorProvider() {
        private BlurredBackgroundColorProvider base() {
            return bar != null ? bar.getMenuGlassColorProvider() : null;
        }
        private BlurredBackgroundColorProvider buttons() {
            // Returns null once the factor reaches 1, so every getter then returns the pure menu
            // value without blending.
            return glassColorsFactor < 1f && bar != null ? bar.getButtonsGlassColorProvider() : null;
        }
        private int blend(int from, int to) {
            return ColorUtils.blendARGB(from, to, glassColorsFactor);
        }
        @Override
        public int getShadowColor() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            int c = base != null ? base.getShadowColor() : 0;
            return buttons != null ? blend(buttons.getShadowColor(), c) : c;
        }
        @Override
        public int getBackgroundColor() {
            BlurredBackgroundColorProvider base = base();
            int c = base != null ? base.getBackgroundColor() : 0;
            // The background uses the host's separate buttons background colour instead of the
            // buttons provider's own.
            return glassColorsFactor >= 1f || bar == null ? c : ColorUtils.blendARGB(bar.getButtonsGlassBackgroundColor(), c, glassColorsFactor);
        }
        @Override
        public int getStrokeColorTop() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            // Stroke colours stay 0 unless the host enables a menu glass stroke.
            int c = base != null && bar.hasMenuGlassStroke() ? base.getStrokeColorTop() : 0;
            return buttons != null ? blend(buttons.getStrokeColorTop(), c) : c;
        }
        @Override
        public int getStrokeColorBottom() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            int c = base != null && bar.hasMenuGlassStroke() ? base.getStrokeColorBottom() : 0;
            return buttons != null ? blend(buttons.getStrokeColorBottom(), c) : c;
        }
        @Override
        public int getOutlineColor() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            int c = base != null ? base.getOutlineColor() : 0;
            return buttons != null ? blend(buttons.getOutlineColor(), c) : c;
        }
        @Override
        public float getOutlineWidth() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            float c = base != null ? base.getOutlineWidth() : 0f;
            return buttons != null ? AndroidUtilities.lerp(buttons.getOutlineWidth(), c, glassColorsFactor) : c;
        }
        @Override
        public int getOutlineShadowColor() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            int c = base != null ? base.getOutlineShadowColor() : 0;
            return buttons != null ? blend(buttons.getOutlineShadowColor(), c) : c;
        }
        @Override
        public float getShadowRadiusOverride() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            float c = base != null ? base.getShadowRadiusOverride() : -1;
            float b = buttons != null ? buttons.getShadowRadiusOverride() : c;
            // Negative overrides mean none; if either side lacks one, no lerp is possible, so the
            // value switches at the midpoint: factor 0.3 returns b, 0.6 returns c.
            return b >= 0 && c >= 0 ? AndroidUtilities.lerp(b, c, glassColorsFactor) : glassColorsFactor < 0.5f ? b : c;
        }
        @Override
        public float getShadowDyOverride() {
            BlurredBackgroundColorProvider base = base(), buttons = buttons();
            float c = base != null ? base.getShadowDyOverride() : -1;
            float b = buttons != null ? buttons.getShadowDyOverride() : c;
            return b >= 0 && c >= 0 ? AndroidUtilities.lerp(b, c, glassColorsFactor) : glassColorsFactor < 0.5f ? b : c;
        }
    };
    /**
     * One glass drawable per host; WeakHashMap drops an entry once its host is no longer strongly
     * referenced elsewhere.
     */
    private final WeakHashMap<MenuOverlayHost, BlurredBackgroundDrawable> glasses = new WeakHashMap<>();
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();

    private final AnimationNotificationsLocker notificationsLocker = new AnimationNotificationsLocker();

    /**
     * startRect is the icon or pill glass rect in this view's coordinates, endRect the content's
     * visual bounds, and shapeRect the blend of both.
     */
    private final RectF startRect = new RectF();
    private final RectF endRect = new RectF();
    private final RectF shapeRect = new RectF();
    private final RectF tmpRect = new RectF();
    /**
     * shapeRect with its top raised by the bulge; every fill, clip and glass bound is built from
     * it.
     */
    private final RectF bulgedRect = new RectF();
    /**
     * Path corner radii as x,y pairs: the first four slots are the top corners, which take the
     * bulge, and the last four are the bottom corners.
     */
    private final float[] shapeRadii = new float[8];
    private final Path clipPath = new Path();

    /**
     * In dp; the corner radius reached once vertical progress is complete.
     */
    private static final float MENU_RADIUS = 22f;
    private final ArrayList<PopupState> popupStates = new ArrayList<>();

    /**
     * Scratch output of computeOffset(): the x and y of a view's origin in this view's
     * coordinates.
     */
    private final float[] offset = new float[2];
    private final RectF offsetRect = new RectF();

    /**
     * Starts hidden; open() makes it visible and finish() hides it again.
     */
    public SimpleActionBarMenuOverlay(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        setVisibility(GONE);
        dimPaint.setColor(Color.BLACK);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Also true during the close animation, not only while fully open.
     */
    public boolean isShown(ActionBarMenuItem item) {
        return this.item == item && (opened || animating);
    }

    public boolean isShown(MenuOverlayHost bar) {
        return this.bar == bar && item == null && (opened || animating);
    }

    public void open(MenuOverlayHost bar, ActionBarPopupWindow.ActionBarPopupWindowLayout popupContent) {
        open(bar, null, popupContent);
    }

    /**
     * Reopening the same target while open does nothing; switching to another target first
     * finishes the old one at once, running its onClosed callback. Reopening the same target
     * during its close animation keeps the state, so startAnimation() reverses from the current
     * size.
     */
    void open(MenuOverlayHost bar, ActionBarMenuItem item, ActionBarPopupWindow.ActionBarPopupWindowLayout popupContent) {
        if (opened && this.bar == bar && this.item == item) return;
        if (this.bar != null && (this.bar != bar || this.item != item)) finish();
        this.bar = bar;
        this.item = item;
        pillBelow = bar.isMenuFromPillBelow();
        // A replaced content is detached from this view before the new one is taken.
        if (content != popupContent) {
            if (content != null) AndroidUtilities.removeFromParent(content);
            content = popupContent;
        }
        // Stripping is done before adding and measuring, so measurement uses the overlay padding
        // rather than the popup's own.
        prepareContent(popupContent);
        if (content.getParent() != this) {
            AndroidUtilities.removeFromParent(content);
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // The previous glass gets its reserved and drawn bounds cleared before another host's
        // drawable takes over.
        if (glass == null || glassBar != bar) {
            if (glass != null) {
                glass.clearReservedBounds();
                glass.setBounds(0, 0, 0, 0);
            }
            glass = glasses.get(bar);
            if (glass == null) {
                glass = bar.createMenuGlass(this);
                if (glass != null) {
                    glass.setColorProvider(glassColors);
                    glasses.put(bar, glass);
                }
            }
            glassBar = bar;
        }
        ViewParent parentView = getParent();
        // Brought to front so the overlay draws over its siblings and receives their touches
        // first.
        if (parentView instanceof ViewGroup) ((ViewGroup) parentView).bringChildToFront(this);
        setVisibility(VISIBLE);
        opened = true;
        openedAt = SystemClock.uptimeMillis();
        startAnimation();
        bar.setMenuOverlay(this, item);
        computeStartRect();
        // When the shape grows from the item icon, the real icon is hidden because dispatchDraw
        // draws a copy of it inside the shape.
        if (!startFromPill && item != null) {
            item.getIconView().setAlpha(0f);
        }
        // Takes focus so back and menu keys reach dispatchKeyEvent, unless a visible EditText
        // already holds focus and would lose its input.
        View focused = getRootView() != null ? getRootView().findFocus() : null;
        if (!(focused instanceof EditText) || !focused.isShown()) {
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    /**
     * Animates only when attached and laid out; otherwise, or when called with false during a
     * close animation, finish() runs at once. Does nothing when neither open nor animating.
     */
    public void close(boolean animated) {
        if (!opened && !animating) return;
        if (opened) {
            opened = false;
            if (animated && isAttachedToWindow() && isLaidOut()) {
                startAnimation();
                return;
            }
        }
        finish();
    }

    public void setOnClosed(Runnable callback) {
        onClosed = callback;
    }

    /**
     * Order matters: the host is cleared before the item icon is restored, and onClosed is nulled
     * before it runs, so the callback may set a new one or reopen without being run twice.
     */
    private void finish() {
        if (glass != null) glass.clearReservedBounds();
        setAnimating(false);
        opened = false;
        // Progress is reset to 0 so the next open() animates from the start rect.
        wobble = menuH = menuW = 0f;
        clearFocus();
        setVisibility(GONE);
        restorePopupLook();
        ActionBarMenuItem wasItem = item;
        MenuOverlayHost wasBar = bar;
        item = null;
        bar = null;
        if (wasBar != null) wasBar.setMenuOverlay(null, null);
        if (wasItem != null) {
            wasItem.getIconView().setAlpha(1f);
            wasItem.onOverlayMenuClosed();
        }
        if (onClosed != null) {
            Runnable c = onClosed;
            onClosed = null;
            c.run();
        }
    }

    /**
     * Saves a layout's original look only the first time it is stripped, so a repeated open does
     * not overwrite it with the stripped state. Horizontal padding becomes 0 and vertical padding
     * becomes paddingTB.
     */
    private void takeOffPopupLook(ActionBarPopupWindow.ActionBarPopupWindowLayout layout, int paddingTB) {
        boolean saved = false;
        for (int i = 0; i < popupStates.size(); i++) {
            if (popupStates.get(i).layout == layout) { saved = true; break; }
        }
        if (!saved) popupStates.add(new PopupState(layout));
        layout.setBackground(null);
        layout.setBackgroundDrawable(null);
        layout.setPadding(0, paddingTB, 0, paddingTB);
    }

    /**
     * Puts every saved layout back and forgets the saved states.
     */
    private void restorePopupLook() {
        for (int i = 0; i < popupStates.size(); i++) popupStates.get(i).restore();
        popupStates.clear();
        if (content != null && content.getSwipeBack() != null) content.getSwipeBack().setForegroundOnGlass(false);
    }

    /**
     * The main layout gets 5 dp of vertical padding and the swipe-back pages get none. Pages are
     * scanned from index 1, so the first swipe-back child is left as is, and the progress listener
     * is added only once per swipe-back instance.
     */
    private void prepareContent(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
        takeOffPopupLook(layout, AndroidUtilities.dp(5));
        layout.setTranslationX(0f);
        layout.setTranslationY(0f);
        layout.setAlpha(1f);
        ThemeBind.updateTree(layout, false);
        ItemOptions.setGapBackgroundColor(layout, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), 0.06f));
        layout.updateRadialSelectors();
        PopupSwipeBackLayout swipeBack = layout.getSwipeBack();
        if (swipeBack != null) {
            swipeBack.closeForeground(false);
            swipeBack.setForegroundOnGlass(true);
            if (swipeBackListening != swipeBack) {
                swipeBackListening = swipeBack;
                swipeBack.addOnSwipeBackProgressListener((swipeBackLayout, toProgress, progress) -> invalidate());
            }
            for (int i = 1; i < swipeBack.getChildCount(); ++i) {
                if (swipeBack.getChildAt(i) instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout) {
                    ActionBarPopupWindow.ActionBarPopupWindowLayout sub = (ActionBarPopupWindow.ActionBarPopupWindowLayout) swipeBack.getChildAt(i);
                    takeOffPopupLook(sub, 0);
                    ThemeBind.updateTree(sub, false);
                    ItemOptions.setGapBackgroundColor(sub, Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, bar.getMenuResourcesProvider()), 0.06f));
                }
            }
        }
        layout.scrollToTop();
    }

    /**
     * Visual bounds scaled by the back scale, anchored to the right edge when the swipe-back
     * sticks right and to the left edge otherwise.
     */
    private void computeContentRect(RectF out) {
        float w = content.getMeasuredWidth() * content.getBackScaleX();
        float h = content.getMeasuredHeight() * content.getBackScaleY();
        PopupSwipeBackLayout swipeBack = content.getSwipeBack();
        if (swipeBack != null && (swipeBack.stickToRight || content.swipeBackGravityRight)) {
            out.set(content.getRight() - w, content.getTop(), content.getRight(), content.getTop() + h);
        } else {
            out.set(content.getLeft(), content.getTop(), content.getLeft() + w, content.getTop() + h);
        }
    }

    /**
     * Step response of a damped spring with damping ratio zeta (below 1) and an undamped period in
     * seconds. It is 0 up to t = 0 and then settles at 1 with overshoot: at t = period with zeta
     * 0.78, the exponential factor is about 0.0074 and the result is about 1.01.
     */
    private static double springStep(double t, double zeta, double period) {
        if (t <= 0) return 0;
        double w0 = 2 * Math.PI / period;
        double wd = w0 * Math.sqrt(1 - zeta * zeta);
        return 1 - Math.exp(-zeta * w0 * t) * (Math.cos(wd * t) + zeta / Math.sqrt(1 - zeta * zeta) * Math.sin(wd * t));
    }

    /**
     * Restarts the timeline from the current size; animStart and lastStepTime at 0 let the next
     * frame restamp and reset velocity.
     */
    private void startAnimation() {
        animFrom = Math.max(menuW, menuH);
        lastMenuH = menuH;
        lastStepTime = 0;
        animStart = 0;
        setAnimating(true);
        invalidate();
    }

    /**
     * The guard pairs each notifications lock with exactly one unlock.
     */
    private void setAnimating(boolean value) {
        if (animating == value) return;
        animating = value;
        if (value) notificationsLocker.lock();
        else notificationsLocker.unlock();
    }

    /**
     * From API 33 the animator scale is read directly; earlier versions read the global setting,
     * falling back to 1.
     */
    private float getAnimatorDurationScale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return ValueAnimator.getDurationScale();
        try {
            return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Exception ignored) {
            return 1f;
        }
    }

    /**
     * Returns seconds since the first frame, divided by the duration scale: at scale 2, 600 ms
     * elapsed gives 0.3 s. A scale of 0 (animations off) returns 10 s, past every threshold, so
     * runs jump to their end.
     */
    private float animationTime() {
        long nowMs = AnimationUtils.currentAnimationTimeMillis();
        if (animStart == 0) animStart = nowMs;
        float scale = getAnimatorDurationScale();
        return scale <= 0 ? 10f : (nowMs - animStart) / 1000f / scale;
    }

    /**
     * Opening runs two springs, height 20 ms behind width, and both snap to 1 after 0.70 s.
     * Closing smoothsteps width over 0.17 s and height over 0.20 s: at t = 0.1 from 1, width is
     * about 0.37 and height 0.5. Into a pill, a decaying wobble follows until 0.65 s; otherwise it
     * ends at 0.20 s. The posted finish re-checks state in case open() came in between.
     */
    private void stepAnimation() {
        if (!animating) return;
        float t = animationTime();
        if (opened) {
            wobble = 0f;
            menuW = t > 0.70f ? 1f : animFrom + (1f - animFrom) * (float) springStep(t, 0.78, 0.30);
            menuH = t > 0.70f ? 1f : animFrom + (1f - animFrom) * (float) springStep(t - 0.02, 0.80, 0.34);
            if (t > 0.70f) setAnimating(false);
        } else {
            float heightProgress = Utilities.clamp01(t / 0.20f);
            float widthProgress = Utilities.clamp01(t / 0.17f);
            menuW = animFrom * (1f - widthProgress * widthProgress * (3f - 2f * widthProgress));
            menuH = animFrom * (1f - heightProgress * heightProgress * (3f - 2f * heightProgress));
            float wobbleTime = t - 0.20f;
            wobble = wobbleTime > 0 && startFromPill ? 0.07f * animFrom * (float) Math.exp(-wobbleTime / 0.11f) * (float) Math.sin(2 * Math.PI * wobbleTime / 0.17f) : 0f;
            if (startFromPill ? wobbleTime > 0.45f : wobbleTime >= 0f) {
                wobble = 0f;
                post(() -> { if (!opened && animating) finish(); });
            }
        }
        // Velocity is updated only across steps more than 1 ms apart and reset on the first step;
        // lastStepTime is kept at least 1e-4 so 0 still means no previous step.
        float dt = lastStepTime == 0 ? 0 : t - lastStepTime;
        if (dt > 0.001f) menuHVel = (menuH - lastMenuH) / dt;
        else if (lastStepTime == 0) menuHVel = 0f;
        lastMenuH = menuH;
        lastStepTime = Math.max(t, 1e-4f);
    }

    /**
     * Smoothstep of progress between from and to, which must differ: smooth(0.25, 0.75, 0.5) gives
     * 0.5, and values outside the window clamp to 0 or 1.
     */
    private static float smooth(float from, float to, float progress) {
        float p = Utilities.clamp01((progress - from) / (to - from));
        return p * p * (3f - 2f * p);
    }

    /**
     * Takes the full given size. The content gets the width minus 16 dp, and a height limit of at
     * least 48 dp: the space above the pill's bottom without the status bar when the pill is
     * below, else the space from the content top down to the navigation bar.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (content == null || content.getParent() != this) return;
        computeStartRect();
        int limit = pillBelow ? (int) (startRect.bottom - AndroidUtilities.statusBarHeight - AndroidUtilities.dp(16)) : height - getContentTop() - AndroidUtilities.dp(16) - AndroidUtilities.navigationBarHeight;
        content.measure(MeasureSpec.makeMeasureSpec(width - AndroidUtilities.dp(16), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(Math.max(AndroidUtilities.dp(48), limit), MeasureSpec.AT_MOST));
    }

    /**
     * With the pill below, content is centred on the pill, kept 8 dp from the edges and
     * bottom-aligned to it, so it grows upward. Otherwise its right edge meets the start rect's
     * right edge, its left edge stays at least 8 dp, and its top is getContentTop().
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (content == null || content.getParent() != this) return;
        computeStartRect();
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        if (pillBelow) {
            int cl = (int) Math.max(AndroidUtilities.dp(8), Math.min(getWidth() - AndroidUtilities.dp(8) - w, startRect.centerX() - w / 2f));
            int bottom = (int) startRect.bottom;
            content.layout(cl, bottom - h, cl + w, bottom);
        } else {
            int right = (int) startRect.right;
            int top = getContentTop();
            int cl = Math.max(AndroidUtilities.dp(8), right - w);
            content.layout(cl, top, cl + w, top + h);
        }
    }

    /**
     * Raises the menu by the host's rise, but not above 0 unless the start rect already is: top
     * 100 and rise 40 give 60, top 20 gives 0, and top -10 stays -10.
     */
    private int getContentTop() {
        int t = (int) startRect.top;
        return Math.max(Math.min(t, 0), t - bar.getMenuRise());
    }

    /**
     * Run on every measure, layout and draw, so the start rect follows the host as it moves.
     */
    private void computeStartRect() {
        if (bar == null) return;
        startFromPill = bar.getMenuItemGlassRect(item, startRect);
        computeOffset(bar.getMenuHostView());
        startRect.offset(offset[0], offset[1]);
    }

    /**
     * Falls back to 0,0 when the view's position inside this view cannot be resolved.
     */
    private void computeOffset(View view) {
        if (ViewPositionWatcher.computeRectInParent(view, this, offsetRect)) {
            offset[0] = offsetRect.left;
            offset[1] = offsetRect.top;
        } else {
            offset[1] = offset[0] = 0f;
        }
    }

    /**
     * Draws nothing, not even children, while no host is set, which is the case after finish().
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (bar == null || content == null) return;
        stepAnimation();
        computeStartRect();
        computeContentRect(endRect);
        // pw and ph may overshoot 1 with the springs, moving the shape past endRect; morph is
        // clamped for the fades.
        float pw = menuW, ph = menuH, morph = Utilities.clamp01(Math.max(pw, ph));

        shapeRect.set(
                AndroidUtilities.lerp(startRect.left, endRect.left, pw),
                AndroidUtilities.lerp(startRect.top, endRect.top, ph),
                AndroidUtilities.lerp(startRect.right, endRect.right, pw),
                AndroidUtilities.lerp(startRect.bottom, endRect.bottom, ph));
        // Wobble widens the shape by half its amount and shortens it by the full amount around the
        // centre: 0.04 gives width ×1.02 and height ×0.96.
        if (wobble != 0f) {
            float cx = shapeRect.centerX(), cy = shapeRect.centerY();
            float sx = shapeRect.width() / 2f * (1f + wobble * 0.5f);
            float sy = shapeRect.height() / 2f * (1f - wobble);
            shapeRect.set(cx - sx, cy - sy, cx + sx, cy + sy);
        }
        // Corner radius moves from half the start height toward 22 dp as height progresses, capped
        // at half the shape's smaller side.
        float r = Math.min(Math.min(shapeRect.height(), shapeRect.width()) / 2f, AndroidUtilities.lerp(startRect.height() / 2f, AndroidUtilities.dp(MENU_RADIUS), Utilities.clamp01(ph)));
        // Top bulge of up to 3.75 dp when the pill is below, reached at 9 progress per second of
        // upward growth; zero or negative velocity gives no bulge.
        float extra = pillBelow ? AndroidUtilities.dp(5) * 0.75f * Utilities.clamp01(menuHVel / 9f) : 0f;
        float er = r + extra;
        shapeRadii[0] = shapeRadii[1] = shapeRadii[2] = shapeRadii[3] = er;
        shapeRadii[4] = shapeRadii[5] = shapeRadii[6] = shapeRadii[7] = r;
        bulgedRect.set(shapeRect.left, shapeRect.top - extra, shapeRect.right, shapeRect.bottom);

        // Dims the whole overlay up to alpha 26 of 255 as the shape grows.
        dimPaint.setAlpha((int) (26f * morph));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);

        int pad = AndroidUtilities.dp(6);
        // From a pill the frame is fully opaque; from an icon it fades in over the first quarter
        // of the morph.
        float frameFactor = startFromPill ? 1f : Utilities.clamp01(morph / 0.25f);
        if (glass != null) {
            // From a pill, the glass colours and stroke widths follow the morph from the buttons
            // look to the menu look.
            this.glassColorsFactor = startFromPill ? Utilities.clamp01(morph) : 1f;
            bar.setMenuGlassFrostedProgress(glassColorsFactor);
            glass.updateColors();
            glass.setStrokeWidth(
                    AndroidUtilities.lerp(strokeWidth(bar.getButtonsGlassColorProvider(), true), strokeWidth(glassColors, true), glassColorsFactor),
                    AndroidUtilities.lerp(strokeWidth(bar.getButtonsGlassColorProvider(), false), strokeWidth(glassColors, false), glassColorsFactor));
            if (extra > 0) glass.setRadius(er, er, r, r, false);
            else glass.setRadius(r);
            // Glass bounds extend 6 dp past the bulged shape on every side.
            glass.setBounds(Math.round(bulgedRect.left) - pad, Math.round(bulgedRect.top) - pad, Math.round(bulgedRect.right) + pad, Math.round(bulgedRect.bottom) + pad);
            reserveGlass();
            glass.setAlpha((int) (255f * frameFactor));
            glass.draw(canvas);
        } else {
            fallbackPaint.setColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, bar.getMenuResourcesProvider()));
            fallbackPaint.setAlpha((int) (fallbackPaint.getAlpha() * frameFactor));
            clipPath.rewind();
            clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
            canvas.drawPath(clipPath, fallbackPaint);
        }

        // Icon and content are both clipped to the current shape.
        canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(bulgedRect, shapeRadii, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // On open the icon fades out by 30% of the morph; on close it only reappears in the last
        // 70%.
        float iconFactor = opened ? 1f - Utilities.clamp01(morph / 0.30f) : 1f - Utilities.clamp01(morph / 0.70f);
        View iconView = startFromPill ? bar.getMenuView() : item.getIconView();
        if (iconFactor > 0.004f && iconView != null) {
            computeViewRect(iconView, tmpRect);
            // The icon shrinks to 85% over the first 30% of the morph and takes the same wobble as
            // the shape.
            float shrink = 1f - Utilities.clamp01(morph / 0.30f) * 0.15f;
            saveFaded(canvas, tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom, iconFactor);
            canvas.scale((1f + wobble * 0.5f) * shrink, (1f - wobble) * shrink, tmpRect.centerX(), tmpRect.centerY());
            canvas.translate(tmpRect.left, tmpRect.top);
            iconView.draw(canvas);
            canvas.restore();
        }
        float contentFactor;
        // Content fades within these morph windows, later on close than on open so it vanishes
        // before the shape collapses.
        if (pillBelow) contentFactor = opened ? smooth(0.15f, 0.60f, morph) : smooth(0.60f, 1f, morph);
        else contentFactor = opened ? smooth(0.25f, 0.75f, morph) : smooth(0.50f, 0.95f, morph);
        if (contentFactor > 0.004f) {
            if (pillBelow) {
                // With the pill below, content is moved, not scaled, to follow the shape's centre
                // x and top, and it snaps to whole pixels while height is nearly still.
                float dx = shapeRect.centerX() - endRect.centerX();
                float dy = shapeRect.top - endRect.top;
                if (Math.abs(menuHVel) < 0.6f) {
                    dx = Math.round(dx);
                    dy = Math.round(dy);
                }
                saveFaded(canvas, bulgedRect.left, bulgedRect.top, bulgedRect.right, bulgedRect.bottom, contentFactor);
                canvas.translate(dx, dy);
                super.dispatchDraw(canvas);
                canvas.restore();
            } else {
                // Otherwise content scales uniformly by the width ratio, at least 0.3, around
                // endRect's top-right corner, which is moved onto the shape's top-right.
                float s = Math.max(0.3f, shapeRect.width() / Math.max(1f, endRect.width()));
                saveFaded(canvas, shapeRect.left, shapeRect.top, shapeRect.right, shapeRect.bottom, contentFactor);
                canvas.translate(shapeRect.right - endRect.right, shapeRect.top - endRect.top);
                canvas.scale(s, s, endRect.right, endRect.top);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        }
        canvas.restore();

        // Keeps frames coming while animating; each frame's stepAnimation() moves the timeline.
        if (animating) invalidate();
    }

    /**
     * Uses an alpha layer only when partly transparent; either way the caller must restore.
     */
    private static void saveFaded(Canvas canvas, float l, float t, float r, float b, float factor) {
        if (factor >= 1f) canvas.save();
        else canvas.saveLayerAlpha(l, t, r, b, (int) (255f * factor));
    }

    /**
     * The overlay's own provider is swapped for the host's menu provider;
     * non-BlurredBackgroundProvider sources default to 1 dp top and 2/3 dp bottom.
     */
    private float strokeWidth(BlurredBackgroundColorProvider provider, boolean top) {
        if (provider == glassColors) provider = bar != null ? bar.getMenuGlassColorProvider() : null;
        if (provider instanceof BlurredBackgroundProvider) {
            BlurredBackgroundProvider p = (BlurredBackgroundProvider) provider;
            return top ? p.getStrokeWidthTop() : p.getStrokeWidthBottom();
        }
        return AndroidUtilities.dpf2(top ? 1f : (2f / 3f));
    }

    /**
     * Reserves the union of content and start rect plus slack of 4 dp and 4% of the larger side,
     * for example 16 px more for a 300 by 400 px union.
     */
    private void reserveGlass() {
        tmpRect.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
        tmpRect.union(startRect);
        float slack = AndroidUtilities.dp(4) + Math.max(tmpRect.width(), tmpRect.height()) * 0.04f;
        glass.setReservedBounds((int) Math.floor(tmpRect.left - slack), (int) Math.floor(tmpRect.top - slack), (int) Math.ceil(tmpRect.right + slack), (int) Math.ceil(tmpRect.bottom + slack));
    }

    /**
     * Rect of a view in this view's coordinates, using its own width and height.
     */
    private void computeViewRect(View view, RectF out) {
        computeOffset(view);
        out.set(offset[0], offset[1], offset[0] + view.getWidth(), offset[1] + view.getHeight());
    }

    /**
     * While closed, touches are not consumed and reach views below, even during the close
     * animation. A down outside the content, or on the start rect within 300 ms of opening, closes
     * and swallows the gesture. Other touches go to children, and every touch is consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!opened) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            boolean ignoredPillTap = SystemClock.uptimeMillis() - openedAt < 300 && startRect.contains(event.getX(), event.getY());
            trackingOutside = ignoredPillTap || !endRect.contains(event.getX(), event.getY());
            if (trackingOutside) {
                close(true);
                return true;
            }
        }
        if (trackingOutside) return true;
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Back or menu closes the menu on key release, only for a first, unrepeated press.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (opened && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            close(true);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Finishing here releases the notifications lock and restores the host and item even without a
     * close animation.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (opened || animating) finish();
    }

    /**
     * Snapshot of a popup layout's background and padding, taken before the overlay strips them.
     */
    private static final class PopupState {
        final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
        final Drawable background;
        final Drawable backgroundDrawable;
        final int backgroundColor;
        final int paddingLeft, paddingTop, paddingRight, paddingBottom;

        PopupState(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
            this.layout = layout;
            background = layout.getBackground();
            backgroundDrawable = layout.getBackgroundDrawable();
            backgroundColor = layout.getBackgroundColor();
            paddingLeft = layout.getPaddingLeft();
            paddingTop = layout.getPaddingTop();
            paddingRight = layout.getPaddingRight();
            paddingBottom = layout.getPaddingBottom();
        }

        void restore() {
            layout.setBackground(background);
            layout.setBackgroundDrawable(backgroundDrawable);
            if (backgroundDrawable != null) layout.setBackgroundColor(backgroundColor);
            layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Null when the menu was opened for the whole host or after finish().
     */
    public ActionBarMenuItem getItem() {
        return item;
    }
}
