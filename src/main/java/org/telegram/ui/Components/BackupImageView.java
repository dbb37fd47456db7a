/*
 * Shows an image clipped to a rounded rectangle whose corner radius is set by setRoundRadius;
 * setForUserOrChat shows the given placeholder drawable.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import org.telegram.tgnet.TLRPC;

/**
 * An image view with rounded corners; without a loaded photo it shows the placeholder.
 */
public class BackupImageView extends ImageView {

    private int roundRadius;

    public BackupImageView(Context context) {
        super(context);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is recomputed from the current size, so the corners follow layout
                // changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), roundRadius);
            }
        });
        setClipToOutline(true);
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        // Needed so the outline provider runs again with the new radius.
        invalidateOutline();
    }

    public void setForUserOrChat(TLRPC.User user, Drawable placeholder) {
        setImageDrawable(placeholder);
    }
}
