/*
 * Writes to the Android log under one tag; only debug lines depend on BuildVars.LOGS_ENABLED,
 * while both error forms are always written.
 */
package org.telegram.messenger;

import android.util.Log;

public class FileLog {

    private static final String TAG = "tmessages";

    public static void d(String message) {
        if (BuildVars.LOGS_ENABLED) {
            Log.d(TAG, message);
        }
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
