package org.telegram.utils.pip;

/**
 * Keeps one live pip session at a time: registering new content releases the previous session.
 */
public class PipCoordinator {

    private static final PipCoordinator instance = new PipCoordinator();
    private PipSession current;

    public static PipCoordinator getInstance() {
        return instance;
    }

    public PipSession register(PipContent content) {
        if (current != null && current.isAlive()) {
            current.dismiss();
            current.release();
        }
        current = new PipSession(this, content);
        return current;
    }

    void unregister(PipSession session) {
        if (current == session) {
            current = null;
        }
    }

    public PipSession getCurrent() {
        return current;
    }
}
