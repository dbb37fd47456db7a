/*
 * Holds update types; the sent wallet transaction update makes MessagesController invalidate that
 * account's wallet state.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLRPC;

public class TL_update {

    public static class TL_updateSentWalletTransaction extends TLRPC.Update {
        public String address;
        public String msg_hash;
    }
}
