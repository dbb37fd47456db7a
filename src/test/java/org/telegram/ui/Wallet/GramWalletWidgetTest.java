/*
 * Tests the wallet widget sheet that a bot opens for a transfer or data-signing request. setUp
 * starts LaunchActivity, imports a wallet from 24 random words for account 0, credits it 10 GRAM
 * on WalletServer and waits until the wallet reports that balance. Each test builds a request and
 * opens it through GramWalletWidget.open with a delegate that records every outcome in outcomes.
 * It then presses a sheet button and checks the recorded outcome and the server balances. Requests
 * refused inside open report badRequest at once, without showing a new dialog.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.telegram.Await;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.WalletServer;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GramWalletWidgetTest {

    /**
     * Base units per GRAM; amounts in requests are strings of these units, so 3 * GRAM is
     * 3000000000.
     */
    private static final long GRAM = 1_000_000_000L;

    private Activity activity;
    private GramWallet wallet;
    private TLRPC.User bot;
    /**
     * Delegate callbacks in call order: the query object for a sent outcome, and the strings
     * "rejected", "badRequest" or "failed" for the others.
     */
    private final ArrayList<Object> outcomes = new ArrayList<>();
    private final GramWalletWidget.Delegate delegate = new GramWalletWidget.Delegate() {
        @Override public void sendOutcome(TLRPC.WidgetQueryType query) { outcomes.add(query); }
        @Override public void rejected() { outcomes.add("rejected"); }
        @Override public void badRequest() { outcomes.add("badRequest"); }
        @Override public void failed() { outcomes.add("failed"); }
    };


    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        wallet = GramWallet.getInstance(0);
        String[] words = new String[24];
        // Math.random makes the words differ on every run.
        for (int i = 0; i < words.length; i++) words[i] = "word" + i + Math.random();
        wallet.importWallet(words);
        WalletServer.deposit(wallet.getAddress(), 10 * GRAM);
        // The deposit is made on the server side, so the cached state is invalidated and the test
        // waits for the wallet to load the 10 GRAM balance.
        wallet.invalidateState();
        Await.until(() -> wallet.isReady() && wallet.getBalance() == 10 * GRAM);
        bot = new TLRPC.User();
        bot.id = 42;
        bot.first_name = "Shop";
        bot.username = "shopbot";
        bot.bot = true;
    }

    /**
     * An address derived through stateInit and addressOf from a random 32-byte key, new on each
     * call.
     */
    private static String someAddress() {
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        return GramWallet.addressOf(GramWallet.stateInit(key));
    }

    /**
     * Builds {"transaction":{"valid_until":...,"messages":[{"address","amount"},...]}} from
     * address and amount pairs. validUntil is in seconds from the connection's current time, so
     * 300 gives five minutes and -5 an already expired request.
     */
    private JSONObject transfer(int validUntil, String... addressAmount) throws Exception {
        JSONArray messages = new JSONArray();
        for (int i = 0; i < addressAmount.length; i += 2) {
            messages.put(new JSONObject().put("address", addressAmount[i]).put("amount", addressAmount[i + 1]));
        }
        int deadline = ConnectionsManager.getInstance(0).getCurrentTime() + validUntil;
        return new JSONObject().put("transaction", new JSONObject().put("valid_until", deadline).put("messages", messages));
    }

    /**
     * The most recently shown dialog, which must exist.
     */
    private Dialog sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Depth-first, each parent before its children.
     */
    private static void collect(View view, ArrayList<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Joins the text of every TextView in the sheet, one per line, for contains checks.
     */
    private String text(Dialog dialog) {
        ArrayList<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        StringBuilder out = new StringBuilder();
        for (View v : views) if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }

    /**
     * Buttons are counted in tree order; the tests press index 0 to decline and index 1 to
     * confirm.
     */
    private ButtonWithCounterView button(Dialog dialog, int index) {
        ArrayList<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        ArrayList<ButtonWithCounterView> buttons = new ArrayList<>();
        for (View v : views) if (v instanceof ButtonWithCounterView) buttons.add((ButtonWithCounterView) v);
        return buttons.get(index);
    }

    /**
     * Opens the sheet, which must appear at once, then advances the looper 800 ms before any
     * button is used.
     */
    private Dialog openAndPassGuard(JSONObject request) {
        GramWalletWidget.open(activity, 0, bot, request, null, delegate);
        Dialog dialog = sheet();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        return dialog;
    }

    @Test
    public void confirmedTwoMessageTransferIsSentAndReported() throws Exception {
        String first = someAddress(), second = someAddress();
        // Two messages of 1 and 2 GRAM: the sheet must show both short addresses and a 3 GRAM
        // debit.
        Dialog dialog = openAndPassGuard(transfer(300, first, Long.toString(GRAM), second, Long.toString(2 * GRAM)));
        String shown = text(dialog);
        assertTrue(shown.contains(GramWalletTonConnect.shortAddress(first)));
        assertTrue(shown.contains(GramWalletTonConnect.shortAddress(second)));
        assertTrue(shown.contains(GramWalletTonConnect.formatCardDebit(3 * GRAM).toString()));
        ButtonWithCounterView confirm = button(dialog, 1);
        assertTrue(confirm.isEnabled());
        // Confirming sends the transfer: the sender's server balance drops from 10 to exactly 7
        // GRAM, and the second address holds 2 GRAM.
        confirm.performClick();
        Await.until(() -> !outcomes.isEmpty());
        TLRPC.TL_widgetQueryTypeSentTransaction sent = (TLRPC.TL_widgetQueryTypeSentTransaction) outcomes.get(0);
        assertNotNull(sent.msg_hash);
        assertEquals(7 * GRAM, WalletServer.balance(wallet.getAddress()));
        assertEquals(2 * GRAM, WalletServer.balance(second));
        Await.until(() -> wallet.getBalance() == 7 * GRAM);
        // After a send the sheet is closed and exactly one outcome has been reported.
        assertTrue(!dialog.isShowing());
        assertEquals(1, outcomes.size());
    }

    @Test
    public void declineRejectsAndEmptyAddressIsBadRequest() throws Exception {
        Dialog dialog = openAndPassGuard(transfer(300, someAddress(), "5"));
        // Button 0 declines, which is reported as rejected.
        button(dialog, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("rejected", outcomes.get(0));

        outcomes.clear();
        Dialog before = ShadowDialog.getLatestDialog();
        // An empty address is refused inside open: badRequest arrives at once and no new dialog is
        // shown.
        GramWalletWidget.open(activity, 0, bot, transfer(300, "", "5"), null, delegate);
        assertEquals("badRequest", outcomes.get(0));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void signDataReturnsSignatureOfTheWalletKey() throws Exception {
        JSONObject payload = new JSONObject().put("type", "text").put("text", "I agree");
        // A signData request with a text payload; the sheet must show that text.
        Dialog dialog = openAndPassGuard(new JSONObject().put("method", "signData").put("payload", payload));
        assertTrue(text(dialog).contains("I agree"));
        button(dialog, 1).performClick();
        Await.until(() -> !outcomes.isEmpty());
        TLRPC.TL_widgetQueryTypeSignData signed = (TLRPC.TL_widgetQueryTypeSignData) outcomes.get(0);
        // The outcome carries JSON with payload, domain, timestamp and a Base64 signature. The
        // test rebuilds the signed message with signDataMessage and checks the signature against
        // the SHA-256 digest, using the wallet's public key.
        JSONObject data = new JSONObject(signed.sign_data.data);
        byte[] message = WalletEngine2.signDataMessage(wallet.getAddress(), data.getJSONObject("payload"), data.getString("domain"), data.getInt("timestamp"));
        byte[] signature = Base64.decode(data.getString("signature"), Base64.DEFAULT);
        assertTrue(GramWallet.verify(wallet.getPublicKey(), MessageDigest.getInstance("SHA-256").digest(message), signature));
        // Flipping the last bit of the message must make the check fail.
        message[message.length - 1] ^= 1;
        assertTrue(!GramWallet.verify(wallet.getPublicKey(), MessageDigest.getInstance("SHA-256").digest(message), signature));
    }

    @Test
    public void expiredRequestAndAmountOverBalance() throws Exception {
        // A valid_until 5 s in the past is refused inside open as badRequest.
        GramWalletWidget.open(activity, 0, bot, transfer(-5, someAddress(), "5"), null, delegate);
        assertEquals("badRequest", outcomes.get(0));

        outcomes.clear();
        // 20 GRAM against a 10 GRAM balance still opens the sheet. It shows the not-enough and
        // top-up strings, keeps confirm enabled and reports nothing.
        Dialog dialog = openAndPassGuard(transfer(300, someAddress(), Long.toString(20 * GRAM)));
        ButtonWithCounterView confirm = button(dialog, 1);
        assertTrue(text(dialog).contains(activity.getString(org.telegram.messenger.R.string.WalletNotEnoughGram)));
        assertTrue(text(dialog).contains(activity.getString(org.telegram.messenger.R.string.WalletTopUp)));
        assertTrue(confirm.isEnabled());
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void serverRefusalIsBadRequestAndNoNetworkIsFailed() throws Exception {
        Dialog dialog = openAndPassGuard(transfer(300, someAddress(), Long.toString(GRAM)));
        // Taking the 10 GRAM back on the server after the sheet opened makes the send get refused,
        // which is reported as badRequest, not failed.
        WalletServer.deposit(wallet.getAddress(), -10 * GRAM);
        button(dialog, 1).performClick();
        Await.until(() -> !outcomes.isEmpty());
        assertEquals("badRequest", outcomes.get(0));

        outcomes.clear();
        // Restores the server balance for the second case.
        WalletServer.deposit(wallet.getAddress(), 10 * GRAM);
        dialog = openAndPassGuard(transfer(300, someAddress(), Long.toString(GRAM)));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the send is reported as failed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button(dialog, 1).performClick();
        Await.until(() -> !outcomes.isEmpty());
        assertEquals("failed", outcomes.get(0));
        assertNull(null);
    }
}
