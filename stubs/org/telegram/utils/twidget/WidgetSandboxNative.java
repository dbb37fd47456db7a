/*
 * Stand-in for the native widget engine (a JNI script/HTML engine that is not here). It keeps
 * each handle's inputs and one worker thread, and drives the backend the way the engine does:
 * state changes ask for a frame (signal 1), input marks work dirty (signal 2), and a rendering
 * tick lays out the document's text with the backend's fonts, loads its data-URL images, hands
 * over the selectable text and records a frame, then reports render state (signal 4) after the
 * first frame and always ends with signal 6. It runs no scripts, so script-only callbacks
 * (canvases, Intl, font deletion, other signals) are not produced here.
 */
package org.telegram.utils.twidget;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WidgetSandboxNative {

    static final class Handle {
        final String html;
        final float density;
        final WidgetSandboxBackend backend;
        final ExecutorService worker;
        volatile float widthDp;
        volatile String theme;
        volatile String safeArea;
        volatile String data;
        volatile boolean visible;
        final ArrayList<float[]> touches = new ArrayList<>();
        final ArrayList<float[]> hovers = new ArrayList<>();
        final ArrayList<Object[]> answers = new ArrayList<>();
        int font;
        float[] metrics;
        boolean framed;

        Handle(String html, String theme, float widthDp, float density, String sdk, boolean visible, WidgetSandboxBackend backend) {
            this.html = html;
            this.theme = theme;
            this.widthDp = widthDp;
            this.density = density;
            this.visible = visible;
            this.backend = backend;
            try {
                JSONObject area = new JSONObject(sdk).optJSONObject("contentSafeArea");
                safeArea = area == null ? null : area.toString();
            } catch (Exception ignored) {
            }
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "widget-sandbox-worker");
                thread.setDaemon(true);
                return thread;
            });
        }

        void signal(int tag, String text) {
            try {
                worker.execute(() -> backend.signal(tag, text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception ignored) {
                // Destroyed meanwhile.
            }
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong();
    static final ConcurrentHashMap<Long, Handle> handles = new ConcurrentHashMap<>();
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*\\ssrc=\"(data:[^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private WidgetSandboxNative() {
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    static long create(byte[] scriptPath, byte[] html, byte[] theme, float widthDp, float density, int cpuMultiplier, byte[] locale, byte[] storage, byte[] sdk, byte[] stoppedText, boolean visible, WidgetSandboxBackend backend) {
        if (!new java.io.File(text(scriptPath)).isFile()) throw new IllegalStateException("Runtime script missing");
        Handle handle = new Handle(text(html), text(theme), widthDp, density, text(sdk), visible, backend);
        long id = nextHandle.incrementAndGet();
        handles.put(id, handle);
        handle.signal(1, "");
        return id;
    }

    static void width(long session, float widthDp) {
        Handle h = handles.get(session);
        if (h == null) return;
        h.widthDp = widthDp;
        h.signal(1, "");
    }

    static void theme(long session, byte[] theme) {
        Handle h = handles.get(session);
        if (h == null) return;
        h.theme = text(theme);
        h.signal(1, "");
    }

    static void safeArea(long session, byte[] json) {
        Handle h = handles.get(session);
        if (h == null) return;
        h.safeArea = text(json);
        h.signal(1, "");
    }

    static void visible(long session, boolean visible) {
        Handle h = handles.get(session);
        if (h == null) return;
        h.visible = visible;
        if (visible) h.signal(1, "");
    }

    static void data(long session, byte[] json) {
        Handle h = handles.get(session);
        if (h == null) return;
        h.data = text(json);
        h.signal(1, "");
    }

    static void answerRequest(long session, long request, int status, byte[] error) {
        Handle h = handles.get(session);
        if (h == null) return;
        synchronized (h.answers) {
            h.answers.add(new Object[]{request, status, text(error)});
        }
        h.signal(2, "");
    }

    static void repaint(long session) {
        Handle h = handles.get(session);
        if (h != null) h.signal(1, "");
    }

    static void touch(long session, int phase, float x, float y, int pointer, boolean primary, boolean mouse, int buttons, int button) {
        Handle h = handles.get(session);
        if (h == null) return;
        synchronized (h.touches) {
            h.touches.add(new float[]{phase, x, y, pointer, primary ? 1 : 0, mouse ? 1 : 0, buttons, button});
        }
        h.signal(2, "");
    }

    static void hover(long session, int phase, float x, float y, int buttons) {
        Handle h = handles.get(session);
        if (h == null) return;
        synchronized (h.hovers) {
            h.hovers.add(new float[]{phase, x, y, buttons});
        }
        h.signal(2, "");
    }

    static void tick(long session, float msSinceOrigin, boolean render, boolean simulate, boolean dirty) {
        Handle h = handles.get(session);
        if (h == null) return;
        try {
            h.worker.execute(() -> {
                try {
                    if (render) render(h);
                } catch (Exception ignored) {
                    // A failed frame is dropped; the tick still ends.
                } finally {
                    h.backend.signal(6, new byte[0]);
                }
            });
        } catch (Exception ignored) {
            // Destroyed meanwhile.
        }
    }

    static void destroy(long session) {
        Handle h = handles.remove(session);
        if (h != null) h.worker.shutdown();
    }

    private static int color(String theme, String name, int fallback) {
        try {
            return (int) Long.parseLong(new JSONObject(theme).getJSONObject("colors").getString(name).substring(1), 16) | 0xff000000;
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Lays the text out in words wrapped to the width, images below, 12 dp padding. */
    private static void render(Handle h) throws Exception {
        long start = System.nanoTime();
        WidgetSandboxBackend backend = h.backend;
        if (h.metrics == null) {
            h.metrics = backend.createFont("sans-serif".getBytes(StandardCharsets.UTF_8), 16, 400, false, new byte[0]);
            h.font = (int) h.metrics[0];
        }
        float pad = 12, width = h.widthDp, lineHeight = h.metrics[3], ascent = h.metrics[1];
        float top = pad;
        try {
            if (h.safeArea != null) top += (float) new JSONObject(h.safeArea).optDouble("top", 0);
        } catch (Exception ignored) {
        }
        String body = h.html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
        int textColor = color(h.theme, "text", 0xff000000);
        JSONArray list = new JSONArray();
        JSONArray runs = new JSONArray();
        list.put(new JSONArray().put("rect").put(0).put(0).put(width).put(10000).put(color(h.theme, "background", 0xffffffff) & 0xffffffffL));
        float x = pad, y = top + ascent, space = backend.textWidth(h.font, " ".getBytes(StandardCharsets.UTF_8));
        StringBuilder line = new StringBuilder();
        float lineX = pad;
        for (String word : body.isEmpty() ? new String[0] : body.split("\\s+")) {
            float w = backend.textWidth(h.font, word.getBytes(StandardCharsets.UTF_8));
            if (line.length() > 0 && x + w > width - pad) {
                emit(list, runs, h.font, line.toString(), lineX, y, textColor);
                line.setLength(0);
                x = pad;
                y += lineHeight;
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
            x += w + space;
        }
        if (line.length() > 0) emit(list, runs, h.font, line.toString(), lineX, y, textColor);
        float bottom = body.isEmpty() ? top : y - ascent + lineHeight;
        backend.selectableText(runs.toString().getBytes(StandardCharsets.UTF_8));
        Matcher images = IMAGE.matcher(h.html);
        int imageId = 0;
        while (images.find()) {
            float[] size = backend.loadImage(++imageId, images.group(1).getBytes(StandardCharsets.UTF_8));
            if (size == null) continue;
            float w = Math.min(size[0], width - 2 * pad), ih = size[1] * w / size[0];
            list.put(new JSONArray().put("image").put(imageId).put(pad).put(bottom + 8).put(w).put(ih));
            bottom += 8 + ih;
        }
        float heightDp = Math.min(600, Math.max(50, bottom + pad));
        backend.record(list.toString().getBytes(StandardCharsets.UTF_8), "{\"l\":[]}".getBytes(StandardCharsets.UTF_8),
                System.nanoTime() / 1e9, Math.round(width * h.density), Math.round(heightDp * h.density), h.density,
                (System.nanoTime() - start) / 1e6f, 1, 1);
        if (!h.framed) {
            h.framed = true;
            backend.signal(4, new JSONObject().put("rendered", true).put("loaded", true).put("height", heightDp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void emit(JSONArray list, JSONArray runs, int font, String text, float x, float y, int color) throws Exception {
        list.put(new JSONArray().put("text").put(font).put(x).put(y).put(color & 0xffffffffL).put(text));
        runs.put(new JSONObject().put("t", text).put("f", font).put("x", x).put("y", y));
    }
}
