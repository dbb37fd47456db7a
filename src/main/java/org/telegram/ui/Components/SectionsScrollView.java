/*
 * A ScrollView subtype for a column of sections that adds no behaviour of its own.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A scrolling column of sections.
 */
public class SectionsScrollView extends ScrollView {

    public SectionsScrollView(Context context) {
        super(context);
    }
}
