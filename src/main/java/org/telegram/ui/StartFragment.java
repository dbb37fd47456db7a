package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassEngine;

/**
 * The first screen: a list under a SimpleActionBar, both wired into glass; the bar's menu button
 * opens its menu over the screen.
 */
public class StartFragment extends BaseFragment {

    public SimpleActionBar actionBar;
    public RecyclerListView listView;
    public GlassEngine glassEngine;
    public BaseFragmentSimpleGlass glass;
    public View actionBarFade;
    public View navigationBarFade;

    @Override
    public View createView(Context context) {
        FrameLayout contentView = new FrameLayout(context);
        contentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        listView = new RecyclerListView(context);
        String[] rows = context.getResources().getStringArray(R.array.StartRows);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        contentView.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        BaseFragmentSimpleGlass.setListViewParams(listView, AndroidUtilities.statusBarHeight, AndroidUtilities.navigationBarHeight, actionBarHeight(), 0);

        actionBarFade = new View(context);
        contentView.addView(actionBarFade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 96, Gravity.TOP));
        navigationBarFade = new View(context);
        contentView.addView(navigationBarFade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM));

        actionBar = new SimpleActionBar(context, null);
        actionBar.setTitle(LocaleController.getString(R.string.AppName));
        actionBar.getMenuItem().addSubItem(1, LocaleController.getString(R.string.StartMenuSettings));
        actionBar.getMenuItem().addSubItem(2, LocaleController.getString(R.string.StartMenuAbout));

        glassEngine = new GlassEngine(contentView);
        glass = new BaseFragmentSimpleGlass(glassEngine, () -> Theme.getColor(Theme.key_windowBackgroundWhite));
        glass.setViews(contentView, listView, actionBar, null);
        actionBarFade.setBackground(glass.createActionBarFadeDrawable(actionBarFade));
        navigationBarFade.setBackground(glass.createNavigationBarFadeDrawable(navigationBarFade));

        fragmentView = contentView;
        return contentView;
    }

    private static int actionBarHeight() {
        return org.telegram.ui.ActionBar.ActionBar.getCurrentActionBarHeight();
    }
}
