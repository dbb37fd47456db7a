/*
 * Shared helpers: a SecureRandom, two named background queues, callback types, clamping and hex
 * conversion.
 */
package org.telegram.messenger;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utilities {

    public static final SecureRandom random = new SecureRandom();
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");
    public static final DispatchQueue stageQueue = new DispatchQueue("stageQueue");

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public static class DispatchQueue {
        private final ExecutorService executor;

        public DispatchQueue(String name) {
            // Each queue runs its tasks one at a time in posting order on a single daemon thread,
            // which does not keep the process alive.
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            });
        }

        public void postRunnable(Runnable runnable) {
            executor.execute(runnable);
        }
    }

    public static float clamp01(float value) {
        // Values below 0 become 0 and values above 1 become 1: 1.5 gives 1 and -0.2 gives 0.
        return Math.max(0f, Math.min(1f, value));
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length();
        // An odd length drops the last character: "ABC" gives the single byte 0xAB.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two uppercase digits per byte, masked to 0..255 so negative bytes print correctly:
            // {0x0A, (byte) 0xFF} gives "0AFF".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
