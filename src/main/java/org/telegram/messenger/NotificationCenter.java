/*
 * Observers are kept as parallel lists in which index i pairs ids[i] with observers[i]. A post
 * always hops to the main thread first and only then checks the lock count, so whether it waits
 * depends on the locks at that moment, not at the call. Queued posts run in posting order once the
 * count falls to zero.
 */
package org.telegram.messenger;

import java.util.ArrayList;

/**
 * Per-account observers of numbered events; while an animation holds a lock, posts wait until
 * the last lock is released.
 */
public class NotificationCenter {

    public static final int walletUpdate = 1;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final NotificationCenter[] instances = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    private final ArrayList<Integer> ids = new ArrayList<>();
    private final ArrayList<NotificationCenterDelegate> observers = new ArrayList<>();
    private final ArrayList<Runnable> delayed = new ArrayList<>();
    private int animationLocks;

    private NotificationCenter(int account) {
        this.account = account;
    }

    public static synchronized NotificationCenter getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new NotificationCenter(account);
        }
        return instances[account];
    }

    /**
     * Both lists grow together to keep indices paired; adding the same pair twice delivers twice.
     */
    public void addObserver(NotificationCenterDelegate observer, int id) {
        ids.add(id);
        observers.add(observer);
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        // Walks backwards so removing index i does not skip the next entry, and removes every
        // duplicate of the pair.
        for (int i = observers.size() - 1; i >= 0; i--) {
            if (observers.get(i) == observer && ids.get(i) == id) {
                observers.remove(i);
                ids.remove(i);
            }
        }
    }

    /** Delivered on the main thread. */
    public void postNotificationName(int id, Object... args) {
        AndroidUtilities.runOnUIThread(() -> {
            if (animationLocks > 0) {
                delayed.add(() -> deliver(id, args));
            } else {
                deliver(id, args);
            }
        });
    }

    private void deliver(int id, Object... args) {
        // Matching observers are collected first, so an observer that adds or removes observers
        // during its callback does not disturb this loop.
        ArrayList<NotificationCenterDelegate> copy = new ArrayList<>();
        for (int i = 0; i < observers.size(); i++) {
            if (ids.get(i) == id) {
                copy.add(observers.get(i));
            }
        }
        for (NotificationCenterDelegate observer : copy) {
            observer.didReceivedNotification(id, account, args);
        }
    }

    void lockAnimation() {
        animationLocks++;
    }

    void unlockAnimation() {
        // Extra unlocks at zero are ignored; with two locks, the first unlock only drops the count
        // to 1 and the second runs the queue.
        if (animationLocks > 0 && --animationLocks == 0) {
            ArrayList<Runnable> run = new ArrayList<>(delayed);
            delayed.clear();
            for (Runnable r : run) {
                r.run();
            }
        }
    }
}
