/*
 * Records, per view, a closure that re-applies a theme colour, and runs it once at bind time.
 * updateTree walks a view tree depth first and reruns each recorded closure, so colours follow a
 * changed provider or palette. Binding a view again replaces its previous closure, and the map
 * holds its view keys weakly.
 */
package org.telegram.ui.ActionBar;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Binds views to theme keys, so updateTree can re-apply the current colours to a view tree.
 */
public class ThemeBind {

    public static final class Binding {
        public final int key;

        private Binding(int key) {
            this.key = key;
        }
    }

    private static final Map<View, Runnable> bindings = new WeakHashMap<>();

    public static Binding of(int key) {
        return new Binding(key);
    }

    public static void textColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        // The provider is captured, so every later update reads the same provider that was given
        // at bind time.
        Runnable apply = () -> view.setTextColor(Theme.getColor(key, resourcesProvider));
        apply.run();
        bindings.put(view, apply);
    }

    public static void fillBackground(View view, Drawable drawable, Binding binding, Theme.ResourcesProvider resourcesProvider) {
        Runnable apply = () -> {
            // Only a GradientDrawable can be recoloured here; any other drawable is still set as
            // background but keeps its colour.
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(Theme.getColor(binding.key, resourcesProvider));
            }
        };
        apply.run();
        view.setBackground(drawable);
        bindings.put(view, apply);
    }

    public static void updateTree(View view, boolean animated) {
        // Views that were never bound are skipped, but their children are still visited.
        Runnable apply = bindings.get(view);
        if (apply != null) {
            apply.run();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateTree(group.getChildAt(i), animated);
            }
        }
    }
}
