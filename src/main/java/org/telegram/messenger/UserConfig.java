/*
 * Keeps lazily created per-account state in slots indexed by account, 0 to 49; MAX_ACCOUNT_COUNT
 * also sizes the per-account arrays of the other controllers, and selectedAccount, 0 by default,
 * picks the current account.
 */
package org.telegram.messenger;

/**
 * Per-account client state.
 */
public class UserConfig {

    public static final int MAX_ACCOUNT_COUNT = 50;
    public static int selectedAccount;

    private static final UserConfig[] instances = new UserConfig[MAX_ACCOUNT_COUNT];

    private boolean clientActivated;

    public static synchronized UserConfig getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new UserConfig();
        }
        return instances[account];
    }

    public boolean isClientActivated() {
        return clientActivated;
    }

    public void setClientActivated(boolean value) {
        clientActivated = value;
    }
}
