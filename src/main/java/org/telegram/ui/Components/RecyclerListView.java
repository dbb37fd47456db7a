package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ListView;

/**
 * A list of recycled rows. When capture of the section decorator is allowed, the sticky section
 * headers are drawn into glass captures as well.
 */
public class RecyclerListView extends ListView {

    private boolean captureSectionsDecoratorAllowed;

    public RecyclerListView(Context context) {
        super(context);
    }

    public void setCaptureSectionsDecoratorAllowed(boolean allowed) {
        captureSectionsDecoratorAllowed = allowed;
    }

    public boolean isCaptureSectionsDecoratorAllowed() {
        return captureSectionsDecoratorAllowed;
    }
}
