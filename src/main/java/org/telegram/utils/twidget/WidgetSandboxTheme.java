package org.telegram.utils.twidget;

/**
 * Theme JSON handed to a widget: its scheme name and colours.
 */
final class WidgetSandboxTheme {

    private WidgetSandboxTheme() {
    }

    static String scheme(boolean dark) {
        return dark
                ? "{\"scheme\":\"dark\",\"colors\":{\"background\":\"#1c1c1e\",\"text\":\"#ffffff\",\"accent\":\"#64b5ef\"}}"
                : "{\"scheme\":\"light\",\"colors\":{\"background\":\"#ffffff\",\"text\":\"#000000\",\"accent\":\"#3a8dd0\"}}";
    }
}
