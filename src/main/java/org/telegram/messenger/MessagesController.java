/*
 * Holds one controller per account index, each owning its own StoriesController. processUpdates
 * looks in both the single update field and the update list for a sent wallet transaction. If any
 * is found, it tells that account's GramWallet to invalidate its state, once per call however many
 * matches there are.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.ui.Stories.StoriesController;
import org.telegram.ui.Wallet.GramWallet;

/**
 * Per-account handling of server updates and the stories it holds.
 */
public class MessagesController {

    private static final MessagesController[] instances = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    private final StoriesController storiesController = new StoriesController();

    private MessagesController(int account) {
        this.account = account;
    }

    public static synchronized MessagesController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessagesController(account);
        }
        return instances[account];
    }

    public StoriesController getStoriesController() {
        return storiesController;
    }

    /** A sent wallet transaction changes the balance, so the wallet state is fetched again. */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        // instanceof is false for null, so an Updates with no single update is checked through the
        // list alone.
        boolean wallet = updates.update instanceof TL_update.TL_updateSentWalletTransaction;
        for (TLRPC.Update update : updates.updates) {
            wallet |= update instanceof TL_update.TL_updateSentWalletTransaction;
        }
        if (wallet) {
            GramWallet.getInstance(account).invalidateState();
        }
    }
}
