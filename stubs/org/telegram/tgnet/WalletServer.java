/*
 * Stand-in for the wallet server behind ConnectionsManager (the real one is not here). It keeps
 * balances by address and answers from its input: getWallet reads a balance; sendTransfer checks
 * that the state init gives the sending address, that the Ed25519 signature over the body verifies
 * with the state init's key, that the body's valid_until has not passed and that the balance
 * covers the amounts, then moves the funds and returns the sent-transaction update whose message
 * hash is the base64 SHA-256 of body and signature.
 */
package org.telegram.tgnet;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Wallet.GramWallet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

public final class WalletServer {

    public static final class RpcException extends Exception {
        public final int code;

        RpcException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final ConcurrentHashMap<String, Long> balances = new ConcurrentHashMap<>();

    private WalletServer() {
    }

    /** Credits an address, as an incoming transfer would. */
    public static void deposit(String address, long amount) {
        balances.merge(address, amount, Long::sum);
    }

    public static long balance(String address) {
        return balances.getOrDefault(address, 0L);
    }

    static synchronized TLObject handle(TLObject request, int now) throws RpcException {
        if (request instanceof TL_wallet.getWallet) {
            TLRPC.TL_userWallet wallet = new TLRPC.TL_userWallet();
            wallet.address = ((TL_wallet.getWallet) request).address;
            wallet.balance = balance(wallet.address);
            return wallet;
        }
        if (request instanceof TL_wallet.sendTransfer) {
            return sendTransfer((TL_wallet.sendTransfer) request, now);
        }
        throw new RpcException(400, "METHOD_INVALID");
    }

    private static TLRPC.Updates sendTransfer(TL_wallet.sendTransfer request, int now) throws RpcException {
        byte[] key = GramWallet.publicKeyOf(request.state_init);
        if (key == null || request.address == null || !request.address.equals(GramWallet.addressOf(request.state_init))) {
            throw new RpcException(400, "WALLET_KEY_MISMATCH");
        }
        if (request.data == null || request.signature == null || !GramWallet.verify(key, request.data, request.signature)) {
            throw new RpcException(400, "SIGNATURE_INVALID");
        }
        long total = 0;
        JSONArray messages;
        try {
            JSONObject body = new JSONObject(new String(request.data, StandardCharsets.UTF_8));
            if (body.getLong("valid_until") < now) {
                throw new RpcException(400, "REQUEST_EXPIRED");
            }
            messages = body.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                long amount = Long.parseLong(messages.getJSONObject(i).getString("amount"));
                if (amount <= 0) {
                    throw new RpcException(400, "AMOUNT_INVALID");
                }
                total += amount;
            }
        } catch (RpcException e) {
            throw e;
        } catch (Exception e) {
            throw new RpcException(400, "DATA_INVALID");
        }
        if (balance(request.address) < total) {
            throw new RpcException(400, "BALANCE_TOO_LOW");
        }
        balances.merge(request.address, -total, Long::sum);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            deposit(message.optString("address"), Long.parseLong(message.optString("amount")));
        }
        TL_update.TL_updateSentWalletTransaction update = new TL_update.TL_updateSentWalletTransaction();
        update.address = request.address;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(request.data);
            digest.update(request.signature);
            update.msg_hash = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RpcException(500, "INTERNAL");
        }
        TLRPC.Updates updates = new TLRPC.Updates();
        updates.updates.add(update);
        return updates;
    }
}
