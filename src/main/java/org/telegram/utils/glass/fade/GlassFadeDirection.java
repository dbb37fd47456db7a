package org.telegram.utils.glass.fade;

/** The edge a fade is anchored to. */
public enum GlassFadeDirection {
    TOP, BOTTOM
}
