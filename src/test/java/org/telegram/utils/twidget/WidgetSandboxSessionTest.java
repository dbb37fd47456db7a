/*
 * Drives the widget sandbox session end to end against the native layer, which keeps its created
 * handles in a static map. Tests take the handle with the largest key as the newest and inspect
 * what the session sent to it. A recording listener turns each callback into a short string in one
 * list, so tests can assert both which callbacks fired and in what order. Start runs on a fresh
 * thread through a helper that returns any exception, and frames and signals arrive through the
 * main looper, which tests idle or poll with Await. Tests cover frame delivery and host state, a
 * theme change racing creation, held scripts, rejected starts, signal routing after close, and
 * frames of the wrong width.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Test;
import org.telegram.Await;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetSandboxSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<String> events = new ArrayList<>();
    /**
     * Each callback appends a tag plus its arguments, so one list records both content and order.
     */
    private final WidgetSandboxSession.Listener listener = new WidgetSandboxSession.Listener() {
        @Override public void onFrame(WidgetSandboxSession session) { events.add("frame " + session.frame().width); }
        @Override public void onFailure(String error) { events.add("failure"); }
        @Override public void onDiagnostics(JSONObject diagnostics) { events.add("diagnostics " + diagnostics.optBoolean("rendered")); }
        @Override public void onGesture(boolean x, boolean y, boolean hold) { events.add("gesture " + x + y + hold); }
        @Override public void onRequest(long request, String data, boolean wallet) { events.add("request " + request + data + wallet); }
        @Override public void onWallet(long request, JSONObject call) { events.add("wallet " + request); }
        @Override public void onStorageCommit(String area, JSONObject values) { events.add("storage " + area); }
        @Override public void onAction(JSONObject action) { events.add("action"); }
    };


    private static Exception startOffMain(WidgetSandboxSession session, int width) throws InterruptedException {
        // A one-element array carries the exception out of the lambda, which cannot assign the
        // caller's locals.
        Exception[] error = {null};
        Thread thread = new Thread(() -> {
            try {
                session.start(width, false);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        thread.start();
        // Joining before returning ensures the start call has finished and its error slot is
        // visible.
        thread.join();
        return error[0];
    }

    private static WidgetSandboxNative.Handle newestHandle() {
        // The map is static, so handles from earlier tests may still be in it; the largest key is
        // taken as the one just created.
        return WidgetSandboxNative.handles.get(Collections.max(WidgetSandboxNative.handles.keySet()));
    }

    @Test
    public void startedWidgetDeliversFramesAndTakesHostState() throws Exception {
        WidgetSandboxSession session = new WidgetSandboxSession(context, "<p>Hello widget world</p>", false, 1);
        session.setListener(listener);
        session.setVisible(true);
        assertNull(startOffMain(session, 600));
        // Waits for three things: a frame at width 600, the loaded state, and diagnostics
        // reporting that the widget rendered.
        Await.until(() -> events.contains("frame 600") && session.loaded() && events.contains("diagnostics true"));
        WidgetSandboxSession.Frame frame = session.frame();
        assertTrue(frame.recorded());
        assertEquals("Hello widget world", frame.text.getText());
        // The height must be at least 50 dp converted to pixels.
        assertTrue(frame.height >= 50 * context.getResources().getDisplayMetrics().density);
        assertTrue(session.dump().contains("Hello widget world"));
        // Passing false to start lets scripts be released without a call; the next test passes
        // true and must release them by hand.
        assertTrue(session.scriptsReleased());

        WidgetSandboxNative.Handle handle = newestHandle();
        session.setWidthPx(400);
        Await.until(() -> events.contains("frame 400"));
        // The width reaches the handle in dp: 400 px divided by the session's density.
        assertEquals(400 / session.density, handle.widthDp, 0.01f);
        session.setDarkTheme(true);
        // The dark theme is sent to the handle at once, as JSON containing "dark".
        assertTrue(handle.theme.contains("\"dark\""));
        session.setSafeArea("{\"top\":10}");
        assertEquals("{\"top\":10}", handle.safeArea);
        session.touch(0, 5, 6, 1, true);
        session.hover(1, 7, 8, 0);
        session.answerRequest(3, WidgetSandboxSession.REQUEST_REJECTED, "no");
        // Each touch, hover and answer is recorded once on the handle; the answer's third element
        // is the message text.
        assertEquals(1, handle.touches.size());
        assertEquals(1, handle.hovers.size());
        assertEquals("no", handle.answers.get(0)[2]);

        session.close();
        // A second close is tolerated and doesn't throw.
        session.close();
        assertTrue(session.closed());
        // The handle leaves the static map asynchronously, hence the wait rather than a direct
        // check.
        Await.until(() -> !WidgetSandboxNative.handles.containsValue(handle));
    }

    @Test
    public void themeSetWhileCreatingIsSentAndHeldScriptsWaitForRelease() throws Exception {
        WidgetSandboxSession session = new WidgetSandboxSession(context, "<p>x</p>", false, 1);
        // creating signals that start has reached the stopped-text lookup; themed lets that lookup
        // continue once the main thread has set the theme.
        CountDownLatch creating = new CountDownLatch(1), themed = new CountDownLatch(1);
        Resources base = context.getResources();
        Context app = ApplicationLoader.applicationContext;
        // start reads the stopped text for create after the theme: the main thread switches the
        // theme right there.
        ApplicationLoader.applicationContext = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Blocks the starting thread inside the lookup for up to 5 seconds,
                        // holding it open in the window where the race happens.
                        if (id == R.string.WidgetStopped) {
                            creating.countDown();
                            try {
                                themed.await(5, TimeUnit.SECONDS);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        return base.getString(id);
                    }
                };
            }
        };
        Exception[] error = {null};
        Thread thread = new Thread(() -> {
            try {
                // Passing true makes start hold the scripts until releaseScripts is called.
                session.start(600, true);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        try {
            thread.start();
            // Waits until start is blocked, then changes the theme inside that window before
            // letting start go on.
            assertTrue(creating.await(5, TimeUnit.SECONDS));
            session.setDarkTheme(true);
            themed.countDown();
            thread.join();
        } finally {
            // The global context is restored even when an assertion fails, since other tests share
            // it.
            ApplicationLoader.applicationContext = app;
        }
        assertNull(error[0]);
        WidgetSandboxNative.Handle handle = newestHandle();
        // A theme set while the handle was being created must still reach the handle.
        Await.until(() -> handle.theme.contains("\"dark\""));
        assertFalse(session.scriptsReleased());
        session.releaseScripts();
        assertTrue(session.scriptsReleased());
        session.close();
    }

    @Test
    public void configKillSwitchStopsStartAndBadStartsThrow() throws Exception {
        WidgetSandboxSession session = new WidgetSandboxSession(context, "<p>x</p>", false, 2);
        try {
            // A session built with 2 as its last argument fails on this start with
            // IllegalStateException.
            session.start(100, false);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // The constructor rejects 5 as the last argument with IllegalArgumentException.
            new WidgetSandboxSession(context, "<p>x</p>", false, 5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        UserConfig.getInstance(7).setClientActivated(true);
        // Activates account 7 and raises its widgets-disabled flag, which disabledByConfig picks
        // up.
        AppGlobalConfig.getInstance(7).widgetsDisabled.set(true);
        try {
            assertTrue(WidgetSandboxSession.disabledByConfig());
            int before = WidgetSandboxNative.handles.size();
            assertTrue(startOffMain(session, 100) instanceof IllegalStateException);
            // The rejected start creates no native handle.
            assertEquals(before, WidgetSandboxNative.handles.size());
        } finally {
            // The flag lives on a global config instance, so it is cleared in finally.
            AppGlobalConfig.getInstance(7).widgetsDisabled.set(false);
        }
        assertFalse(WidgetSandboxSession.disabledByConfig());
    }

    @Test
    public void workerSignalsReachTheListenerAndOnlyStorageAfterClose() throws Exception {
        WidgetSandboxSession session = new WidgetSandboxSession(context, "<p>x</p>", true, 1);
        session.setListener(listener);
        // Signal 12 becomes a request, 19 a wallet call, and 3 a gesture whose missing y reads as
        // false.
        session.onWorkerSignal(12, "{\"id\":3,\"data\":\"pay\",\"wallet\":true}");
        session.onWorkerSignal(19, "{\"id\":4,\"call\":{}}");
        session.onWorkerSignal(3, "{\"x\":true,\"hold\":true}");
        // A payload that isn't JSON is dropped without any callback.
        session.onWorkerSignal(12, "not json");
        ShadowLooper.idleMainLooper();
        // Callbacks arrive in signal order, and the malformed signal left no entry.
        assertEquals(java.util.Arrays.asList("request 3paytrue", "wallet 4", "gesture truefalsetrue"), events);

        events.clear();
        session.close();
        // After close, signal 5 is dropped, but the storage commit of signal 8 still reaches the
        // listener.
        session.onWorkerSignal(5, "{}");
        session.onWorkerSignal(8, "{\"area\":\"local\",\"values\":{\"a\":1}}");
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("storage local"), events);
    }

    @Test
    public void frameOfAnotherWidthIsDropped() throws Exception {
        WidgetSandboxSession session = new WidgetSandboxSession(context, "<p>x</p>", false, 1);
        session.setListener(listener);
        // Sets the width without starting, so only frames of about this width are accepted.
        session.setWidthPx(600);
        WidgetFrameNode node = WidgetFrameNode.create("n", 0, 0, 500, 100);
        node.beginRecording();
        node.endRecording();
        // A frame 500 px wide doesn't match the 600 px session and is discarded.
        session.onWorkerFrame(node, new WidgetSandboxSession.Layer[0], 0, 500, 100, 0, 0, 1, 1, 0, null);
        ShadowLooper.idleMainLooper();
        assertNull(session.frame());
        // Dropping the frame also releases the node's recording, and the records count stays 0.
        assertFalse(node.recorded());
        assertEquals(0, session.records);

        WidgetFrameNode ok = WidgetFrameNode.create("n", 0, 0, 601, 100);
        ok.beginRecording();
        ok.endRecording();
        // A 601 px frame is accepted against 600, so a one-pixel difference is tolerated where 100
        // pixels is not.
        session.onWorkerFrame(ok, new WidgetSandboxSession.Layer[0], 0, 601, 100, 0, 0, 1, 1, 0, null);
        ShadowLooper.idleMainLooper();
        assertEquals(601, session.frame().width);
        assertEquals(1, session.records);
    }
}
