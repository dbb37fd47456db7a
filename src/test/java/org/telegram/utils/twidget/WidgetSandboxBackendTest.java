/*
 * Tests the widget sandbox backend that the sandbox's scripts call. It covers fonts and text
 * width, data-URL images decoded by the widget PNG decoder, offscreen canvases driven by integer
 * op arrays, layer and frame recording, and locale formatting. Calls the backend only accepts off
 * the main thread run through a helper: it executes them on a fresh thread and rethrows on the
 * test thread. A small builder assembles a 2x2 PNG by hand, optionally cut short, so decoding can
 * be checked pixel by pixel. A frame recorded on a worker reaches the session through the main
 * looper, so the test idles that looper before reading the frame.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetSandboxBackendTest {

    /**
     * The session is never started here; it only gives the backend a place to publish recorded
     * frames.
     */
    private final WidgetSandboxSession session = new WidgetSandboxSession(RuntimeEnvironment.getApplication(), "<p>x</p>", false, 1);
    private final WidgetSandboxBackend backend = new WidgetSandboxBackend(session);

    /** Runs on a worker thread, as the engine does. */
    private static <T> T worker(Callable<T> call) throws Exception {
        // Slot 0 holds the result and slot 1 any exception, because a lambda cannot assign the
        // caller's locals.
        Object[] result = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        thread.start();
        // Joining before reading makes the worker thread's writes visible and ensures the call has
        // finished.
        thread.join();
        // Rethrowing on the test thread lets the expected-exception catches in the tests see the
        // worker's failure.
        if (result[1] != null) throw (Exception) result[1];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    private static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the data length as a 4-byte big-endian integer, as a PNG chunk requires.
        out.write(data.length >>> 24); out.write(data.length >>> 16); out.write(data.length >>> 8); out.write(data.length);
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        // The chunk type is exactly 4 ISO-8859-1 bytes.
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        // The CRC covers the type and the data but not the length, as the PNG format defines.
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long c = crc.getValue();
        out.write((int) (c >>> 24)); out.write((int) (c >>> 16)); out.write((int) (c >>> 8)); out.write((int) c);
        return out.toByteArray();
    }

    /** A 2x2 RGBA PNG: red, green / blue, half-transparent white; rows use filters Sub and Up. */
    static byte[] png(boolean truncated) {
        // Each row is a filter-type byte followed by two RGBA pixels: 9 bytes per row, 18 in all.
        // The lines below overwrite the later bytes with filtered differences.
        byte[] raw = {
                1, (byte) 255, 0, 0, (byte) 255, (byte) 1, (byte) 255, 0, 0,
                2, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 128 - 0};
        // Row 0, Sub: second pixel stored as its difference to the first (0,255,0,255)-(255,0,0,255).
        raw[5] = (byte) (0 - 255); raw[6] = (byte) 255; raw[7] = 0; raw[8] = 0;
        // Row 1, Up: stored as differences to row 0 (255,0,0,255),(0,255,0,255).
        raw[10] = (byte) (0 - 255); raw[11] = 0; raw[12] = (byte) 255; raw[13] = 0;
        // Second pixel of row 1: (255,255,255,128) minus (0,255,0,255) gives 255, 0, 255, and 128
        // - 255 wrapping to a byte.
        raw[14] = (byte) 255; raw[15] = 0; raw[16] = (byte) 255; raw[17] = (byte) (128 - 255);
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        // 256 bytes is ample for 18 input bytes; n records how many were produced.
        byte[] z = new byte[256];
        int n = deflater.deflate(z);
        // IHDR fields: width 2, height 2, bit depth 8, colour type 6 (RGBA), then zero for
        // compression, filter and interlace.
        byte[] ihdr = {0, 0, 0, 2, 0, 0, 0, 2, 8, 6, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The standard 8-byte PNG signature.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] h = chunk("IHDR", ihdr);
        out.write(h, 0, h.length);
        // A truncated image cuts 6 bytes off the deflate stream, and the chunk's length field
        // matches that shorter data.
        byte[] d = chunk("IDAT", Arrays.copyOf(z, truncated ? n - 6 : n));
        // The truncated case also leaves out the IDAT chunk's CRC and, below, the IEND chunk, so
        // the decoder meets an abruptly ending file.
        out.write(d, 0, truncated ? d.length - 4 : d.length);
        if (!truncated) {
            byte[] e = chunk("IEND", new byte[0]);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    @Test
    public void fontsImagesCanvasesAndLayerRecording() throws Exception {
        // Arguments: a family list, size 16, weight 700, false, and a feature string. Slot 0 of
        // the result is expected to be 1, the id that textWidth uses below.
        float[] font = worker(() -> backend.createFont("Roboto, serif".getBytes(StandardCharsets.UTF_8), 16, 700, false, "liga=0".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1f, font[0], 0f);
        assertTrue(font[1] > 0 && font[3] > 0);
        assertTrue(backend.textWidth(1, "abc".getBytes(StandardCharsets.UTF_8)) > 0);
        // An id that no font was created under gives a width of 0 rather than an error.
        assertEquals(0f, backend.textWidth(9, "abc".getBytes(StandardCharsets.UTF_8)), 0f);

        String url = "data:image/png;base64," + Base64.encodeToString(png(false), Base64.NO_WRAP);
        // loadImage returns width and height for image id 1.
        assertArrayEquals(new float[]{2, 2}, backend.loadImage(1, url.getBytes(StandardCharsets.UTF_8)), 0f);
        // Green at (1,0) shows that the Sub filter was undone. Half-transparent white at (1,1)
        // shows that Up was undone and that alpha 128 survived.
        assertEquals(0xff00ff00, backend.image(1).getPixel(1, 0));
        assertEquals(0x80ffffff, backend.image(1).getPixel(1, 1));

        int red = 0xffff0000;
        // Canvas 4 is 3 by 2 pixels; the assertions expect the op list to turn pixel (1,0) red and
        // to leave (0,0) transparent.
        worker(() -> { backend.canvasRun(4, 3, 2, new int[]{1, 1, 0, 2, 2, red}); return null; });
        // Reads a 4x2 region as RGBA bytes, 4 per pixel, so bytes 4 to 7 are x = 1. The region is
        // one column wider than the canvas, and bytes 12 to 15 (x = 3) read transparent.
        byte[] pixels = worker(() -> backend.canvasRead(4, 0, 0, 4, 2));
        assertArrayEquals(new byte[]{0, 0, 0, 0}, Arrays.copyOfRange(pixels, 0, 4));
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, (byte) 255}, Arrays.copyOfRange(pixels, 4, 8));
        assertArrayEquals(new byte[]{0, 0, 0, 0}, Arrays.copyOfRange(pixels, 12, 16));
        assertNotNull(backend.canvas(4));

        worker(() -> {
            // -65536 is 0xffff0000 (opaque red) as a signed int; -16777216 below is opaque black.
            backend.recordLayer(0, 1, "[[\"rect\",0,0,5,5,-65536]]".getBytes(StandardCharsets.UTF_8));
            // Three commands (text, image, canvas) make frame.ops 3. The layer's fractional bounds
            // are expected to land on whole-pixel node edges 2 and 7.
            backend.record(("[[\"text\",1,2,14,-16777216,\"hi\"],[\"image\",1,0,0,2,2],[\"canvas\",4,0,0,3,2]]").getBytes(StandardCharsets.UTF_8),
                    "{\"l\":[{\"id\":9,\"cv\":1,\"b\":[1.3,0,2,5]}]}".getBytes(StandardCharsets.UTF_8), System.nanoTime() / 1e9, 200, 100, 2f, 1f, 1, 3);
            return null;
        });
        // Recording hands the frame to the main looper, so it must be idled before session.frame()
        // is read.
        ShadowLooper.idleMainLooper();
        WidgetSandboxSession.Frame frame = session.frame();
        assertEquals(200, frame.width);
        assertEquals(3, frame.ops);
        assertEquals(1, frame.layers.length);
        assertEquals(2, frame.layers[0].node.left);
        assertEquals(7, frame.layers[0].node.right);
        assertTrue(frame.recorded());
    }

    @Test
    public void imageDataUrlBranches() throws Exception {
        StringBuilder percent = new StringBuilder("data:image/png,");
        // Percent-encodes every byte as uppercase %XX, which exercises the non-base64 branch of
        // the data-URL parser.
        for (byte b : png(false)) percent.append(String.format("%%%02X", b & 0xff));
        assertArrayEquals(new float[]{2, 2}, backend.loadImage(2, percent.toString().getBytes(StandardCharsets.UTF_8)), 0f);
        // SVG data and remote URLs both give null, so neither kind is loaded.
        assertNull(backend.loadImage(3, "data:image/svg+xml;base64,PHN2Zz4=".getBytes(StandardCharsets.UTF_8)));
        assertNull(backend.loadImage(3, "https://example.org/a.png".getBytes(StandardCharsets.UTF_8)));

        // The lenient decoder still recovers pixels from the cut-short file; (0,0) must be the red
        // of row 0.
        Bitmap cut = WidgetPng.decodeBroken(png(true));
        assertNotNull(cut);
        assertEquals(0xffff0000, cut.getPixel(0, 0));
        // Input without a PNG signature gives null.
        assertNull(WidgetPng.decodeBroken("GIF89a".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void canvasBudgetAndWorkerOnlyCalls() throws Exception {
        // A 1000x1000 canvas fits the budget.
        worker(() -> { backend.canvasRun(1, 1000, 1000, new int[0]); return null; });
        try {
            // A 2048x2048 canvas exceeds the budget and is rejected; the worker helper rethrows
            // the exception here.
            worker(() -> { backend.canvasRun(2, 2048, 2048, new int[0]); return null; });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An op code the backend doesn't know is rejected with IllegalArgumentException.
            worker(() -> { backend.canvasRun(1, 10, 10, new int[]{99}); return null; });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Called directly on the main test thread, canvasRun throws IllegalStateException.
            backend.canvasRun(1, 10, 10, new int[0]);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Running canvas 1 at zero size removes it, so canvas(1) returns null afterwards.
        worker(() -> { backend.canvasRun(1, 0, 0, new int[0]); return null; });
        assertNull(backend.canvas(1));
    }

    @Test
    public void intlFormatsByLocaleAndReportsErrors() throws Exception {
        assertEquals("1,234.5", new JSONObject(WidgetSandboxIntl.format("{\"kind\":\"number\",\"locale\":\"en-US\",\"value\":1234.5}")).getString("value"));
        // The same value formats with swapped grouping and decimal marks under the German locale.
        assertEquals("1.234,5", new JSONObject(WidgetSandboxIntl.format("{\"kind\":\"number\",\"locale\":\"de-DE\",\"value\":1234.5}")).getString("value"));
        // Epoch 0, with the long date style in UTC, must mention 1970.
        assertTrue(new JSONObject(WidgetSandboxIntl.format("{\"kind\":\"date\",\"locale\":\"en-US\",\"value\":0,\"options\":{\"dateStyle\":\"long\",\"timeZone\":\"UTC\"}}")).getString("value").contains("1970"));
        // Malformed input gives a JSON object with an error key instead of throwing.
        assertTrue(new JSONObject(WidgetSandboxIntl.format("oops")).has("error"));
        // The backend wrapper returns the formatted result as compact UTF-8 JSON bytes.
        assertEquals("{\"value\":\"1,234.5\"}", new String(backend.formatIntl("{\"kind\":\"number\",\"locale\":\"en-US\",\"value\":1234.5}".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }
}
