package org.telegram.ui.Wallet;

/**
 * Wallet import screen helpers.
 */
public class WalletImportFragment {

    /** Splits an address into two halves on two lines. */
    public static String formatAddressTwoLines(String address) {
        if (address == null) {
            return "";
        }
        int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }
}
