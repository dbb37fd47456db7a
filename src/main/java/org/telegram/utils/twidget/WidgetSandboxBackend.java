/*
 * Holds the fonts, decoded data-URL images and offscreen canvases that a widget sandbox worker
 * creates, and hands them to the painter and canvases through the lookup methods. Images and
 * canvases share one memory budget, tracked through imageBytes and each canvas's allocation size.
 * A frame is recorded in two steps: recordLayer parses per-layer display lists into pendingLayers,
 * then record paints the main list, builds the layer array from the composition, reuses cached
 * layer content by id and version, and clears the pending state. Font creation, canvas operations,
 * text selection and recording throw if called on the main looper.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.os.Trace;
import android.util.Base64;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetSandboxBackend implements WidgetSandboxPainter.Resources, WidgetCanvas.Resources {
    /**
     * 32 << 20 is 33,554,432 bytes (32 MiB), shared by decoded images and all canvases.
     */
    private static final long MEMORY_BUDGET = 32 << 20;
    private final WidgetSandboxSession owner;
    /**
     * Both font maps use the same ids: fonts holds the paint at the requested logical size,
     * deviceFonts a copy sized by the session density.
     */
    private final ConcurrentHashMap<Integer, Paint> fonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Paint> deviceFonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Bitmap> images = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, WidgetCanvas> canvases = new ConcurrentHashMap<>();
    /**
     * Keyed by the layer's index in the composition list. recordLayer fills it, and record clears
     * it whatever the outcome.
     */
    private final HashMap<Integer, JSONArray> pendingLayers = new HashMap<>();
    private final WidgetSandboxPainter painter = new WidgetSandboxPainter();
    private final Rect bounds = new Rect();
    /**
     * Keyed by layer id. layers() replaces the whole map every frame, so ids absent from the
     * latest composition are dropped.
     */
    private HashMap<Long, LayerContent> layerContents = new HashMap<>();
    private WidgetText text;
    private int nextFont;
    private long imageBytes;
    /**
     * Time spent in recordLayer JSON parsing. It is added to the frame's reported parse time and
     * then reset to zero.
     */
    private long layerParseNanos;

    WidgetSandboxBackend(WidgetSandboxSession owner) {
        this.owner = owner;
    }

    /**
     * Returns [id, ascent, descent, line height, x-height, width of "0"]. Metrics are measured on
     * the device paint and divided by density to give logical units, e.g. density 2 and size 16
     * give a 32px paint, and an ascent of -30 is returned as 15.
     */
    float[] createFont(byte[] familyBytes, float size, int weight, boolean italic, byte[] featureBytes) {
        assertWorker();
        Paint layout = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        layout.setTextSize(size);
        layout.setTypeface(typeface(text(familyBytes), weight, italic));
        String features = featureSettings(text(featureBytes));
        if (features != null) layout.setFontFeatureSettings(features);
        float scale = owner.density;
        Paint device = new Paint(layout);
        device.setTextSize(size * scale);
        Paint.FontMetrics metrics = device.getFontMetrics();
        // Ids start at 1 and only increase, so a deleted id is not handed out again by this
        // backend.
        int id = ++nextFont;
        fonts.put(id, layout);
        deviceFonts.put(id, device);
        device.getTextBounds("x", 0, 1, bounds);
        return new float[] {
                id,
                -metrics.ascent / scale,
                metrics.descent / scale,
                (metrics.descent - metrics.ascent + metrics.leading) / scale,
                bounds.height() / scale,
                device.measureText("0") / scale
        };
    }

    /**
     * Turns "liga=0,kern=1" into "\"liga\" 0, \"kern\" 1". An item is kept only if '=' sits at
     * index 4, the tag is four printable ASCII characters without a double quote, and the value
     * has 1 to 5 digits. Items are not trimmed, so " liga=0" is skipped. Null means nothing valid,
     * and the caller then leaves the paint's settings untouched.
     */
    static String featureSettings(String value) {
        if (value.isEmpty()) return null;
        StringBuilder settings = new StringBuilder();
        for (String item : value.split(",")) {
            if (item.indexOf('=') != 4) continue;
            String tag = item.substring(0, 4);
            String number = item.substring(5);
            if (!tag.matches("[\\x20-\\x7e]{4}") || tag.indexOf('"') >= 0 || !number.matches("\\d{1,5}")) continue;
            if (settings.length() > 0) settings.append(", ");
            settings.append('"').append(tag).append("\" ").append(number);
        }
        return settings.length() == 0 ? null : settings.toString();
    }

    void deleteFont(int id) {
        fonts.remove(id);
        deviceFonts.remove(id);
    }

    /**
     * An unknown font id measures as 0. Width is taken at device size and converted back to
     * logical units.
     */
    float textWidth(int fontId, byte[] textBytes) {
        Paint paint = deviceFonts.get(fontId);
        return paint == null ? 0f : paint.measureText(text(textBytes)) / owner.density;
    }

    /**
     * Accepts only data: URLs of at most 2,097,152 characters. The header is the text between
     * "data:" and the first comma, and any header mentioning svg is refused. Returns [width,
     * height], or null on any failure.
     */
    float[] loadImage(int id, byte[] urlBytes) {
        String url = text(urlBytes);
        int comma = url.indexOf(',');
        if (!url.startsWith("data:") || comma < 0 || url.length() > (2 << 20)) return null;
        String header = url.substring(5, comma);
        if (header.contains("svg")) return null;
        byte[] data;
        try {
            String payload = url.substring(comma + 1);
            // Without ";base64" the payload is percent-decoded as ISO-8859-1 and re-encoded the
            // same way, so each escape gives back exactly its one byte.
            data = header.contains(";base64") ? Base64.decode(payload, Base64.DEFAULT) :
                    URLDecoder.decode(payload, "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return null;
        }
        // A bounds-only decode reads the dimensions without allocating pixels. Images over
        // 4,194,304 pixels (2048×2048) are refused, and the cost is estimated at 4 bytes per
        // pixel, so 1000×1000 costs 4,000,000 bytes against the budget that canvases share.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 ||
                (long) options.outWidth * options.outHeight > 4194304L) return null;
        long cost = (long) options.outWidth * options.outHeight * 4;
        long used = imageBytes + cost;
        for (WidgetCanvas canvas : canvases.values()) used += canvas.allocationBytes();
        if (used > MEMORY_BUDGET) return null;
        // The same options object then drives the real decode if the lenient decoder returns null.
        options.inJustDecodeBounds = false;
        // Try the lenient PNG decoder first, then fall back to BitmapFactory.
        Bitmap bitmap = WidgetPng.decodeBroken(data);
        if (bitmap == null) bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) return null;
        // Accounting uses the bitmap's real allocation, not the estimate. Replacing an existing id
        // subtracts the old bitmap's allocation.
        Bitmap previous = images.put(id, bitmap);
        imageBytes += bitmap.getAllocationByteCount();
        if (previous != null) imageBytes -= previous.getAllocationByteCount();
        return new float[] {bitmap.getWidth(), bitmap.getHeight()};
    }

    /**
     * A non-positive width or height releases the canvas instead of drawing. The budget check runs
     * before the canvas is created lazily, and it throws IllegalArgumentException when exceeded.
     */
    void canvasRun(int id, int width, int height, int[] ops) throws Exception {
        assertWorker();
        if (width <= 0 || height <= 0) {
            canvasRelease(id);
            return;
        }
        checkCanvasSize(id, width, height);
        WidgetCanvas canvas = canvases.get(id);
        if (canvas == null) {
            canvas = new WidgetCanvas(id);
            canvases.put(id, canvas);
        }
        canvas.run(width, height, ops, this);
    }

    /**
     * Returns null for a non-positive size or more than 4,194,304 pixels. A read from an unknown
     * canvas yields a zero-filled buffer of width*height*4 bytes.
     */
    byte[] canvasRead(int id, int x, int y, int width, int height) {
        assertWorker();
        if (width <= 0 || height <= 0 || (long) width * height > 4194304L) return null;
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? new byte[width * height * 4] : canvas.read(x, y, width, height);
    }

    void canvasRelease(int id) {
        assertWorker();
        WidgetCanvas old = canvases.remove(id);
        if (old != null) old.release();
    }

    /**
     * The requested canvas is charged at 8 bytes per pixel, so 1000×1000 charges 8,000,000. Image
     * bytes and every other canvas are added. The canvas's own current allocation is left out
     * because this run replaces it.
     */
    private void checkCanvasSize(int id, int width, int height) {
        if ((long) width * height > 4194304L) throw new IllegalArgumentException("Canvas dimensions");
        long used = (long) width * height * 8 + imageBytes;
        for (Map.Entry<Integer, WidgetCanvas> entry : canvases.entrySet())
            if (entry.getKey() != id) used += entry.getValue().allocationBytes();
        if (used > MEMORY_BUDGET) throw new IllegalArgumentException("Canvas memory budget");
    }

    @Override
    public Paint font(int id) {
        return fonts.get(id);
    }

    @Override
    public Paint deviceFont(int id) {
        return deviceFonts.get(id);
    }

    @Override
    public Bitmap image(int id) {
        return images.get(id);
    }

    @Override
    public Bitmap canvas(int id) {
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? null : canvas.snapshot();
    }

    @Override
    public Bitmap canvasBitmap(int id) {
        WidgetCanvas canvas = canvases.get(id);
        return canvas == null ? null : canvas.bitmap();
    }

    byte[] formatIntl(byte[] requestBytes) {
        return WidgetSandboxIntl.format(text(requestBytes)).getBytes(StandardCharsets.UTF_8);
    }

    void signal(int code, byte[] valueBytes) {
        owner.onWorkerSignal(code, text(valueBytes));
    }

    /**
     * Parses the text runs against the device fonts. Any parse failure leaves text null, and that
     * value is passed on with the next frame.
     */
    void selectableText(byte[] runsBytes) {
        assertWorker();
        try {
            text = WidgetText.parse(text(runsBytes), deviceFonts::get, owner.density);
        } catch (Exception ignored) {
            text = null;
        }
    }

    void recordLayer(int key, int version, byte[] json) throws Exception {
        assertWorker();
        long start = System.nanoTime();
        pendingLayers.put(key, new JSONArray(text(json)));
        layerParseNanos += System.nanoTime() - start;
    }

    /**
     * Stores the raw list and composition bytes on the owner before parsing, then records the main
     * display list into a full-size node and builds the layers. The owner gets the parse and paint
     * timings and the finished frame.
     */
    void record(byte[] listJson, byte[] compositionJson, double timeSeconds, int width, int height,
                float density, float relayoutMs, int proposalPasses, int accessibilityNodes) throws Exception {
        assertWorker();
        owner.lastList = listJson;
        owner.lastComposition = compositionJson;
        Trace.beginSection("WidgetSandbox:Record");
        long rawStart = System.nanoTime();
        // The gap in seconds between the given time and System.nanoTime at entry, e.g. 100.5
        // against 100,000,000,000 ns gives 0.5.
        double advanceSeconds = timeSeconds - rawStart / 1_000_000_000.0;
        WidgetFrameNode content = WidgetFrameNode.create("widget-sandbox-content", 0, 0, width, height);
        try {
            JSONArray list = new JSONArray(text(listJson));
            JSONObject composition = new JSONObject(text(compositionJson));
            long start = System.nanoTime();
            Canvas canvas = content.beginRecording();
            try {
                // Scaling by density lets the painter draw in logical units while the node is
                // sized in device pixels.
                canvas.scale(density, density);
                painter.paint(canvas, list, this, density);
            } finally {
                content.endRecording();
            }
            WidgetSandboxSession.Layer[] layers = layers(composition, density);
            long end = System.nanoTime();
            // Parse time covers the main list and composition JSON plus the layer lists parsed
            // earlier in recordLayer. Paint time runs from start to end and includes building the
            // layers.
            long parseNanos = start - rawStart;
            parseNanos += layerParseNanos;
            owner.onRecorded(parseNanos / 1_000_000f, (end - start) / 1_000_000f);
            owner.onWorkerFrame(content, layers, advanceSeconds, width, height, relayoutMs,
                    (System.nanoTime() - rawStart) / 1_000_000f, proposalPasses, accessibilityNodes, list.length(), text);
        } catch (Exception e) {
            // A failed frame discards its content node and rethrows. The finally block still
            // clears the pending layers so they cannot reach the next frame.
            content.discard();
            throw e;
        } finally {
            pendingLayers.clear();
            layerParseNanos = 0L;
            Trace.endSection();
        }
    }

    /**
     * Each entry of "l" carries an id, a content version "cv" and bounds "b" as [x, y, w, h] in
     * logical units. Edges are floored on the left and top and ceiled on the right and bottom so
     * fractional edges stay covered, e.g. x 1.3, w 2 at density 2 give left 2 and right 7.
     */
    private WidgetSandboxSession.Layer[] layers(JSONObject composition, float density) {
        JSONArray source = composition.optJSONArray("l");
        int count = source == null ? 0 : source.length(), written = 0;
        HashMap<Long, LayerContent> nextContents = new HashMap<>();
        WidgetSandboxSession.Layer[] result = new WidgetSandboxSession.Layer[count];
        for (int index = 0; index < count; ++index) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            long id = item.optLong("id"), version = item.optLong("cv");
            JSONArray rect = item.optJSONArray("b");
            if (rect == null) continue;
            int left = (int) Math.floor(rect.optDouble(0) * density);
            int top  = (int) Math.floor(rect.optDouble(1) * density);
            int right = (int) Math.ceil((rect.optDouble(0) + rect.optDouble(2)) * density);
            int bottom = (int) Math.ceil((rect.optDouble(1) + rect.optDouble(3)) * density);
            // Content is re-recorded when this index has a pending list. Otherwise the cached node
            // is reused only if its version matches, and if not the entry is skipped. Skipped
            // entries shorten the result through copyOf.
            LayerContent content = layerContents.get(id);
            JSONArray layerList = pendingLayers.get(index);
            if (layerList != null) {
                WidgetFrameNode node = WidgetFrameNode.create("widget-sandbox-layer", left, top, right, bottom);
                Canvas recording = node.beginRecording();
                try {
                    // Translating before scaling maps the painter's logical coordinates into
                    // node-local pixels starting at 0,0.
                    recording.translate(-left, -top);
                    recording.scale(density, density);
                    painter.paint(recording, layerList, this, density);
                } finally {
                    node.endRecording();
                }
                content = new LayerContent(node, (int) version);
            } else if (content == null || content.version != (int) version) {
                continue;
            }
            nextContents.put(id, content);
            JSONArray clip = item.optJSONArray("l");
            float[] clipBounds = null, corners = null;
            // Corner radii are read only when a clip rectangle is present.
            if (clip != null) {
                clipBounds = new float[4];
                WidgetSandboxPainter.floats(clip, clipBounds, 4);
                JSONArray cornerSource = item.optJSONArray("q");
                if (cornerSource != null) {
                    corners = new float[8];
                    WidgetSandboxPainter.floats(cornerSource, corners, 8);
                }
            }
            JSONArray transitionSource = item.optJSONArray("k");
            // The transition values are cut to a whole number of 8-float groups, e.g. 19 values
            // keep 16.
            float[] transitions = new float[transitionSource == null ? 0 : transitionSource.length() / 8 * 8];
            WidgetSandboxPainter.floats(transitionSource, transitions, transitions.length);
            result[written++] = new WidgetSandboxSession.Layer(content.node, clipBounds, corners,
                    item.optDouble("ts"), item.optDouble("td"), item.optInt("tr") != 0, transitions);
        }
        layerContents = nextContents;
        return written == result.length ? result : Arrays.copyOf(result, written);
    }

    private static void assertWorker() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Native layout and recording must run off UI");
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Walks a comma-separated family list, dropping quotes and ignoring case. Common generic and
     * platform names map to the built-in families. Any other name goes through Typeface.create,
     * and a DEFAULT result moves on to the next name. With no non-empty names the result stays
     * SANS_SERIF, but if the last name tried is unknown it ends as DEFAULT.
     */
    private static Typeface typeface(String families, int weight, boolean italic) {
        Typeface selected = Typeface.SANS_SERIF;
        for (String family : families.split(",")) {
            String name = family.trim().replace("\"", "").replace("'", "").toLowerCase(Locale.ROOT);
            if (name.isEmpty()) continue;
            switch (name) {
                case "system-ui": case "-apple-system": case "blinkmacsystemfont": case "ui-sans-serif":
                case "sans-serif": case "segoe ui": case "roboto": case "helvetica": case "helvetica neue":
                case "arial": case "inter":
                    selected = Typeface.SANS_SERIF; break;
                case "serif": case "times": case "times new roman": case "georgia": case "ui-serif":
                    selected = Typeface.SERIF; break;
                case "monospace": case "ui-monospace": case "menlo": case "consolas": case "sf mono":
                case "courier new":
                    selected = Typeface.MONOSPACE; break;
                default:
                    selected = Typeface.create(name, Typeface.NORMAL);
                    // Unknown family names resolve to the default typeface; try the next one.
                    if (selected == Typeface.DEFAULT) continue;
            }
            break;
        }
        // On API 28+ the weight is clamped to 1..1000 and applied directly. On older versions only
        // weight 600 and above becomes BOLD, so 700 is bold and 500 is normal.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Typeface.create(selected,
                Math.max(1, Math.min(1000, weight)), italic)
                : Typeface.create(selected, (weight >= 600 ? Typeface.BOLD : Typeface.NORMAL)
                        | (italic ? Typeface.ITALIC : Typeface.NORMAL));
    }

    /**
     * Pairs a recorded layer node with the composition version "cv", cast to int, that it was
     * recorded for.
     */
    private static final class LayerContent {
        final WidgetFrameNode node;
        final int version;
        LayerContent(WidgetFrameNode node, int version) { this.node = node; this.version = version; }
    }
}
