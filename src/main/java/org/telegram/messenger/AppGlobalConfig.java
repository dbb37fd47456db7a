/*
 * Keeps one lazily created config per account index, holding server-set flags; each Flag's value
 * is volatile, so a set on one thread is seen by later reads on others.
 */
package org.telegram.messenger;

/**
 * Server-driven switches of an account.
 */
public class AppGlobalConfig {

    public static final class Flag {
        private volatile boolean value;

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }

    private static final AppGlobalConfig[] instances = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    public final Flag widgetsDisabled = new Flag();

    /**
     * The account must be below UserConfig.MAX_ACCOUNT_COUNT.
     */
    public static synchronized AppGlobalConfig getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new AppGlobalConfig();
        }
        return instances[account];
    }
}
