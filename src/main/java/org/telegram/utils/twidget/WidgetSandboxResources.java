package org.telegram.utils.twidget;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The widget runtime script, copied from the app's assets to its storage where the engine reads
 * it, and the executor for blocking sandbox work.
 */
final class WidgetSandboxResources {

    static final String ASSET = "widget-sandbox/runtime.js";

    static final Executor IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "widget-sandbox-io");
        thread.setDaemon(true);
        return thread;
    });

    private WidgetSandboxResources() {
    }

    /** Blocks while copying; a copy of the same length is kept. */
    static synchronized File prepare(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "widget-sandbox");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, "runtime.js");
        try (InputStream in = context.getAssets().open(ASSET)) {
            byte[] data = in.readAllBytes();
            if (target.length() == data.length) {
                return target;
            }
            File tmp = new File(dir, "runtime.js.tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
        }
        return target;
    }
}
