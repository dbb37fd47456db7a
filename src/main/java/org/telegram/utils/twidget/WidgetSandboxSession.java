/*
 * Runs one widget's HTML inside a native sandbox session and relays its output to the Android main
 * thread. start builds the native session off the UI thread, then posts a main-thread step that
 * stores the handle and re-sends any width, theme or safe-area change made while creation ran.
 * Output from the sandbox worker comes in through onWorkerSignal and onWorkerFrame, possibly off
 * the main thread. Frames and diagnostics are parked under publicationLock and published together
 * on the main thread to the Listener. Ticks are paced by Choreographer and a set of atomic flags
 * so that at most one tick is outstanding at a time. close drops pending work and destroys the
 * native handle on a background executor.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.view.Choreographer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

/**
 * Owns the native handle and every setter that forwards state to it; before start's posted step
 * stores the handle, setters only record values.
 */
@SuppressWarnings("unused")
public final class WidgetSandboxSession {

    /**
     * Outcome codes numbered 0 to 5; answerRequest forwards its int status to native unchanged.
     */
    public static final int REQUEST_ANSWERED = 0;
    public static final int REQUEST_TIMEOUT = 1;
    public static final int REQUEST_RATE_LIMITED = 2;
    public static final int REQUEST_FAILED = 3;
    public static final int REQUEST_REJECTED = 4;
    public static final int REQUEST_BAD_REQUEST = 5;

    /**
     * Immutable snapshot of one worker frame, published as current by publishPending; loaded and
     * anchorBottom hold the session's rendered and anchorBottom values at the moment the frame
     * arrived.
     */
    public static final class Frame {
        public final WidgetFrameNode node;
        public final Layer[] layers;
        public final double clockOffset;
        public final int width;
        public final int height;
        final float layout;
        final float record;
        public final int passes;
        public final int builds;
        public final int ops;
        public final WidgetText text;
        final boolean loaded;
        final boolean anchorBottom;

        Frame(WidgetFrameNode node, Layer[] layers, double clockOffset, int width, int height, float layout, float record, int passes, int builds, int ops, WidgetText text, boolean loaded, boolean anchorBottom) {
            this.text = text;
            this.loaded = loaded;
            this.anchorBottom = anchorBottom;
            this.node = node;
            this.layers = layers;
            this.clockOffset = clockOffset;
            this.width = width;
            this.height = height;
            this.layout = layout;
            this.record = record;
            this.passes = passes;
            this.builds = builds;
            this.ops = ops;
        }

        /**
         * True only when the root node and every layer node report recorded; with an empty layers
         * array the root alone decides.
         */
        public boolean recorded() {
            if (!node.recorded()) return false;
            for (Layer layer : layers) if (!layer.node.recorded()) return false;
            return true;
        }
    }

    /**
     * One extra node carried by a frame, with its clip rectangle and radii, timing window, repeat
     * flag and keys array as the worker supplied them.
     */
    public static final class Layer {
        public final WidgetFrameNode node;
        public final float[] clip;
        public final float[] clipRadii;
        public final double start;
        public final double duration;
        public final boolean repeat;
        public final float[] keys;

        Layer(WidgetFrameNode node, float[] clip, float[] clipRadii, double start, double duration, boolean repeat, float[] keys) {
            this.node = node;
            this.clip = clip;
            this.clipRadii = clipRadii;
            this.start = start;
            this.duration = duration;
            this.repeat = repeat;
            this.keys = keys;
        }
    }

    /**
     * Copied from the most recently published frame in publishPending; records counts how many
     * frames have been published.
     */
    public int layoutPasses;
    public int nativeBuilds;
    public int displayOps;
    public int records;
    public float recordMs;
    public float layoutMs;
    /**
     * Starts as an empty object and is replaced whenever a diagnostics report is published.
     */
    public JSONObject diagnostics = new JSONObject();

    /**
     * Every callback below is invoked on the main thread, because each call site either posts to
     * main or runs inside publishPending.
     */
    public interface Listener {
        void onFrame(WidgetSandboxSession session);

        void onFailure(String error);

        void onDiagnostics(JSONObject diagnostics);

        default void onCursor(String cursor) {
        }

        default void onRequest(long request, String data, boolean wallet) {
        }

        default void onWallet(long request, JSONObject call) {
        }

        default void onCopyText(String text) {
        }

        default void onWatchPublicData(boolean enabled) {
        }

        default void onAction(JSONObject action) {
        }

        void onGesture(boolean x, boolean y, boolean hold);

        default void onStorageCommit(String area, JSONObject values) {
        }
    }

    /**
     * Main-thread handler used for every listener call, every frame wake-up and the start
     * hand-off.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String html;
    private String theme;
    private final int cpuMultiplier;
    /**
     * Tick times are sent as milliseconds elapsed since this instant.
     */
    private final long clockOrigin = System.nanoTime();
    /**
     * Handed to native create as the callback target for this session.
     */
    private final WidgetSandboxBackend backend = new WidgetSandboxBackend(this);
    final float density;
    private final String locale;
    private final String storage;
    private boolean dark;
    /**
     * dump reads both arrays as UTF-8 JSON text; they are volatile because they are read from
     * other threads.
     */
    volatile byte[] lastComposition;
    volatile byte[] lastList;
    /**
     * Native handle: 0 until start's posted step stores it, and 0 again after close; each native
     * call checks for a non-zero value first.
     */
    private volatile long session;
    private volatile String sdk = "{}";
    private volatile String safeArea;
    private volatile boolean visible;
    private volatile boolean closed;
    private volatile boolean rendered;
    private volatile boolean renderedHeight;
    private volatile boolean loaded;
    private volatile Utilities.Callback<float[]> workListener;
    private volatile Utilities.Callback<String> attackListener;
    /**
     * Becomes true after the first worker frame; tag 4 uses it with lastFrameHeight to confirm
     * renderedHeight.
     */
    private volatile boolean framed;
    private volatile Utilities.Callback<String> conformanceListener;
    private volatile Utilities.Callback2<Integer, String> stressListener;
    private volatile int lastFrameHeight;
    private volatile boolean anchorBottom;
    /**
     * Flags that worker signals set and the Choreographer callback consumes, so they must be
     * atomic across threads.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    /**
     * Set when a tick is sent and cleared by the tick-done signal (tag 6); while it is set, no
     * further tick or frame callback starts.
     */
    private final AtomicBoolean tickInFlight = new AtomicBoolean();
    private final AtomicBoolean frameWanted = new AtomicBoolean();
    private final AtomicBoolean animating = new AtomicBoolean();
    private final AtomicBoolean animationDue = new AtomicBoolean();
    /**
     * Uses the System.nanoTime timebase, which Choreographer frame times share, so frameRequested
     * can compare the two directly.
     */
    private long frameSentAt;
    private int widthPx;
    /**
     * Main-thread only; stops a second postFrameCallback while one is pending.
     */
    private boolean frameScheduled;
    private boolean publicationScheduled;
    private boolean scriptsReleased;
    /**
     * Set by ensureDisplayList and cleared when publishPending publishes or drops a frame, so only
     * one repaint request is in flight.
     */
    private boolean repaintPending;
    private Frame current;
    /**
     * Keeps the last non-null listener; close nulls listener but not this field, so storage
     * commits are still delivered after close.
     */
    private Listener storageListener;

    /**
     * Builds a theme scheme from the dark flag and uses the default locale and storage.
     */
    public WidgetSandboxSession(Context context, String html, boolean dark, int cpuMultiplier) {
        this(context, html, WidgetSandboxTheme.scheme(dark), cpuMultiplier, null, null);
    }

    /**
     * Throws when cpuMultiplier is outside 1..4. dark is derived by checking the scheme text for
     * the quoted token "dark", locale defaults to "en-US", storage defaults to "{}", and density
     * comes from the display metrics.
     */
    public WidgetSandboxSession(Context context, String html, String theme, int cpuMultiplier, String locale, String storage) {
        if (cpuMultiplier < 1 || cpuMultiplier > 4) throw new IllegalArgumentException("CPU multiplier must be 1..4");
        this.context = context.getApplicationContext();
        this.html = html;
        this.theme = theme;
        this.dark = theme.contains("\"dark\"");
        this.cpuMultiplier = cpuMultiplier;
        this.locale = locale == null ? "en-US" : locale;
        this.storage = storage == null ? "{}" : storage;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns null until a list is available. Otherwise it joins both payloads as raw JSON; for
     * example, list "[]" with no composition gives {"list":[],"composition":null}.
     */
    public String dump() {
        byte[] list = lastList;
        byte[] composition = lastComposition;
        if (list == null) return null;
        return "{\"list\":" + new String(list, StandardCharsets.UTF_8) + ",\"composition\":" + (composition == null ? "null" : new String(composition, StandardCharsets.UTF_8)) + "}";
    }

    /**
     * A null argument is ignored and keeps the previous value; the value is read only when start
     * builds the session.
     */
    public void setSdk(String json) {
        if (json != null) sdk = json;
    }

    /**
     * Stored and forwarded only when the value changes; a value set before the session exists is
     * merged into the SDK values by start.
     */
    void setSafeArea(String json) {
        if (closed || json == null || json.equals(safeArea)) return;
        safeArea = json;
        long session = this.session;
        if (session != 0) WidgetSandboxNative.safeArea(session, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Dropped without notice when the session is closed or not yet live.
     */
    void setData(String json) {
        long session = this.session;
        if (!closed && session != 0) WidgetSandboxNative.data(session, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null error is passed to native as null rather than as empty bytes.
     */
    void answerRequest(long request, int status, String error) {
        long session = this.session;
        if (!closed && session != 0) WidgetSandboxNative.answerRequest(session, request, status, error == null ? null : error.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks account slots 0 to 49 and returns true if any activated account has widgets disabled
     * in its global config.
     */
    public static boolean disabledByConfig() {
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (UserConfig.getInstance(a).isClientActivated() && AppGlobalConfig.getInstance(a).widgetsDisabled.get()) return true;
        }
        return false;
    }

    /**
     * Blocks on resource preparation and native creation, so it throws when called on the main
     * thread. It also throws when config disables widgets, and it rethrows any creation failure
     * after reporting it to the listener.
     */
    public void start(int widthPx, boolean holdScripts) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Start WidgetSandboxSession off UI");
        if (disabledByConfig()) {
            throw new IllegalStateException("Widgets are disabled by the app config");
        }
        // A width set earlier by setWidthPx wins; the posted step below pushes it if it differs
        // from the width used here.
        if (this.widthPx == 0) this.widthPx = widthPx;
        Trace.beginSection("WidgetSandbox:Create");
        long handle = 0;
        try {
            String script = WidgetSandboxResources.prepare(context).getAbsolutePath();
            // If close ran during resource preparation, no native session is created.
            if (closed) return;
            String safeArea = this.safeArea;
            String values = sdk;
            // The safe area is merged into the SDK JSON under contentSafeArea; for example, sdk
            // "{}" and safe area {"top":10} give {"contentSafeArea":{"top":10}}.
            if (safeArea != null) {
                JSONObject decoded = new JSONObject(values);
                values = decoded.put("contentSafeArea", new JSONObject(safeArea)).toString();
            }
            // Snapshot of the theme used for creation, taken before create, so the posted step can
            // detect setter calls made while create ran.
            String publishedTheme = theme;
            // Width is passed in density-independent units, e.g. 1080 px at density 3 becomes 360.
            handle = WidgetSandboxNative.create(script.getBytes(StandardCharsets.UTF_8), html.getBytes(StandardCharsets.UTF_8), publishedTheme.getBytes(StandardCharsets.UTF_8), widthPx / density, density, cpuMultiplier, locale.getBytes(StandardCharsets.UTF_8), storage.getBytes(StandardCharsets.UTF_8), values.getBytes(StandardCharsets.UTF_8), LocaleController.getString(R.string.WidgetStopped).getBytes(StandardCharsets.UTF_8), visible, backend);
            long created = handle;
            // Runs on main: a session closed meanwhile has its fresh handle destroyed; otherwise
            // the handle is published and only the changed width, theme and safe area are re-sent.
            main.post(() -> {
                if (closed) {
                    destroyInBackground(created);
                    return;
                }
                session = created;
                if (this.widthPx != widthPx && this.widthPx > 0) {
                    WidgetSandboxNative.width(created, this.widthPx / density);
                }
                if (!theme.equals(publishedTheme)) {
                    WidgetSandboxNative.theme(created, theme.getBytes(StandardCharsets.UTF_8));
                }
                if (this.safeArea != null && !this.safeArea.equals(safeArea)) {
                    WidgetSandboxNative.safeArea(created, this.safeArea.getBytes(StandardCharsets.UTF_8));
                }
                // Scripts count as released once the session is live on main, unless start was
                // asked to hold them until releaseScripts.
                if (!holdScripts) scriptsReleased = true;
                // Sent after publication because setVisible may have changed visibility while the
                // session had no handle.
                WidgetSandboxNative.visible(created, visible);
                scheduleFrame();
            });
        } catch (Exception error) {
            // Destroys any handle already made, records the failure text on main, notifies the
            // listener unless closed, and rethrows to the caller.
            if (handle != 0) destroyInBackground(handle);
            main.post(() -> {
                failure = error.toString();
                if (!closed && listener != null) listener.onFailure(failure);
            });
            throw error;
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Read as a volatile field by worker-side signal handling, so it can be set from any thread.
     */
    void setAttackListener(Utilities.Callback<String> listener) {
        attackListener = listener;
    }

    void setStressListener(Utilities.Callback2<Integer, String> listener) {
        stressListener = listener;
    }

    void setWorkListener(Utilities.Callback<float[]> listener) {
        workListener = listener;
    }

    /**
     * Completes the timings captured from tag 18 with parse and canvas times in slots 4 and 5,
     * then passes them to workListener once. nativeWork is cleared even without a listener, so a
     * stale array is never reused.
     */
    void onRecorded(float parseMs, float canvasMs) {
        Utilities.Callback<float[]> listener = workListener;
        float[] work = nativeWork;
        nativeWork = null;
        if (listener == null || work == null) return;
        work[4] = parseMs;
        work[5] = canvasMs;
        listener.run(work);
    }

    void setConformanceListener(Utilities.Callback<String> listener) {
        conformanceListener = listener;
    }

    /**
     * Passing null stops frame and event callbacks but leaves storageListener in place.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) storageListener = listener;
    }

    public void releaseScripts() {
        scriptsReleased = true;
    }

    public boolean scriptsReleased() {
        return scriptsReleased;
    }

    public boolean loaded() {
        return loaded;
    }

    /**
     * True when the current frame arrived after the rendered report, or when the rendered height
     * matched the last frame.
     */
    public boolean hasLoadedFrame() {
        return current != null && (current.loaded || renderedHeight);
    }

    /**
     * Ignores non-positive, unchanged or post-close widths; before the session exists the width is
     * only stored.
     */
    public void setWidthPx(int widthPx) {
        if (widthPx <= 0 || widthPx == this.widthPx || closed) return;
        this.widthPx = widthPx;
        long session = this.session;
        if (session != 0) {
            WidgetSandboxNative.width(session, widthPx / density);
        }
    }

    public int widthPx() {
        return widthPx;
    }

    /**
     * Compares with the dark flag derived from the current scheme, so a matching value is a no-op.
     */
    public void setDarkTheme(boolean value) {
        if (dark == value || closed) return;
        setTheme(WidgetSandboxTheme.scheme(value));
    }

    /**
     * Null or unchanged schemes are ignored; dark is re-derived from the new text.
     */
    public void setTheme(String scheme) {
        if (closed || scheme == null || scheme.equals(theme)) return;
        theme = scheme;
        dark = scheme.contains("\"dark\"");
        long session = this.session;
        if (session != 0) {
            WidgetSandboxNative.theme(session, scheme.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Becoming visible schedules a frame. Hiding does not cancel a pending callback, but that
     * callback neither renders nor simulates while hidden.
     */
    public void setVisible(boolean visible) {
        if (closed || this.visible == visible) return;
        this.visible = visible;
        long session = this.session;
        if (session != 0) {
            WidgetSandboxNative.visible(session, visible);
        }
        if (visible) scheduleFrame();
    }

    /**
     * Null unless start failed; set on main by start's error path.
     */
    public String failure() {
        return failure;
    }

    Frame frame() {
        return current;
    }

    /**
     * Asks native to repaint when there is no frame, the frame width is off, or a node is
     * unrecorded. repaintPending blocks repeat requests until a frame is published or dropped.
     */
    void ensureDisplayList() {
        if (closed || session == 0 || repaintPending) return;
        Frame frame = current;
        if (frame != null && frameMatchesWidth(frame) && frame.recorded()) return;
        repaintPending = true;
        WidgetSandboxNative.repaint(session);
    }

    /**
     * Shorthand for a non-mouse touch with no buttons.
     */
    void touch(int phase, float x, float y, int pointer, boolean primary) {
        touch(phase, x, y, pointer, primary, false, 0, 0);
    }

    void touch(int phase, float x, float y, int pointer, boolean primary, boolean mouse, int buttons, int button) {
        long session = this.session;
        if (!closed && session != 0) {
            WidgetSandboxNative.touch(session, phase, x, y, pointer, primary, mouse, buttons, button);
        }
    }

    void hover(int phase, float x, float y, int buttons) {
        long session = this.session;
        if (!closed && session != 0) WidgetSandboxNative.hover(session, phase, x, y, buttons);
    }

    /**
     * Allows 1 px of slack; with widthPx 1080, frame widths 1079 to 1081 match, and widthPx 0
     * accepts any frame.
     */
    private boolean frameMatchesWidth(Frame frame) {
        return widthPx == 0 || Math.abs(frame.width - widthPx) <= 1;
    }

    /**
     * Eleven timing slots filled by tag 18; slots 4 and 5 are completed by onRecorded.
     */
    private float[] nativeWork;

    /**
     * Held as fields so removeCallbacks can find the same instances.
     */
    private final Runnable publish = this::publishPending;
    private final Runnable wake = this::scheduleFrame;
    /**
     * Posted with a delay by tag 7, so a simulate step happens on the next frame after the wait.
     */
    private final Runnable animationWake = () -> {
        animationDue.set(true);
        scheduleFrame();
    };

    /**
     * Claims tickInFlight or returns. Simulates when visible and either a delayed wake fired or
     * continuous animation is on; the non-short-circuit | always resets animationDue. Renders when
     * visible and a frame is wanted, and dirty is always consumed. Time is milliseconds since
     * clockOrigin, e.g. 2.5e9 ns gives 2500.
     */
    private final Choreographer.FrameCallback callback = clockTime -> {
        frameScheduled = false;
        long session = this.session;
        if (closed || session == 0 || !tickInFlight.compareAndSet(false, true)) return;
        boolean simulate = visible && (animationDue.getAndSet(false) | animating.get());
        boolean render = visible && frameWanted.getAndSet(false);
        if (render) frameSentAt = clockTime;
        WidgetSandboxNative.tick(session, (clockTime - clockOrigin) / 1_000_000f, render, simulate, dirty.getAndSet(false));
    };

    // Ticks right away when the last frame went out at least ~90% of a display period ago, otherwise waits for vsync.
    private final Runnable frameRequested = () -> {
        long session = this.session;
        long now = System.nanoTime();
        // The refresh rate is floored at 30 Hz; at 60 Hz the period is 16,666,666 ns and the
        // immediate-tick threshold is 14,999,999 ns.
        long period = (long) (1e9 / Math.max(30f, AndroidUtilities.screenRefreshRate));
        if (!closed && session != 0 && visible && frameWanted.get() && now - frameSentAt >= 9L * period / 10L && tickInFlight.compareAndSet(false, true)) {
            frameWanted.set(false);
            frameSentAt = now;
            // This fast path only renders; simulation and dirty work stay flagged for the vsync
            // callback.
            WidgetSandboxNative.tick(session, (now - clockOrigin) / 1_000_000f, true, false, false);
            return;
        }
        // Either too soon after the last frame or a tick is already out, so it waits for vsync.
        scheduleFrame();
    };

    /**
     * Posts at most one Choreographer callback, and only while no tick is in flight. Dirty work
     * counts even when hidden; wanted frames and animation count only while visible.
     */
    private void scheduleFrame() {
        if (!closed && session != 0 && !frameScheduled && !tickInFlight.get() && (dirty.get() || visible && (frameWanted.get() || animating.get() || animationDue.get()))) {
            frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(callback);
        }
    }

    /**
     * May run off the main thread. Tags 8 and 10 are handled before the closed check, so they
     * still go out after close; all other tags are dropped once closed. Payloads that fail to
     * parse are ignored.
     */
    void onWorkerSignal(int tag, String text) {
        // storage commit
        if (tag == 8) {
            main.post(() -> {
                if (storageListener == null) return;
                try {
                    JSONObject entry = new JSONObject(text);
                    JSONObject values = entry.optJSONObject("values");
                    storageListener.onStorageCommit(entry.optString("area"), values == null ? new JSONObject() : values);
                } catch (Exception ignored) {
                }
            });
            return;
        }
        // attack report, delivered on the calling thread
        if (tag == 10) {
            Utilities.Callback<String> report = attackListener;
            if (report != null) report.run(text);
            return;
        }
        if (closed) return;
        switch (tag) {
            // action
            case 5:
                main.post(() -> {
                    if (!closed && listener != null) {
                        try {
                            listener.onAction(new JSONObject(text));
                        } catch (Exception ignored) {
                        }
                    }
                });
                break;
            // stress reports
            case 16:
            case 17:
                Utilities.Callback2<Integer, String> stress = stressListener;
                if (stress != null) stress.run(tag, text);
                break;
            // animation delay: 0 keeps animating, a positive value wakes up later
            case 7:
                float hold;
                try {
                    hold = Float.parseFloat(text);
                } catch (NumberFormatException ignored) {
                    break;
                }
                // Set on the calling thread at once so the next tick callback sees it. Examples:
                // "16.5" stops continuous animation and wakes after 17 ms; "0" animates every
                // frame; a negative value cancels any pending wake.
                animating.set(hold == 0);
                main.post(() -> {
                    if (closed) return;
                    main.removeCallbacks(animationWake);
                    if (hold > 0) main.postDelayed(animationWake, (long) Math.ceil(hold));
                    else if (hold == 0) scheduleFrame();
                });
                break;
            // gesture claim
            case 3:
                boolean x;
                boolean y;
                boolean holdGesture;
                try {
                    JSONObject gesture = new JSONObject(text);
                    x = gesture.optBoolean("x");
                    y = gesture.optBoolean("y");
                    holdGesture = gesture.optBoolean("hold");
                } catch (Exception ignored) {
                    break;
                }
                main.post(() -> {
                    if (!closed && listener != null) listener.onGesture(x, y, holdGesture);
                });
                break;
            // cursor
            case 11:
                main.post(() -> {
                    if (!closed && listener != null) listener.onCursor(text);
                });
                break;
            // render state and diagnostics
            case 4:
                try {
                    JSONObject values = new JSONObject(text);
                    if (values.optBoolean("loaded")) loaded = true;
                    anchorBottom = "bottom".equals(values.optString("resizeAnchor"));
                    // Handled only for the first rendered report. The last frame height is clamped
                    // to 50..600 dp and compared with the reported height; e.g. 900 px at density
                    // 3 is 300 dp, so a reported 300.4 confirms renderedHeight.
                    if (values.optBoolean("rendered") && !rendered) {
                        double reportedHeight = values.optDouble("height", -1);
                        double frameHeight = Math.min(600, Math.max(50, lastFrameHeight / density));
                        if (framed && reportedHeight > 0 && Math.abs(frameHeight - reportedHeight) <= 1) renderedHeight = true;
                        rendered = true;
                    }
                    // The return inside the lock skips publication when the session closed in the
                    // meantime.
                    synchronized (publicationLock) {
                        if (closed) return;
                        pendingDiagnostics = values;
                        schedulePublicationLocked();
                    }
                } catch (Exception ignored) {
                }
                break;
            // dirty
            case 2:
                dirty.set(true);
                // Removing before posting coalesces repeated dirty signals into one wake.
                main.removeCallbacks(wake);
                main.post(wake);
                break;
            // frame wanted
            case 1:
                frameWanted.set(true);
                // frameRequested may tick immediately instead of waiting for vsync.
                main.post(frameRequested);
                break;
            // tick done
            case 6:
                // Clearing the flag and waking lets any work flagged during the tick be scheduled.
                tickInFlight.set(false);
                main.post(wake);
                break;
            // request, copy text, public data, wallet
            case 12:
            case 13:
            case 14:
            case 19:
                // Tag 13 copies text, tag 14 treats "1" as enabled, and tag 19 needs id and call.
                // Tag 12 needs id and data, with an optional wallet flag; a missing field throws
                // and the signal is dropped.
                main.post(() -> {
                    if (closed || listener == null) return;
                    if (tag == 13) {
                        listener.onCopyText(text);
                        return;
                    }
                    if (tag == 14) {
                        listener.onWatchPublicData("1".equals(text));
                        return;
                    }
                    try {
                        JSONObject request = new JSONObject(text);
                        if (tag == 19) {
                            listener.onWallet(request.getLong("id"), request.getJSONObject("call"));
                        } else listener.onRequest(request.getLong("id"), request.getString("data"), request.optBoolean("wallet"));
                    } catch (Exception ignored) {
                    }
                });
                break;
            // native work timings, completed in onRecorded
            case 18:
                try {
                    JSONObject work = new JSONObject(text);
                    // Missing entries become NaN, except validate and hop, which default to -1.
                    nativeWork = new float[]{
                            (float) work.optDouble("receive"),
                            (float) work.optDouble("animate"),
                            (float) work.optDouble("paint"),
                            (float) work.optDouble("serialize"),
                            0,
                            0,
                            (float) work.optDouble("ticks"),
                            (float) work.optDouble("framesSent"),
                            (float) work.optDouble("opsLatency"),
                            (float) work.optDouble("validate", -1),
                            (float) work.optDouble("hop", -1),
                    };
                } catch (Exception ignored) {
                }
                break;
            // conformance report
            case 9:
                Utilities.Callback<String> report = conformanceListener;
                // Unlike the attack report, this one is delivered on the main thread.
                if (report != null) main.post(() -> report.run(text));
                break;
        }
    }

    /**
     * Replaces any unpublished frame and discards its node, so only the newest frame survives
     * until publication; after close the incoming node is discarded. loaded reflects rendered as
     * it stood before this frame.
     */
    void onWorkerFrame(WidgetFrameNode node, Layer[] layers, double clockOffset, int width, int height, float layout, float record, int passes, int builds, int ops, WidgetText text) {
        boolean loaded = rendered;
        synchronized (publicationLock) {
            if (closed) {
                node.discard();
                return;
            }
            if (pending != null) pending.node.discard();
            pending = new Frame(node, layers, clockOffset, width, height, layout, record, passes, builds, ops, text, loaded, anchorBottom);
            schedulePublicationLocked();
        }
        // Updated after the lock, so a concurrent tag 4 may still compare against the previous
        // height.
        lastFrameHeight = height;
        framed = true;
    }

    /**
     * Guards pending, pendingDiagnostics and publicationScheduled across worker and main threads.
     */
    private final Object publicationLock = new Object();
    private JSONObject pendingDiagnostics;
    private String failure;
    private Frame pending;
    private Listener listener;

    /**
     * Must be called holding publicationLock; keeps at most one publish post outstanding.
     */
    private void schedulePublicationLocked() {
        if (publicationScheduled) return;
        publicationScheduled = true;
        main.post(publish);
    }

    /**
     * Takes the frame and diagnostics atomically, then works outside the lock. A frame whose width
     * no longer matches is discarded and repaintPending is cleared so ensureDisplayList can ask
     * again. The stats fields are updated before onFrame reads them.
     */
    private void publishPending() {
        Frame frame;
        JSONObject diagnostics;
        synchronized (publicationLock) {
            frame = pending;
            pending = null;
            diagnostics = pendingDiagnostics;
            pendingDiagnostics = null;
            publicationScheduled = false;
        }
        if (closed) {
            if (frame != null) frame.node.discard();
            return;
        }
        if (frame != null && !frameMatchesWidth(frame)) {
            frame.node.discard();
            frame = null;
            repaintPending = false;
        }
        if (frame != null) {
            current = frame;
            repaintPending = false;
            layoutMs = frame.layout;
            recordMs = frame.record;
            layoutPasses = frame.passes;
            nativeBuilds = frame.builds;
            displayOps = frame.ops;
            records++;
            if (listener != null) listener.onFrame(this);
        }
        if (diagnostics != null) {
            this.diagnostics = diagnostics;
            if (listener != null) listener.onDiagnostics(diagnostics);
        }
    }

    /**
     * Idempotent. Clears the listener and posted wake-ups and discards unpublished work. The
     * handle is zeroed before destroy so other calls see no session; a start still creating its
     * handle destroys it in its posted step.
     */
    public void close() {
        if (closed) return;
        closed = true;
        listener = null;
        main.removeCallbacks(wake);
        main.removeCallbacks(publish);
        main.removeCallbacks(animationWake);
        if (frameScheduled) Choreographer.getInstance().removeFrameCallback(callback);
        frameScheduled = false;
        synchronized (publicationLock) {
            if (pending != null) pending.node.discard();
            pending = null;
            pendingDiagnostics = null;
        }
        long session = this.session;
        this.session = 0;
        if (session != 0) destroyInBackground(session);
    }

    public boolean closed() {
        return closed;
    }

    /**
     * Runs native destroy on the shared IO executor inside a trace section, keeping it off the
     * caller's thread.
     */
    private static void destroyInBackground(long session) {
        WidgetSandboxResources.IO.execute(() -> {
            Trace.beginSection("WidgetSandbox:Destroy");
            try {
                WidgetSandboxNative.destroy(session);
            } finally {
                Trace.endSection();
            }
        });
    }
}
