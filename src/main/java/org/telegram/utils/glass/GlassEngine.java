package org.telegram.utils.glass;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.ui.Components.chat.ViewPositionWatcher;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.positions.GlassPositionsMerger;
import org.telegram.utils.glass.source.GlassSourceColor;

import java.util.ArrayList;

/**
 * Glass of one root view: drawables registered against views, scrolled views, themed colour
 * sources. A scroll asks the listener to recollect positions (FLAG_POSITIONS), a layout change of
 * a registered view too (FLAG_LAYOUT), and a colour change only to redraw (FLAG_REDRAW).
 */
public class GlassEngine {

    public static final int FLAG_REDRAW = 1;
    public static final int FLAG_POSITIONS = 2;
    public static final int FLAG_LAYOUT = 4;

    public interface ThemedColorDelegate {
        int getThemedColor();
    }

    public interface GlassInvalidationListener {
        void onGlassInvalidated(int flags);
    }

    /** A drawable that draws from glass needs to know where it lies in the root. */
    public interface GlassDrawable {
        void attach(GlassEngine engine, View view);
    }

    public static final class GlassSettings {
        public final boolean isBlurEnabled;

        public GlassSettings(boolean isBlurEnabled) {
            this.isBlurEnabled = isBlurEnabled;
        }
    }

    private static GlassSettings currentSettings = new GlassSettings(true);

    public static GlassSettings getCurrentGlassSettings() {
        return currentSettings;
    }

    public static void setCurrentGlassSettings(GlassSettings settings) {
        currentSettings = settings;
    }

    private final View rootView;
    private GlassInvalidationListener listener;
    private GlassPositionsMerger merger;
    private final ArrayList<GlassSourceColor> colorSources = new ArrayList<>();
    private final ArrayList<ThemedColorDelegate> colorDelegates = new ArrayList<>();
    private final ArrayList<View> drawableViews = new ArrayList<>();
    private final ArrayList<Drawable> drawables = new ArrayList<>();
    private final ArrayList<View> scrolledViews = new ArrayList<>();
    private final RectF tmp = new RectF();

    public GlassEngine(View rootView) {
        this.rootView = rootView;
    }

    public void setGlassInvalidationListener(GlassInvalidationListener listener) {
        this.listener = listener;
    }

    public void setPositionsMerger(GlassPositionsMerger merger) {
        this.merger = merger;
    }

    public void invalidate(int flags) {
        if (listener != null) {
            listener.onGlassInvalidated(flags);
        }
    }

    public void addColorSource(GlassSourceColor source, ThemedColorDelegate delegate) {
        colorSources.add(source);
        colorDelegates.add(delegate);
    }

    /** Rereads every themed colour, after a theme change. */
    public void updateColors() {
        for (int i = 0; i < colorSources.size(); i++) {
            colorSources.get(i).setColor(colorDelegates.get(i).getThemedColor());
        }
        invalidate(FLAG_REDRAW);
    }

    public void registerDrawable(View view, Drawable drawable) {
        if (drawables.contains(drawable)) {
            return;
        }
        drawableViews.add(view);
        drawables.add(drawable);
        if (drawable instanceof GlassDrawable) {
            ((GlassDrawable) drawable).attach(this, view);
        }
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> invalidate(FLAG_LAYOUT));
    }

    public void addScrolledView(View view) {
        scrolledViews.add(view);
        view.setOnScrollChangeListener((v, x, y, ox, oy) -> invalidate(FLAG_POSITIONS));
    }

    /** The view's top left in root coordinates, into out[0..1]; false when not under the root. */
    public boolean getRootPosition(View view, float[] out) {
        if (!ViewPositionWatcher.computeRectInParent(view, rootView, tmp)) {
            return false;
        }
        out[0] = tmp.left;
        out[1] = tmp.top;
        return true;
    }

    /** Bounds of every registered drawable on a shown view, in root coordinates, merged. */
    public GlassPositionsArray getAllVisibleDrawablesWithDisplayListPositionsMerged() {
        GlassPositionsArray positions = new GlassPositionsArray();
        for (int i = 0; i < drawables.size(); i++) {
            View view = drawableViews.get(i);
            Drawable drawable = drawables.get(i);
            if (!view.isShown() || drawable.getBounds().isEmpty() || !ViewPositionWatcher.computeRectInParent(view, rootView, tmp)) {
                continue;
            }
            float x = tmp.left, y = tmp.top;
            tmp.set(drawable.getBounds());
            tmp.offset(x, y);
            positions.add(tmp);
        }
        return merger != null ? merger.merge(positions) : positions;
    }

    /** True while a scrolled view has content beyond one of its vertical edges. */
    public boolean hasScrollEdges() {
        for (View view : scrolledViews) {
            if (view.canScrollVertically(-1) || view.canScrollVertically(1)) {
                return true;
            }
        }
        return false;
    }

    public float getScrollOffsetX() {
        float x = 0;
        for (View view : scrolledViews) {
            x += view.getTranslationX();
        }
        return x;
    }

    public float getScrollOffsetY() {
        float y = 0;
        for (View view : scrolledViews) {
            y += view.getTranslationY();
        }
        return y;
    }
}
