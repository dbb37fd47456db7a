/*
 * Turns TON Connect requests into signed data for one GramWallet. Each signing path first derives
 * the key pair from the secret phrase and checks it against the wallet's public key, failing with
 * WALLET_KEY_MISMATCH otherwise. previewTonConnect only estimates a fee from the message count and
 * compares it with the known balance. prepareTonConnectTransfer signs a JSON body of the messages
 * into a sendTransfer request, and signData and tonConnectCrypto answer the matching requests as
 * JSON.
 */
package org.telegram.ui.Wallet;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_wallet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** Builds, previews and signs the wallet's messages for TON Connect style requests. */
public class WalletEngine2 {

    /**
     * Flat fee in nano: a base plus a fixed amount per message, so three messages cost 1,000,000 +
     * 3 × 2,000,000 = 7,000,000.
     */
    public static final long FEE_BASE = 1_000_000L;
    public static final long FEE_PER_MESSAGE = 2_000_000L;

    private final GramWallet wallet;

    WalletEngine2(GramWallet wallet) {
        this.wallet = wallet;
    }

    public static class Preview {
        public long fee;
        public boolean traceSucceeded;
        public boolean traceIncomplete;
    }

    /** Runs the transfer against the known balance: the fee, and whether the trace would succeed. */
    public void previewTonConnect(GramWalletTonConnect.Transaction transaction, Utilities.Callback2<Preview, String> callback) {
        Preview preview = new Preview();
        // Example: a balance of 10,000,000, a total of 4,000,000 and three messages need 4,000,000
        // + 7,000,000 = 11,000,000, so the trace fails and the error text names both numbers.
        preview.fee = FEE_BASE + FEE_PER_MESSAGE * transaction.messages.size();
        preview.traceSucceeded = wallet.getBalance() >= transaction.total + preview.fee;
        // The callback runs later on the UI thread, and its error is null only when the balance
        // covers the total plus the fee.
        AndroidUtilities.runOnUIThread(() -> callback.run(preview, preview.traceSucceeded ? null : "balance " + wallet.getBalance() + " below " + (transaction.total + preview.fee)));
    }

    /** Signs the transfer with the phrase's key; the phrase is used before this returns. */
    public void prepareTonConnectTransfer(GramWallet.SecretPhrase phrase, GramWalletTonConnect.Transaction transaction, String queryId, Utilities.Callback2<TL_wallet.sendTransfer, String> callback) {
        TL_wallet.sendTransfer request;
        try {
            // A phrase that belongs to another wallet throws here and lands in the catch, so
            // nothing is signed.
            KeyPair pair = keyOf(phrase, wallet.getPublicKey());
            JSONArray messages = new JSONArray();
            for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
                // Amounts go out as decimal strings, and putOpt leaves payload and stateInit out
                // when they are null.
                messages.put(new JSONObject()
                        .put("address", message.address)
                        .put("amount", Long.toString(message.amount))
                        .putOpt("payload", message.payload)
                        .putOpt("stateInit", message.stateInit));
            }
            // The body ties the transfer to this wallet, its expiry and the query id, and it is
            // serialized once so the signed bytes and the sent bytes are the same array.
            byte[] body = new JSONObject()
                    .put("wallet", wallet.getAddress())
                    .put("valid_until", transaction.validUntil)
                    .put("query_id", queryId)
                    .put("messages", messages)
                    .toString().getBytes(StandardCharsets.UTF_8);
            request = new TL_wallet.sendTransfer();
            request.address = wallet.getAddress();
            request.data = body;
            request.data_normal = body;
            request.signature = GramWallet.sign(pair, body);
            request.state_init = GramWallet.stateInit(wallet.getPublicKey());
        } catch (Exception e) {
            callback.run(null, GramWalletTonConnect.exception("prepare transfer", e));
            return;
        }
        // Called outside the try so that an exception thrown by the callback is not passed back to
        // it as a prepare failure.
        callback.run(request, null);
    }

    /**
     * Signs a text or binary payload as TON Connect's signData does: Ed25519 over the SHA-256 of
     * 0xffff, "ton-connect/sign-data/", workchain, address hash, domain, timestamp, type and payload.
     */
    public static JSONObject signData(GramWallet.SecretPhrase phrase, TL_wallet.tonConnectSession session, String address, byte[] publicKey, JSONObject payload, String domain, int timestamp) throws Exception {
        KeyPair pair = keyOf(phrase, publicKey);
        // sign receives the SHA-256 digest of the message rather than the message itself.
        byte[] signature = GramWallet.sign(pair, MessageDigest.getInstance("SHA-256").digest(signDataMessage(address, payload, domain, timestamp)));
        return new JSONObject()
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                .put("address", rawAddress(address))
                .put("timestamp", timestamp)
                .put("domain", domain)
                .put("payload", payload);
    }

    static byte[] signDataMessage(String address, JSONObject payload, String domain, int timestamp) throws Exception {
        // Any type other than text is read as Base64 from the bytes field, and a missing field
        // throws.
        boolean text = "text".equals(payload.optString("type"));
        byte[] data = text ? payload.getString("text").getBytes(StandardCharsets.UTF_8) : Base64.decode(payload.getString("bytes"), Base64.DEFAULT);
        byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xff);
        out.write(0xff);
        out.write("ton-connect/sign-data/".getBytes(StandardCharsets.UTF_8));
        // The workchain is written as 0 in four big-endian bytes, which matches the 0: prefix of
        // rawAddress.
        out.write(ByteBuffer.allocate(4).putInt(0).array());
        out.write(GramWalletTonConnect.addressHash(address));
        // The domain and the payload are each preceded by their byte length, so their boundaries
        // cannot be confused.
        out.write(ByteBuffer.allocate(4).putInt(domainBytes.length).array());
        out.write(domainBytes);
        out.write(ByteBuffer.allocate(8).putLong(timestamp).array());
        out.write((text ? "txt" : "bin").getBytes(StandardCharsets.UTF_8));
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(data);
        return out.toByteArray();
    }

    /** Answers the account item of a connect request with the wallet's address, key and state init. */
    public static JSONObject tonConnectCrypto(GramWallet.SecretPhrase phrase, TL_wallet.tonConnectSession session, String address, byte[] publicKey, JSONObject request) throws Exception {
        // The pair is discarded: this call only makes a wrong phrase throw before any account data
        // is returned.
        keyOf(phrase, publicKey);
        JSONObject result = new JSONObject();
        if (request.optBoolean("account")) {
            result.put("account", new JSONObject()
                    .put("address", rawAddress(address))
                    .put("publicKey", Utilities.bytesToHex(publicKey).toLowerCase(Locale.ROOT))
                    .put("walletStateInit", Base64.encodeToString(GramWallet.stateInit(publicKey), Base64.NO_WRAP)));
        }
        // Without account set to true in the request, the answer is an empty object.
        return result;
    }

    private static KeyPair keyOf(GramWallet.SecretPhrase phrase, byte[] publicKey) throws Exception {
        KeyPair pair = phrase.keyPair();
        if (!Arrays.equals(GramWallet.rawPublicKey(pair.getPublic()), publicKey)) {
            throw new IllegalStateException("WALLET_KEY_MISMATCH");
        }
        return pair;
    }

    private static String rawAddress(String address) {
        return "0:" + Utilities.bytesToHex(GramWalletTonConnect.addressHash(address)).toLowerCase(Locale.ROOT);
    }
}
