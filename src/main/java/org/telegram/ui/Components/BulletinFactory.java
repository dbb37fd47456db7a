/*
 * Shows an error text either as a short toast on the application context, or as a padded bar added
 * to a given FrameLayout that removes itself after 3.5 seconds.
 */
package org.telegram.ui.Components;

import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.Theme;

/**
 * Short error notes: a toast, or a bar inside a given container.
 */
public class BulletinFactory {

    public static void showError(CharSequence text) {
        Toast.makeText(ApplicationLoader.applicationContext, text, Toast.LENGTH_SHORT).show();
    }

    public static void showError(CharSequence text, FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        TextView view = new TextView(container.getContext());
        view.setText(text);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        // The text uses the window background colour on a rounded rect filled with the red text
        // colour, both resolved through the provider.
        view.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_text_RedBold, resourcesProvider)));
        int pad = AndroidUtilities.dp(12);
        view.setPadding(pad, pad, pad, pad);
        // Full width, wrapping height and no gravity, so the bar sits at the container's top and
        // several calls overlap there.
        container.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // The removal is posted for 3500 ms later on the UI thread.
        AndroidUtilities.runOnUIThread(() -> container.removeView(view), 3500);
    }
}
