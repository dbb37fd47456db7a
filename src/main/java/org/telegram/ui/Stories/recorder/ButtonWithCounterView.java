package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A filled button; while loading its text shows an ellipsis and taps are ignored.
 */
public class ButtonWithCounterView extends FrameLayout {

    private final TextView textView;

    private final Theme.ResourcesProvider resourcesProvider;
    private CharSequence text;
    private boolean loading;
    private int radius = AndroidUtilities.dp(8);
    private int backgroundKey = Theme.key_featuredStickers_addButton;
    private int textKey = Theme.key_featuredStickers_buttonText;

    public ButtonWithCounterView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.bold());
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateColors();
    }

    public ButtonWithCounterView setRound() {
        radius = AndroidUtilities.dp(22);
        updateColors();
        return this;
    }

    public ButtonWithCounterView setNeutral() {
        backgroundKey = Theme.key_windowBackgroundWhite;
        textKey = Theme.key_windowBackgroundWhiteBlueHeader;
        updateColors();
        return this;
    }

    private void updateColors() {
        setBackground(Theme.createRoundRectDrawable(radius, Theme.getColor(backgroundKey, resourcesProvider)));
        textView.setTextColor(Theme.getColor(textKey, resourcesProvider));
    }

    public void setText(CharSequence text) {
        this.text = text;
        textView.setText(loading ? "…" : text);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        textView.setText(loading ? "…" : text);
    }

    @Override
    public boolean performClick() {
        return !loading && super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
