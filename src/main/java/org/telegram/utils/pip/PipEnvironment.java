package org.telegram.utils.pip;

import android.content.Context;
import android.provider.Settings;

/**
 * What the device allows for picture-in-picture.
 */
public class PipEnvironment {

    public static boolean canDrawOverlays(Context context) {
        return context != null && Settings.canDrawOverlays(context);
    }
}
