/*
 * Stand-in for me.vkryl.core's BitwiseUtils (not served by Maven Central): flag tests.
 */
package me.vkryl.core;

public final class BitwiseUtils {

    private BitwiseUtils() {
    }

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }
}
