package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class TL_wallet {

    public static class tonConnectSession extends TLObject {
        public String dapp_client_id;
        public byte[] nonce;
    }

    /** Reads the wallet's state on the server. */
    public static class getWallet extends TLMethod<TLRPC.TL_userWallet> {
        public String address;
    }

    /** Sends a signed external message of the wallet. */
    public static class sendTransfer extends TLMethod<TLRPC.Updates> {
        public String address;
        public byte[] data;
        public byte[] signature;
        public byte[] state_init;
        public byte[] data_normal;
    }
}
