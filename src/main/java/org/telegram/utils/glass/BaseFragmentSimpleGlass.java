/*
 * Wires a fragment's content view and header into the glass blur engine. The constructor builds a
 * themed background color source and, on Android S and later, clear and frosted render-node
 * sources that share one capture canvas, then hands out drawable factories built on them. A
 * setViews overload records the root view, the clip view and the capture callback, and attaches
 * the header. The engine's invalidation listener later reads that state to recollect glass
 * positions, configure the capture canvas and trigger a recapture. Fade drawables read the
 * canvas's blurred output, and static helpers compute pill placement and list overscan.
 */
package org.telegram.utils.glass;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import me.vkryl.core.BitwiseUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SectionsScrollView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.fade.GlassFadeDirection;
import org.telegram.utils.glass.fade.GlassFadeRangeParams;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.positions.GlassPositionsMerger;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceCrossfade;
import org.telegram.utils.glass.source.GlassSourceEmpty;
import org.telegram.utils.glass.source.GlassSourceRenderNode;

public class BaseFragmentSimpleGlass {

  /**
   * factoryColor always draws from the flat color source only; factory uses the clear, frosted and
   * color sources on S and later, and only the color source below S.
   */
  public final BlurredBackgroundDrawableViewFactory factoryColor;
  public final BlurredBackgroundDrawableViewFactory factory;

  /**
   * menuGlassSource crossfades between the clear and frosted sources on S and later. It is null
   * below S, so setMenuGlass receives null there.
   */
  public final GlassSourceCrossfade menuGlassSource;
  public final BlurredBackgroundDrawableViewFactory frostedFactory;
  public final BlurredBackgroundDrawableViewFactory menuFactory;

  private final GlassEngine glassEngine;
  private final GlassSourceColor glassBackgroundSourceColor;
  private final GlassCaptureSourceCanvas glassCaptureSourceCanvas;
  private final GlassSourceRenderNode glassSource;
  private final GlassSourceRenderNode frostedGlassSource;
  /**
   * On S and later this is the BLURRED slot of the capture canvas; below S it is
   * GlassSourceEmpty.INSTANCE, so fade drawables can be created on any API level.
   */
  private final GlassSource glassSourceForFadeDrawable;

  public static final int PILLS_GAP_DP = 7;

  public BaseFragmentSimpleGlass(GlassEngine glassEngine, GlassEngine.ThemedColorDelegate backgroundColor) {
    this.glassEngine = glassEngine;
    // invalidate(int) drives every recapture, and it returns early while glassCaptureSourceCanvas
    // is null.
    glassEngine.setGlassInvalidationListener(this::invalidate);
    glassEngine.setPositionsMerger(new GlassPositionsMerger(Float.POSITIVE_INFINITY, AndroidUtilities.dp(48)));

    glassBackgroundSourceColor = new GlassSourceColor();
    // The color is set from the delegate at once, so the source holds a valid color from
    // construction on.
    glassBackgroundSourceColor.setColor(backgroundColor.getThemedColor());
    glassEngine.addColorSource(glassBackgroundSourceColor, backgroundColor);

    factoryColor = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);
    // The two render-node sources read separate SourceIndex slots of the same capture canvas, and
    // each has the flat color source set as its under source.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      glassCaptureSourceCanvas = new GlassCaptureSourceCanvas();

      // glass source
      glassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
      glassSource.setUnderSource(glassBackgroundSourceColor);
      glassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.GLASS);

      // frosted glass source
      frostedGlassSource = new GlassSourceRenderNode(glassBackgroundSourceColor);
      frostedGlassSource.setUnderSource(glassBackgroundSourceColor);
      frostedGlassSource.setGlassCaptureSourceCanvas(glassCaptureSourceCanvas, GlassCaptureSourceCanvas.SourceIndex.FROSTED_GLASS);


      this.factory = new BlurredBackgroundDrawableViewFactory(glassSource, frostedGlassSource, glassBackgroundSourceColor);
      this.factory.setGlassEngine(glassEngine);
      this.factory.setLiquidGlassEffectAllowed(true);

      this.menuGlassSource = new GlassSourceCrossfade(glassSource, frostedGlassSource);

      // frostedFactory passes the frosted source in both source slots and, unlike factory and
      // menuFactory, does not enable the liquid glass effect.
      this.frostedFactory = new BlurredBackgroundDrawableViewFactory(frostedGlassSource, frostedGlassSource, glassBackgroundSourceColor);
      this.frostedFactory.setGlassEngine(glassEngine);

      this.menuFactory = new BlurredBackgroundDrawableViewFactory(menuGlassSource, frostedGlassSource, glassBackgroundSourceColor);
      this.menuFactory.setGlassEngine(glassEngine);
      this.menuFactory.setLiquidGlassEffectAllowed(true);

      this.glassSourceForFadeDrawable = glassCaptureSourceCanvas.getSource(GlassCaptureSourceCanvas.SourceIndex.BLURRED);
    } else {
      this.glassSourceForFadeDrawable = GlassSourceEmpty.INSTANCE;
      this.glassCaptureSourceCanvas = null;
      this.glassSource = null;
      this.frostedGlassSource = null;

      // Below S all three factory fields refer to this one color-only instance, so configuring any
      // of them configures all.
      factory = new BlurredBackgroundDrawableViewFactory(glassBackgroundSourceColor);
      this.factory.setGlassEngine(glassEngine);
      this.menuGlassSource = null;
      this.menuFactory = factory;
      this.frostedFactory = factory;
    }
  }

  public GlassCaptureSourceCanvas getCaptureSourceCanvas() {
    return glassCaptureSourceCanvas;
  }

  private boolean captureIgnoresBlurSetting;

  public void setCaptureIgnoresBlurSetting(boolean captureIgnoresBlurSetting) {
    this.captureIgnoresBlurSetting = captureIgnoresBlurSetting;
  }

  public GlassSourceRenderNode getGlassSource() {
    // Returns null whenever blur is disabled in the current settings, even on S and later; below S
    // the field itself is null.
    return GlassEngine.getCurrentGlassSettings().isBlurEnabled ? glassSource : null;
  }

  public GlassSourceRenderNode getFrostedGlassSource() {
    return GlassEngine.getCurrentGlassSettings().isBlurEnabled ? frostedGlassSource : null;
  }

  private View contentView;
  private View clipView;
  private IBlur3Capture capture;
  private Runnable onCaptured;

  public void setOnCaptured(Runnable onCaptured) {
    this.onCaptured = onCaptured;
  }

  /**
   * Builds a top-anchored fade: a 32dp mask, a 56dp overlay at alpha 160, and a 48dp overlay-only
   * range at alpha 210, all tinted by the background color source. The drawable is registered with
   * the engine against the given view.
   */
  public Drawable createActionBarFadeDrawable(View view) {
    GlassFadeBlurredDrawable drawable = new GlassFadeBlurredDrawable(glassSourceForFadeDrawable);
    GlassFadeRangeParams range = new GlassFadeRangeParams(AndroidUtilities.dp(32), GlassFadeRangeParams.Gravity.START, 0, 0);
    GlassFadeRangeParams fadeRange = new GlassFadeRangeParams(AndroidUtilities.dp(56), GlassFadeRangeParams.Gravity.START, 0, 0);
    GlassFadeRangeParams fadeOnlyFallbackRange = new GlassFadeRangeParams(AndroidUtilities.dp(48), GlassFadeRangeParams.Gravity.START, 0, 0);
    drawable.setDirection(GlassFadeDirection.TOP);
    drawable.setOverlayColorSource(glassBackgroundSourceColor);
    drawable.setOverlayAlpha(160);
    drawable.setMaskRange(range);
    drawable.setOverlayRange(fadeRange);
    drawable.setOverlayOnlyAlpha(210);
    drawable.setOverlayOnlyRange(fadeOnlyFallbackRange);
    glassEngine.registerDrawable(view, drawable);
    return drawable;
  }

  /**
   * Mirrors the action bar fade but anchored at the bottom, with shorter ranges: a 28dp mask, a
   * 40dp overlay and a 30dp overlay-only range, using the same alphas.
   */
  public Drawable createNavigationBarFadeDrawable(View view) {
    GlassFadeBlurredDrawable drawable = new GlassFadeBlurredDrawable(glassSourceForFadeDrawable);
    GlassFadeRangeParams range = new GlassFadeRangeParams(AndroidUtilities.dp(28), GlassFadeRangeParams.Gravity.START, 0, 0);
    GlassFadeRangeParams fadeRange = new GlassFadeRangeParams(AndroidUtilities.dp(40), GlassFadeRangeParams.Gravity.START, 0, 0);
    GlassFadeRangeParams fadeOnlyFallbackRange = new GlassFadeRangeParams(AndroidUtilities.dp(30), GlassFadeRangeParams.Gravity.START, 0, 0);
    drawable.setDirection(GlassFadeDirection.BOTTOM);
    drawable.setOverlayColorSource(glassBackgroundSourceColor);
    drawable.setOverlayAlpha(160);
    drawable.setMaskRange(range);
    drawable.setOverlayRange(fadeRange);
    drawable.setOverlayOnlyAlpha(210);
    drawable.setOverlayOnlyRange(fadeOnlyFallbackRange);
    glassEngine.registerDrawable(view, drawable);
    return drawable;
  }

  /**
   * For a RecyclerListView, the capture callback draws the list relative to contentView, and the
   * glass positions are clipped to the list's bounds. Clip-to-padding is turned off so items still
   * draw inside the padded areas under the bars.
   */
  public void setViews(FrameLayout contentView, RecyclerListView listView, View header, Theme.ResourcesProvider resourceProvider) {
    this.contentView = contentView;
    this.clipView = listView;
    listView.setCaptureSectionsDecoratorAllowed(true);
    capture = (canvas, position) -> {
      Blur3Utils.captureRelativeParent(listView, canvas, position, listView, contentView);
    };
    glassEngine.addScrolledView(listView);
    listView.setClipToPadding(false);
    setupHeader(contentView, header, resourceProvider);
  }

  public void setViews(FrameLayout contentView, SectionsScrollView listView, View header, Theme.ResourcesProvider resourceProvider) {
    this.contentView = contentView;
    this.clipView = listView;

    capture = (canvas, position) -> {
      Blur3Utils.captureRelativeParent(listView, canvas, position, listView, contentView);
    };
    glassEngine.addScrolledView(listView);
    listView.setClipToPadding(false);
    setupHeader(contentView, header, resourceProvider);
  }

  /**
   * This overload installs no capture callback, so capture keeps whatever was set earlier, for
   * example through setCapture.
   */
  public void setViews(FrameLayout contentView, ViewPagerFixed viewPager, View header, Theme.ResourcesProvider resourceProvider) {
    this.contentView = contentView;
    this.clipView = viewPager;

    glassEngine.addScrolledView(viewPager);
    setupHeader(contentView, header, resourceProvider);
  }

  /**
   * With no clip view, invalidate leaves the collected glass positions unclipped.
   */
  public void setViews(FrameLayout contentView, View header, Theme.ResourcesProvider resourceProvider) {
    this.contentView = contentView;
    this.clipView = null;

    setupHeader(contentView, header, resourceProvider);
  }


  /**
   * A null header is ignored. Otherwise the header is detached from any old parent and pinned
   * full-width at the top. Both bar types get 6dp of extra height and the shared factory. Only a
   * SimpleActionBar also gets the menu glass. A plain ActionBar is marked as not added to its
   * container, has its title and glass centered, and skips drawing the center glass.
   */
  private void setupHeader(FrameLayout contentView, View header, Theme.ResourcesProvider resourceProvider) {
    if (header == null) {
      return;
    }
    AndroidUtilities.removeFromParent(header);
    contentView.addView(header, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
    if (header instanceof SimpleActionBar) {
      SimpleActionBar simpleActionBar = (SimpleActionBar) header;
      simpleActionBar.setExtraHeight(AndroidUtilities.dp(6));
      simpleActionBar.setupGlass(this.factory, BlurredBackgroundProviderImpl.simpleActionBar(resourceProvider));
      simpleActionBar.setMenuGlass(this.menuFactory, this.menuGlassSource);
    } else if (header instanceof ActionBar) {
      ActionBar actionBar = (ActionBar) header;
      actionBar.setAddToContainer(false);
      actionBar.setCenterTitleAndGlass(true);
      actionBar.setExtraHeight(AndroidUtilities.dp(6));
      actionBar.doNotDrawCenterGlass = true;
      actionBar.setupGlass(this.factory, BlurredBackgroundProviderImpl.simpleActionBar(resourceProvider));
    }
  }

  public void setClipView(View view) {
    this.clipView = view;
  }

  public void setCapture(IBlur3Capture capture) {
    this.capture = capture;
  }

  /**
   * Does nothing below S, and does nothing while blur is disabled unless captureIgnoresBlurSetting
   * is set. Flags other than FLAG_POSITIONS or FLAG_LAYOUT only refresh the capture settings and redraw.
   */
  private void invalidate(int flags) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || glassCaptureSourceCanvas == null) {
      return;
    }
    if (!captureIgnoresBlurSetting && !GlassEngine.getCurrentGlassSettings().isBlurEnabled) {
      return;
    }

    // layout and position changes require the glass positions to be recollected
    if (BitwiseUtils.hasFlag(flags, GlassEngine.FLAG_LAYOUT) || BitwiseUtils.hasFlag(flags, GlassEngine.FLAG_POSITIONS)) {
      GlassPositionsArray glassPositionsArray = glassEngine.getAllVisibleDrawablesWithDisplayListPositionsMerged();
      if (clipView != null) {
        // Keeps only positions inside the clip view's vertical band across the full content width;
        // for example, a clip view at y 100 with height 800 keeps 100 to 900. contentView must
        // already be set by a setViews call.
        glassPositionsArray.clip(0, clipView.getY(), contentView.getWidth(), clipView.getY() + clipView.getHeight());
      }
      if (glassCaptureSourceCanvas != null) {
        glassCaptureSourceCanvas.setPositions(glassPositionsArray);
      }
    }

    if (glassCaptureSourceCanvas != null) {
      glassCaptureSourceCanvas.setCapture(capture);
      glassCaptureSourceCanvas.setRootView(contentView);
      // Downsampling is allowed only while the engine reports no scroll edges.
      glassCaptureSourceCanvas.setAllowDownsample(!glassEngine.hasScrollEdges());
      glassCaptureSourceCanvas.setOffset(glassEngine.getScrollOffsetX(), glassEngine.getScrollOffsetY());
      glassCaptureSourceCanvas.invalidate();
    }
    // onCaptured runs after each canvas invalidation that passes the early returns.
    if (onCaptured != null) {
      onCaptured.run();
    }
  }

  /**
   * Centers a 46dp pill in the action bar and adds 7dp. For example, at density 1 with a 56 px
   * bar: insetTop + 56 - (56 - 46) / 2 + 7 = insetTop + 58.
   */
  public static int getPillGlassTop(int insetTop) {
    int actionBarHeight = ActionBar.getCurrentActionBarHeight();
    return insetTop + actionBarHeight - (actionBarHeight - AndroidUtilities.dp(46)) / 2 + AndroidUtilities.dp(PILLS_GAP_DP);
  }

  /**
   * The overscan tops the inset up to 48dp, with a floor of 8dp. An inset of 24dp gives 24dp; an
   * inset of 60dp gives 8dp.
   */
  public static int getOverscan(int inset) {
    return Math.max(AndroidUtilities.dp(8), AndroidUtilities.dp(48) - inset);
  }

  /**
   * Negative margins stretch the list past its parent by the overscan, and the padding grows by
   * the same amount, so content still starts at inset plus padding. For example, at density 1 with
   * insetTop 24 and paddingTop 10: mT is -24 and pT is 58, so content starts at 34.
   */
  public static void setListViewParams(ViewGroup listView, int insetTop, int insetBottom, int paddingTop, int paddingBottom) {
    int mT = -getOverscan(insetTop);
    int pT = insetTop + paddingTop - mT;
    int mB = -getOverscan(insetBottom);
    int pB = insetBottom + paddingBottom - mB;
    AndroidUtilities.setViewLayoutMargins(listView, 0, mT, 0, mB);
    listView.setPadding(0, pT, 0, pB);
  }
}
