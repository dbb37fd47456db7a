package org.telegram.messenger;

/**
 * Holds back notifications of the current account while an animation runs.
 */
public class AnimationNotificationsLocker {

    private final int account = UserConfig.selectedAccount;
    private boolean locked;

    public void lock() {
        if (!locked) {
            locked = true;
            NotificationCenter.getInstance(account).lockAnimation();
        }
    }

    public void unlock() {
        if (locked) {
            locked = false;
            NotificationCenter.getInstance(account).unlockAnimation();
        }
    }
}
