/*
 * Build switches; LOGS_ENABLED is mutable and gates FileLog's debug output.
 */
package org.telegram.messenger;

public class BuildVars {
    public static boolean LOGS_ENABLED = true;
}
