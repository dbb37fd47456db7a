package org.telegram.ui.Wallet;

import android.util.Base64;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_wallet;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The account's own wallet: an Ed25519 key derived from its secret phrase, the address that the
 * key's state init gives, and the balance that the server reports.
 */
public class GramWallet {

    public static final long NANO = 1_000_000_000L;
    private static final byte STATE_INIT_VERSION = 2;
    private static final byte[] X509_ED25519 = Utilities.hexToBytes("302a300506032b6570032100");

    private static final GramWallet[] instances = new GramWallet[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    private final ArrayList<Runnable> readyCallbacks = new ArrayList<>();
    private String[] words;
    private byte[] publicKey;
    private String address;
    private long balance;
    private boolean ready;
    private WalletEngine2 engine;

    private GramWallet(int account) {
        this.account = account;
    }

    public static synchronized GramWallet getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new GramWallet(account);
        }
        return instances[account];
    }

    /** The secret words, borrowed by a caller that copies them and closes the copy after use. */
    public static final class SecretPhrase {
        private final char[][] words;

        SecretPhrase(String[] words) {
            this.words = new char[words.length][];
            for (int i = 0; i < words.length; i++) {
                this.words[i] = words[i].toCharArray();
            }
        }

        private SecretPhrase(char[][] words) {
            this.words = words;
        }

        public SecretPhrase copy() {
            char[][] copy = new char[words.length][];
            for (int i = 0; i < words.length; i++) {
                copy[i] = words[i].clone();
            }
            return new SecretPhrase(copy);
        }

        public void close() {
            for (char[] word : words) {
                Arrays.fill(word, '\0');
            }
        }

        KeyPair keyPair() throws Exception {
            StringBuilder phrase = new StringBuilder();
            for (char[] word : words) {
                if (phrase.length() > 0) {
                    phrase.append(' ');
                }
                phrase.append(word);
            }
            return GramWallet.keyPair(phrase.toString());
        }
    }

    /** Takes the wallet from its secret words, then reads its balance from the server. */
    public void importWallet(String[] secretWords) throws Exception {
        KeyPair pair = keyPair(String.join(" ", secretWords));
        words = secretWords.clone();
        publicKey = rawPublicKey(pair.getPublic());
        address = addressOf(stateInit(publicKey));
        engine = new WalletEngine2(this);
        invalidateState();
    }

    public boolean isReady() {
        return ready;
    }

    public void whenReady(Runnable callback) {
        if (ready) {
            AndroidUtilities.runOnUIThread(callback);
        } else {
            readyCallbacks.add(callback);
        }
    }

    public String getAddress() {
        return address;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public long getBalance() {
        return balance;
    }

    public WalletEngine2 tonConnectEngine() {
        return engine;
    }

    /** Re-reads the wallet from the server; observers of walletUpdate hear of the new state. */
    public void invalidateState() {
        if (address == null) {
            return;
        }
        TL_wallet.getWallet request = new TL_wallet.getWallet();
        request.address = address;
        ConnectionsManager.getInstance(account).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            if (response == null || !address.equals(response.address)) {
                return;
            }
            balance = response.balance;
            if (!ready) {
                ready = true;
                ArrayList<Runnable> callbacks = new ArrayList<>(readyCallbacks);
                readyCallbacks.clear();
                for (Runnable callback : callbacks) {
                    callback.run();
                }
            }
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.walletUpdate);
        });
    }

    /** Hands a borrowed phrase to the callback on the UI thread, or an error when there is none. */
    public void getSecretPhrase(boolean allowBiometry, boolean forExport, Utilities.Callback2<SecretPhrase, String> callback) {
        AndroidUtilities.runOnUIThread(() -> {
            if (words == null) {
                callback.run(null, "NO_WALLET");
            } else {
                callback.run(new SecretPhrase(words), null);
            }
        });
    }

    /** No exchange rate is known here, so no fiat value is shown. */
    public CharSequence formatCurrency(long nano) {
        return formatCurrency(nano, false);
    }

    public CharSequence formatCurrency(long nano, boolean approximate) {
        return "";
    }

    public static CharSequence formatGramCapital(long nano, boolean withSymbol) {
        String amount = BigDecimal.valueOf(nano).movePointLeft(9).stripTrailingZeros().toPlainString();
        return withSymbol ? amount + " GRAM" : amount;
    }

    static KeyPair keyPair(String phrase) throws Exception {
        String normalized = Normalizer.normalize(phrase.trim(), Normalizer.Form.NFKD);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        byte[] seed = factory.generateSecret(new PBEKeySpec(normalized.toCharArray(), "gram seed".getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
        SecureRandom random = new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                System.arraycopy(seed, 0, bytes, 0, bytes.length);
            }
        };
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519", edProvider());
        generator.initialize(NamedParameterSpec.ED25519, random);
        return generator.generateKeyPair();
    }

    private static Provider edProvider;

    /** The first provider whose Ed25519 keys come from a given seed; others ignore the seed. */
    private static synchronized Provider edProvider() throws Exception {
        if (edProvider == null) {
            for (Provider provider : Security.getProviders("KeyPairGenerator.Ed25519")) {
                try {
                    KeyPairGenerator.getInstance("Ed25519", provider).initialize(NamedParameterSpec.ED25519, new SecureRandom());
                    edProvider = provider;
                    break;
                } catch (Exception ignored) {
                }
            }
            if (edProvider == null) {
                throw new NoSuchAlgorithmException("Ed25519 from a seed");
            }
        }
        return edProvider;
    }

    static byte[] sign(KeyPair pair, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("Ed25519", edProvider());
        signature.initSign(pair.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    public static boolean verify(byte[] publicKey, byte[] data, byte[] sign) {
        try {
            byte[] encoded = new byte[X509_ED25519.length + 32];
            System.arraycopy(X509_ED25519, 0, encoded, 0, X509_ED25519.length);
            System.arraycopy(publicKey, 0, encoded, X509_ED25519.length, 32);
            PublicKey key = KeyFactory.getInstance("Ed25519", edProvider()).generatePublic(new X509EncodedKeySpec(encoded));
            Signature signature = Signature.getInstance("Ed25519", edProvider());
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(sign);
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] rawPublicKey(PublicKey key) {
        byte[] encoded = key.getEncoded();
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    public static byte[] stateInit(byte[] publicKey) {
        byte[] result = new byte[33];
        result[0] = STATE_INIT_VERSION;
        System.arraycopy(publicKey, 0, result, 1, 32);
        return result;
    }

    /** The key that a state init holds, or null when it is no wallet's state init. */
    public static byte[] publicKeyOf(byte[] stateInit) {
        if (stateInit == null || stateInit.length != 33 || stateInit[0] != STATE_INIT_VERSION) {
            return null;
        }
        return Arrays.copyOfRange(stateInit, 1, 33);
    }

    /** User-friendly bounceable address in workchain 0: tag, workchain, hash, CRC16, base64url. */
    public static String addressOf(byte[] stateInit) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(stateInit);
            byte[] raw = new byte[36];
            raw[0] = 0x11;
            raw[1] = 0;
            System.arraycopy(hash, 0, raw, 2, 32);
            int crc = crc16(raw, 34);
            raw[34] = (byte) (crc >> 8);
            raw[35] = (byte) crc;
            return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
