package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ListView;

/**
 * A list of recycled rows. It has no sticky section headers yet, so allowing their capture only
 * records the choice.
 */
public class RecyclerListView extends ListView {

    private boolean captureSectionsDecoratorAllowed;

    public RecyclerListView(Context context) {
        super(context);
    }

    public void setCaptureSectionsDecoratorAllowed(boolean allowed) {
        captureSectionsDecoratorAllowed = allowed;
    }
}
