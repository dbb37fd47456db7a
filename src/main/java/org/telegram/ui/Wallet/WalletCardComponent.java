/*
 * Lays out a rounded card in the header colour as a vertical stack: a top row with the holder text
 * beside an icon, then a bold balance line, then a smaller fiat line. The large flag raises the
 * padding from 16 to 24 dp and the balance size from 28 to 36 dp, and all text is white and
 * single-line. Callers set the balance and fiat text through the getters, while the holder has its
 * own setter.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The wallet card: holder (address), balance and its fiat value, with a corner icon.
 */
public class WalletCardComponent extends LinearLayout {

    private final TextView cardHolderView;
    private final TextView balanceView;
    private final TextView usdBalanceView;

    public WalletCardComponent(Context context, boolean large, int iconRes, int iconSizeDp) {
        super(context);
        setOrientation(VERTICAL);
        int pad = AndroidUtilities.dp(large ? 24 : 16);
        setPadding(pad, pad, pad, pad);
        setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader)));
        LinearLayout top = new LinearLayout(context);
        // Zero width with weight 1 makes the holder take whatever width the icon leaves, so a long
        // address stays on one line instead of pushing the icon out.
        cardHolderView = text(context, 14);
        top.addView(cardHolderView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 0, 0, 8, 0));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        // The icon is iconSizeDp square and pinned to the top of the row.
        top.addView(icon, LayoutHelper.createLinear(iconSizeDp, iconSizeDp, Gravity.TOP));
        addView(top, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        balanceView = text(context, large ? 36 : 28);
        balanceView.setTypeface(AndroidUtilities.bold());
        addView(balanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        usdBalanceView = text(context, 14);
        addView(usdBalanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private static TextView text(Context context, int sizeDp) {
        TextView view = new TextView(context);
        // Sizes are in dp, so the system font scale does not change them.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(0xffffffff);
        view.setSingleLine(true);
        return view;
    }

    public TextView getCardHolderView() {
        return cardHolderView;
    }

    public TextView getBalanceView() {
        return balanceView;
    }

    public TextView getUsdBalanceView() {
        return usdBalanceView;
    }

    public void setCardHolder(CharSequence text) {
        cardHolderView.setText(text);
    }
}
