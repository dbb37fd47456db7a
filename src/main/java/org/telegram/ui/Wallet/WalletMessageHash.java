package org.telegram.ui.Wallet;

import org.telegram.messenger.Utilities;

import java.security.MessageDigest;
import java.util.Locale;

public class WalletMessageHash {

    /** Hex SHA-256 of the normalized external message, or null when there is none. */
    public static String normalized(byte[] normalizedMessage) {
        if (normalizedMessage == null || normalizedMessage.length == 0) {
            return null;
        }
        try {
            return Utilities.bytesToHex(MessageDigest.getInstance("SHA-256").digest(normalizedMessage)).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }
}
