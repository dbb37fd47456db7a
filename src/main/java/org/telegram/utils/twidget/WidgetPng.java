/*
 * Walks the chunks after the signature, keeping the IHDR fields, palette, transparency and all
 * IDAT data joined together. It inflates as many scanlines as the data yields and undoes each
 * row's filter against the row above. It then converts each pixel to ARGB. Rows that never
 * inflated stay zero, which is transparent. A bad signature, an unsupported header, a missing
 * palette, an unknown filter, too many pixels or no complete row gives null.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * A lenient PNG reader for widget images: CRCs are not checked, IEND may be missing and a
 * truncated IDAT leaves the missing rows transparent. Only 8-bit, non-interlaced greyscale, RGB,
 * palette, grey-alpha and RGBA images are read; anything else gives null.
 */
final class WidgetPng {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private WidgetPng() {
    }

    static Bitmap decodeBroken(byte[] data) {
        if (data == null || data.length < 8) return null;
        for (int i = 0; i < 8; i++) if (data[i] != SIGNATURE[i]) return null;
        int width = 0, height = 0, colorType = -1;
        byte[] palette = null, alphas = null;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        int at = 8;
        // A chunk is length, type, data and a four-byte CRC; the walk skips the CRC unread and
        // clips data that runs past the array end.
        while (at + 8 <= data.length) {
            int length = readInt(data, at);
            // ISO-8859-1 maps each byte to one char, so the type compares directly with the ASCII
            // chunk names.
            String type = new String(data, at + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            int start = at + 8;
            // A length with its top bit set reads as negative and is rejected.
            if (length < 0) return null;
            // The long sum avoids int overflow when the length is huge.
            int end = (int) Math.min((long) start + length, data.length);
            switch (type) {
                case "IHDR":
                    if (end - start < 13) return null;
                    width = readInt(data, start);
                    height = readInt(data, start + 4);
                    colorType = data[start + 9];
                    // Byte 8 is the bit depth and byte 12 the interlace method; only depth 8 and
                    // no interlace pass.
                    if (data[start + 8] != 8 || data[start + 12] != 0) return null;
                    break;
                case "PLTE":
                    palette = java.util.Arrays.copyOfRange(data, start, end);
                    break;
                case "tRNS":
                    alphas = java.util.Arrays.copyOfRange(data, start, end);
                    break;
                case "IDAT":
                    idat.write(data, start, end - start);
                    break;
            }
            // Without IEND the walk ends once fewer than eight bytes remain.
            if ("IEND".equals(type)) break;
            at = end + 4;
        }
        int channels;
        switch (colorType) {
            // Bytes per pixel at depth 8: palette and grey images store one byte, an index or a
            // level.
            case 0: case 3: channels = 1; break;
            case 2: channels = 3; break;
            case 4: channels = 2; break;
            case 6: channels = 4; break;
            default: return null;
        }
        // The pixel cap of 4194304, which is 2048 by 2048, bounds the allocation: 3000 by 2000 is
        // 6,000,000 pixels and returns null.
        if (width <= 0 || height <= 0 || (long) width * height > 4194304L || (colorType == 3 && palette == null)) return null;
        int stride = width * channels;
        // Each row starts with one filter byte, so a 100-pixel RGB row takes 301 bytes.
        byte[] raw = new byte[(stride + 1) * height];
        int inflated = 0;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(idat.toByteArray());
            while (inflated < raw.length) {
                int n = inflater.inflate(raw, inflated, raw.length - inflated);
                // Stops once inflate makes no progress because the stream ended, the input ran out
                // or a preset dictionary is needed.
                if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) break;
                inflated += n;
            }
        } catch (java.util.zip.DataFormatException ignored) {
            // Keeps the rows inflated so far.
        } finally {
            inflater.end();
        }
        // Only complete rows count: with stride 300, 1000 inflated bytes give 3 rows, and the
        // partial fourth is dropped.
        int rows = inflated / (stride + 1);
        if (rows == 0) return null;
        // prev starts as zeros, the row PNG assumes above the first.
        byte[] prev = new byte[stride], line = new byte[stride];
        int[] pixels = new int[width * height];
        for (int y = 0; y < rows; y++) {
            int filter = raw[y * (stride + 1)] & 0xff;
            System.arraycopy(raw, y * (stride + 1) + 1, line, 0, stride);
            if (!unfilter(filter, line, prev, channels)) return null;
            for (int x = 0; x < width; x++) pixels[y * width + x] = argb(line, x * channels, colorType, palette, alphas);
            // Swapping reuses both buffers, and the decoded line becomes the next row's prev.
            byte[] t = prev; prev = line; line = t;
        }
        // Rows beyond those inflated keep pixel value 0, transparent black.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static boolean unfilter(int filter, byte[] line, byte[] prev, int bpp) {
        for (int i = 0; i < line.length; i++) {
            // a is the byte to the left, b the byte above and c the byte above-left, each counted
            // as zero outside the image; bpp steps back one whole pixel.
            int a = i >= bpp ? line[i - bpp] & 0xff : 0, b = prev[i] & 0xff, c = i >= bpp ? prev[i - bpp] & 0xff : 0;
            int add;
            switch (filter) {
                case 0: add = 0; break;
                case 1: add = a; break;
                case 2: add = b; break;
                // The average filter uses unsigned values and rounds down.
                case 3: add = (a + b) >> 1; break;
                case 4: {
                    int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                    // Paeth picks the neighbour nearest a + b - c, with ties going to a, then b.
                    // For a 10, b 20 and c 5, p is 25, the distances are 15, 5 and 20, and b wins.
                    add = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                    break;
                }
                default: return false;
            }
            // Byte addition wraps modulo 256, as the filters expect.
            line[i] = (byte) (line[i] + add);
        }
        return true;
    }

    private static int argb(byte[] line, int at, int colorType, byte[] palette, byte[] alphas) {
        int r, g, b, a = 255;
        switch (colorType) {
            case 0:
                r = g = b = line[at] & 0xff;
                // For 8-bit greyscale, tRNS holds one 16-bit level, and a matching pixel becomes
                // fully transparent.
                if (alphas != null && alphas.length >= 2 && ((alphas[0] & 0xff) << 8 | alphas[1] & 0xff) == r) a = 0;
                break;
            case 2:
                r = line[at] & 0xff; g = line[at + 1] & 0xff; b = line[at + 2] & 0xff;
                break;
            case 3: {
                int index = line[at] & 0xff;
                // An index past the palette gives transparent black.
                if (index * 3 + 2 >= palette.length) return 0;
                r = palette[index * 3] & 0xff; g = palette[index * 3 + 1] & 0xff; b = palette[index * 3 + 2] & 0xff;
                // Palette entries past the end of tRNS stay opaque.
                if (alphas != null && index < alphas.length) a = alphas[index] & 0xff;
                break;
            }
            case 4:
                r = g = b = line[at] & 0xff; a = line[at + 1] & 0xff;
                break;
            // Only colour type 6 reaches this branch, since other types returned null earlier.
            default:
                r = line[at] & 0xff; g = line[at + 1] & 0xff; b = line[at + 2] & 0xff; a = line[at + 3] & 0xff;
        }
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int readInt(byte[] data, int at) {
        // Big-endian read; values from 2^31 upward come out negative, which the chunk length check
        // relies on.
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }
}
