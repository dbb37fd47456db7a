/*
 * Runs a bot widget's wallet request from start to finish. The steps are: wait for the account's
 * wallet to be ready, validate the JSON request, build a review sheet for either a transfer or a
 * data signature, then unlock the secret phrase and report one result. Each sheet is tracked by a
 * Window, which holds the closed, settled and busy flags. Confirm, decline, dismissal and network
 * callbacks all pass through Window.finish or Window.close. These report to the delegate at most
 * once. The once wrapper adds a second single-answer guard on top.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

// Shows the local wallet's review sheet for a bot's widget request (a transfer or a data signature)
// and reports exactly one outcome to the delegate.
public final class GramWalletWidget {
    
    /**
     * A tap-guard window after the sheet opens. Taps on the buttons are ignored during it, and
     * tapping outside does not dismiss the sheet until it ends.
     */
    private static final long TAP_GUARD_MS = 700L;
    /**
     * How long open() waits for the wallet to become ready before it gives up and reports
     * badRequest.
     */
    private static final long READY_WAIT_MS = 10000L;
    /**
     * Holds each pending open callback from the time it is queued until its ready-wait timeout
     * runs on the UI thread.
     */
    private static final ArrayList<Runnable> waiting = new ArrayList<>();

    
    private GramWalletWidget() {
    
    }

    /**
     * The opened flag is shared by the ready callback and the timeout, so whichever runs first
     * wins and the other does nothing. If the wallet becomes ready after the 10 s timeout has
     * already reported badRequest, openNow sees opened set and shows nothing. The delegate is
     * wrapped with once() so that no later path can answer twice.
     */
    public static void open(Context context, int account, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        Delegate single = once(delegate);
        GramWallet wallet = GramWallet.getInstance(account);
        boolean[] opened = {false};
        Runnable openNow = () -> {
            if (opened[0]) {
                return;
            }
            opened[0] = true;
            show(context, account, bot, request, resourcesProvider, single);
        };
        if (wallet.isReady()) {
            openNow.run();
            return;
        }

        // The timeout is always scheduled when the wallet is not yet ready. It checks opened
        // rather than being cancelled, so it also runs harmlessly after a successful open.
        waiting.add(openNow);
        wallet.whenReady(openNow);
        AndroidUtilities.runOnUIThread(() -> {
            waiting.remove(openNow);
            if (opened[0]) {
                return;
            }
            opened[0] = true;
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            single.badRequest();
        }, READY_WAIT_MS);
    }

    /**
     * Re-reads the wallet on the UI thread, because address, key or engine can still be null even
     * after readiness. Any of those missing ends with badRequest.
     */
    private static void show(Context context, int account, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        GramWallet wallet = GramWallet.getInstance(account);
        String address = wallet.getAddress();
        byte[] publicKey = wallet.getPublicKey();
        WalletEngine2 engine = wallet.tonConnectEngine();
        if (address == null || publicKey == null || engine == null) {
            BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
            delegate.badRequest();
            return;
        }
        // Server-synchronised time, so an expired validUntil is judged against the server clock
        // rather than the device clock.
        int now = ConnectionsManager.getInstance(account).getCurrentTime();
        try {
            // Only the exact method "signData" takes the signing path. Any other or missing method
            // is treated as a transaction request. Validation exceptions and a missing payload or
            // transaction object fall into the catch below and report badRequest.
            if ("signData".equals(request.optString("method"))) {
                JSONObject data = request.getJSONObject("payload");
                GramWalletTonConnect.validateSignData(data, address);
                // The public key is cloned so that the later sameWallet check compares against
                // this snapshot, not against an array the wallet might reuse.
                showSignData(context, account, bot, data, address, publicKey.clone(), resourcesProvider, delegate);
            } else {
                JSONObject value = request.getJSONObject("transaction");
                GramWalletTonConnect.validateTransaction(value, address, now);
                GramWalletTonConnect.Transaction transaction = new GramWalletTonConnect.Transaction(value);
                showTransaction(context, account, bot, transaction, address, publicKey.clone(), resourcesProvider, delegate);
            }
        } catch (Exception error) {
            BulletinFactory.showError(GramWalletTonConnect.exception("widget call", error));
            delegate.badRequest();
        }
    }

    /**
     * Builds the transfer review sheet and runs a fee simulation. The confirm flow is: guard
     * checks, expiry check, unlock phrase, recheck that it is the same wallet, compute stateInit
     * off the UI thread, prepare the signed transfer, then hand off to send().
     */
    private static void showTransaction(
            Context context,
            int account,
            TLRPC.User bot,
            GramWalletTonConnect.Transaction transaction,
            String address,
            byte[] publicKey,
            Theme.ResourcesProvider resourcesProvider,
            Delegate delegate
    ) {
        GramWallet wallet = GramWallet.getInstance(account);
        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider).setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        CharSequence header = LocaleController.formatSpannable(R.string.WalletAppRequestsTransfer, UserObject.getUserName(bot));
        addBotHeader(context, content, bot, header, resourcesProvider);
        WalletCardComponent card = new WalletCardComponent(context, false, R.drawable.wallet_card_info, 24);
        card.getCardHolderView().setMaxLines(2);
        card.getCardHolderView().setSingleLine(false);
        // The card shows only the first message's destination. The actions list below shows every
        // message.
        card.setCardHolder(WalletImportFragment.formatAddressTwoLines(transaction.messages.get(0).address));
        card.getBalanceView().setText(GramWalletTonConnect.formatCardDebit(transaction.total));
        card.getUsdBalanceView().setText(wallet.formatCurrency(transaction.total));
        content.addView(card, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        LinearLayout actions = GramWalletTonConnect.transactionBlock(context, LocaleController.getString(R.string.WalletActions), resourcesProvider);
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            actions.addView(
                    GramWalletTonConnect.block(
                            context,
                            IconBackgroundColors.BLUE,
                            R.drawable.mini_gram_24,
                            LocaleController.getString(message.payload != null && message.comment == null ? R.string.WalletContractCall : R.string.WalletTransfer),
                            LocaleController.formatSpannable(R.string.WalletTransferTo, GramWalletTonConnect.shortAddress(message.address)),
                            GramWalletTonConnect.actionPrice(-message.amount),
                            message.comment,
                            resourcesProvider
                    ),
                    LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT)
            );
        }
        // Caps the actions list at 240 dp so that long batches scroll instead of pushing the
        // footer off screen.
        ScrollView actionScroll = limited(context, 240);
        actionScroll.addView(actions);
        content.addView(actionScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 6, 12, 0));
        NavBottomSheet.Page page = new NavBottomSheet.Page(context);
        page.getContent().addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        sheet.addPage(page);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        TextView status = GramWalletTonConnect.requestText(context, null, 14, resourcesProvider);
        ThemeBind.textColor(status, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        footer.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 16, 20, 16));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ButtonWithCounterView decline = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        decline.setText(LocaleController.getString(R.string.WalletDecline));
        buttons.addView(decline, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        ButtonWithCounterView confirm = new ButtonWithCounterView(context, resourcesProvider).setRound();
        confirm.setText(LocaleController.getString(R.string.WalletConfirm));
        buttons.addView(confirm, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        sheet.setFixedFooter(footer);
        Window window = new Window(sheet, delegate);

        // 0 = loading, 1 = ready to confirm, 2 = not enough balance, 3 = simulation failed
        int[] mode = {0};
        Runnable[] simulate = new Runnable[1];
        // Recomputes both buttons from mode, busy and the tap guard. In mode 2 confirm is
        // relabelled as Top Up and stays enabled. In modes 0 and 3 confirm is disabled. The guard
        // value is used here, so during the first 700 ms both buttons are disabled until
        // onGuardPassed calls this again.
        Runnable sync = () -> {
            boolean guarded = window.guarded();
            confirm.setText(LocaleController.getString(mode[0] == 2 ? R.string.WalletTopUp : R.string.WalletConfirm));
            confirm.setEnabled(!guarded && !window.busy && (mode[0] == 1 || mode[0] == 2));
            decline.setEnabled(!guarded && !window.busy);
        };
        // Restarts the fee preview. It shows a loading placeholder in the fee line and then sets
        // mode from the result. It skips when the sheet is closed or a send is in progress, so a
        // balance update cannot reset mode during confirmation.
        simulate[0] = () -> {
            if (window.closed || window.busy) {
                return;
            }
            mode[0] = 0;
            SpannableStringBuilder loading = new SpannableStringBuilder(" ");
            loading.setSpan(new LoadingSpan(status, AndroidUtilities.dp(80)), 0, loading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            status.setText(LocaleController.formatSpannable(R.string.WalletFeeAmount, loading));
            sync.run();
            WalletEngine2 engine = wallet.tonConnectEngine();
            if (engine == null) {
                mode[0] = 3;
                status.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                sync.run();
                return;
            }
            engine.previewTonConnect(transaction, (preview, error) -> {
                if (window.closed || window.busy) {
                    return;
                }
                // A failed or incomplete trace is read as low balance only when the balance is
                // below the total. For example, with total 2000 and balance 1500 it becomes mode
                // 2. Otherwise it is a generic simulation failure and the error is logged.
                if (preview == null || !preview.traceSucceeded || preview.traceIncomplete) {
                    if (wallet.getBalance() < transaction.total) {
                        mode[0] = 2;
                        status.setText(LocaleController.getString(R.string.WalletNotEnoughGram));
                    } else {
                        mode[0] = 3;
                        status.setText(LocaleController.getString(R.string.WalletTransactionSimulationFailed));
                        if (error != null) {
                            GramWalletTonConnect.log("widget preview", error);
                        }
                    }
                } else {
                    mode[0] = 1;
                    // The fiat amount may be empty, for example when no rate is known. In that
                    // case only the gram fee is shown.
                    CharSequence gram = GramWallet.formatGramCapital(preview.fee, true);
                    CharSequence fiat = wallet.formatCurrency(preview.fee, true);
                    status.setText(TextUtils.isEmpty(fiat) ? LocaleController.formatSpannable(R.string.WalletFeeAmount, gram) : LocaleController.formatSpannable(R.string.WalletFeeAmountWithCurrency, gram, fiat));
                }
                sync.run();
            });
        };
        // Reruns the simulation on wallet updates only while the sheet is waiting for a top-up and
        // the balance now covers the total. Other modes ignore updates.
        NotificationCenter.NotificationCenterDelegate walletDelegate = (id, eventAccount, args) -> {
            if (mode[0] == 2 && wallet.getBalance() >= transaction.total) {
                simulate[0].run();
            }
        };
        NotificationCenter.getInstance(account).addObserver(walletDelegate, NotificationCenter.walletUpdate);
        // Unregisters the observer when the window closes, so that a dismissed sheet no longer
        // reacts to wallet updates.
        window.onClose = () -> NotificationCenter.getInstance(account).removeObserver(walletDelegate, NotificationCenter.walletUpdate);
        window.onGuardPassed = sync;
        decline.setOnClickListener(view -> {
            if (window.guarded()) {
                return;
            }
            if (window.busy) {
                return;
            }
            window.finish(Delegate::rejected);
        });
        confirm.setOnClickListener(view -> {
            if (window.guarded()) {
                return;
            }
            if (window.busy) {
                return;
            }
            if (mode[0] == 2) {
                // Opens top-up for the shortfall. With total 2000 and balance 1500 this asks for
                // 500. The sheet stays open and the walletUpdate observer reruns the preview once
                // the funds arrive.
                WalletActivity.openOnramp(account, transaction.total - wallet.getBalance(), error -> {});
                return;
            } else if (mode[0] != 1) {
                return;
            }

            ConnectionsManager connections = ConnectionsManager.getInstance(account);
            // A validUntil of 0 means no expiry. The check is repeated here because the user may
            // wait on the sheet past the deadline that show() validated.
            if (transaction.validUntil != 0 && transaction.validUntil <= connections.getCurrentTime()) {
                BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetRequestExpired));
                window.finish(Delegate::badRequest);
                return;
            }

            // busy blocks both buttons and the simulation, and it makes canDismiss refuse
            // dismissal until the send finishes or fails.
            window.busy = true;
            confirm.setLoading(true);
            sync.run();
            // Returns the sheet to an interactive state after a recoverable failure, such as a
            // locked or cancelled phrase or a missing engine. It does not answer the delegate, so
            // the user can retry.
            Utilities.Callback<String> stop = error -> {
                window.busy = false;
                confirm.setLoading(false);
                if (error != null) {
                    BulletinFactory.showError(error, sheet.topBulletinContainer, resourcesProvider);
                }
                sync.run();
            };
            wallet.getSecretPhrase(true, false, (borrowed, secretError) -> {
                if (window.closed) {
                    return;
                }
                if (borrowed == null || secretError != null) {
                    stop.run(secretError);
                    return;
                } else if (!sameWallet(wallet, address, publicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    window.finish(Delegate::badRequest);
                    return;
                }
                WalletEngine2 signer = wallet.tonConnectEngine();
                if (signer == null) {
                    stop.run(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    return;
                }

                // Works on a copy of the borrowed phrase. The copy is closed in the finally block
                // below, even when the window closed meanwhile.
                GramWallet.SecretPhrase phrase = borrowed.copy();
                Utilities.globalQueue.postRunnable(() -> {
                    // Deriving stateInit runs on the background queue. It may return null, and the
                    // outcome then omits the key fields.
                    byte[] stateInit = stateInit(phrase, address, publicKey);
                    AndroidUtilities.runOnUIThread(() -> {
                        try {
                            if (window.closed) {
                                return;
                            }
                            signer.prepareTonConnectTransfer(
                                    phrase,
                                    transaction,
                                    "widget:" + bot.id + ":" + Utilities.random.nextLong(),
                                    (transfer, error) -> send(account, wallet, sheet, window, transfer, error, address, publicKey, stateInit, resourcesProvider)
                            );
                        } finally {
                            phrase.close();
                        }
                    });
                });
            });
        });
        // Shows the sheet with the tap guard, then starts the first fee preview straight away in
        // loading mode.
        showGuarded(sheet, window);
        simulate[0].run();
    }

    /**
     * Sends the prepared transfer and maps the server reply to one outcome. A sent-transaction
     * update with a non-empty hash reports sendOutcome. A 400 RPC error reports badRequest. Any
     * other missing result reports failed.
     */
    private static void send(
            int account,
            GramWallet wallet,
            BottomSheet sheet,
            Window window,
            TL_wallet.sendTransfer request,
            String error,
            String address,
            byte[] publicKey,
            byte[] stateInit,
            Theme.ResourcesProvider resourcesProvider
    ) {
        // Returns early only when the sheet was closed with no confirm in flight. While busy is
        // set the transfer still goes out and its result is reported.
        if (window.closed && !window.busy) {
            return;
        } else if (request == null) {
            BulletinFactory.showError(error != null ? error : LocaleController.getString(R.string.WalletTransactionSimulationFailed));
            window.finish(Delegate::badRequest);
            return;
        }
        ConnectionsManager.getInstance(account).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, rpcError) -> {
            TL_update.TL_updateSentWalletTransaction sent = null;
            if (response != null) {
                // The sent update may be the single update or one inside the updates list. When
                // several match, the last one in the list wins.
                if (response.update instanceof TL_update.TL_updateSentWalletTransaction) {
                    sent = (TL_update.TL_updateSentWalletTransaction) response.update;
                }
                for (TLRPC.Update update : response.updates) {
                    if (update instanceof TL_update.TL_updateSentWalletTransaction) {
                        sent = (TL_update.TL_updateSentWalletTransaction) update;
                    }
                }
                // The whole response is still fed to the normal update pipeline on the stage
                // queue, so the wallet state sees the new transaction.
                Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(account).processUpdates(response, false));
            }
            if (rpcError != null && "WALLET_KEY_MISMATCH".equals(rpcError.text)) {
                // A key-mismatch error makes the wallet drop its cached state, whatever outcome is
                // reported below.
                wallet.invalidateState();
            }
            if (sent != null && !TextUtils.isEmpty(sent.msg_hash)) {
                TLRPC.TL_widgetQueryTypeSentTransaction outcome = new TLRPC.TL_widgetQueryTypeSentTransaction();
                outcome.wallet = userWallet(wallet, address, publicKey, stateInit);
                outcome.msg_hash = botMessageHash(request, sent.msg_hash);
                window.finish(delegate -> delegate.sendOutcome(outcome));
            } else {
                String message = GramWalletTonConnect.rpc("widget sendTransfer", rpcError);
                BulletinFactory.showError(message);
                window.finish(rpcError != null && rpcError.code == 400 ? Delegate::badRequest : Delegate::failed);
            }
        });
    }

    /**
     * Prefers the normalized hash of the signed message, converted from hex to unwrapped Base64.
     * For example, hex "0aff" becomes bytes 0x0a 0xff and then "Cv8=". It falls back to the
     * server's msg_hash unchanged when no normalized hash can be derived.
     */
    private static String botMessageHash(TL_wallet.sendTransfer request, String sent) {
        String normal = WalletMessageHash.normalized(request.data_normal);
        return normal != null ? Base64.encodeToString(Utilities.hexToBytes(normal), Base64.NO_WRAP) : sent;
    }

    /**
     * Builds the signing sheet. Text payloads are shown in monospace under a blue heading. Any
     * other type gets a red binary-data heading and a warning instead of its contents. Signing
     * happens on the background queue after the phrase is unlocked and the same wallet is
     * confirmed.
     */
    private static void showSignData(
            Context context,
            int account,
            TLRPC.User bot,
            JSONObject payload,
            String address,
            byte[] publicKey,
            Theme.ResourcesProvider resourcesProvider,
            Delegate delegate
    ) {
        GramWallet wallet = GramWallet.getInstance(account);
        boolean text = "text".equals(payload.optString("type"));
        NavBottomSheet sheet = new NavBottomSheet(context, resourcesProvider).setBackgroundOverride(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addBotHeader(context, content, bot, LocaleController.formatSpannable(R.string.WalletAppRequestsSignature, UserObject.getUserName(bot)), resourcesProvider);
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        value.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        ThemeBind.fillBackground(
                value,
                Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)),
                ThemeBind.of(Theme.key_windowBackgroundWhite),
                resourcesProvider
        );
        TextView heading = GramWalletTonConnect.requestText(context, LocaleController.getString(text ? R.string.WalletSigningData : R.string.WalletBinaryData), 14, resourcesProvider);
        heading.setGravity(Gravity.LEFT);
        heading.setTypeface(AndroidUtilities.bold());
        ThemeBind.textColor(heading, text ? Theme.key_windowBackgroundWhiteBlueHeader : Theme.key_text_RedBold, resourcesProvider);
        value.addView(heading, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, text ? 12 : 4));
        TextView textView = GramWalletTonConnect.requestText(context, text ? payload.optString("text") : LocaleController.getString(R.string.WalletBinaryDataWarning), text ? 14 : 16, resourcesProvider);
        textView.setGravity(Gravity.LEFT);
        if (text) {
            textView.setTypeface(Typeface.MONOSPACE);
        }
        value.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // The payload box is capped at 320 dp so that long text scrolls inside the sheet.
        ScrollView scroll = limited(context, 320);
        scroll.addView(value);
        content.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 4, 12, 0));
        NavBottomSheet.Page page = new NavBottomSheet.Page(context);
        page.getContent().addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        sheet.addPage(page);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        if (text) {
            TextView note = GramWalletTonConnect.requestText(context, LocaleController.getString(R.string.WalletReviewSigningData), 14, resourcesProvider);
            note.setGravity(Gravity.LEFT);
            ThemeBind.textColor(note, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
            footer.addView(note, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 36, 12, 36, 0));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ButtonWithCounterView decline = new ButtonWithCounterView(context, resourcesProvider).setRound().setNeutral();
        decline.setText(LocaleController.getString(R.string.Cancel));
        ButtonWithCounterView sign = new ButtonWithCounterView(context, resourcesProvider).setRound();
        sign.setText(LocaleController.getString(R.string.WalletSign));
        buttons.addView(decline, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        buttons.addView(sign, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        sheet.setFixedFooter(footer);
        Window window = new Window(sheet, delegate);
        // Unlike the transfer sheet there is no simulation, so both buttons depend only on the tap
        // guard and busy.
        Runnable sync = () -> {
            boolean guarded = window.guarded();
            sign.setEnabled(!guarded && !window.busy);
            decline.setEnabled(!guarded && !window.busy);
        };
        window.onGuardPassed = sync;
        decline.setOnClickListener(view -> {
            if (window.guarded()) {
                return;
            }
            if (window.busy) {
                return;
            }
            window.finish(Delegate::rejected);
        });
        sign.setOnClickListener(view -> {
            if (window.guarded()) {
                return;
            }
            if (window.busy) {
                return;
            }
            window.busy = true;
            sign.setLoading(true);
            sync.run();
            wallet.getSecretPhrase(true, false, (borrowed, secretError) -> {
                if (window.closed) {
                    return;
                }
                // A null phrase with no error is treated as a silent cancel. The sheet is
                // re-enabled without a message.
                if (borrowed == null || secretError != null) {
                    window.busy = false;
                    sign.setLoading(false);
                    if (secretError != null) {
                        BulletinFactory.showError(secretError, sheet.topBulletinContainer, resourcesProvider);
                    }
                    sync.run();
                    return;
                } else if (!sameWallet(wallet, address, publicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletWidgetNoWallet));
                    window.finish(Delegate::badRequest);
                    return;
                }
                GramWallet.SecretPhrase phrase = borrowed.copy();
                // Timestamp and domain are captured on the UI thread before the background work.
                // The domain is "bot" followed by the bot id, for example "bot123".
                int timestamp = ConnectionsManager.getInstance(account).getCurrentTime();
                String domain = "bot" + bot.id;
                Utilities.globalQueue.postRunnable(() -> {
                    JSONObject result = null;
                    byte[] stateInit = null;
                    String error = null;
                    try {
                        // signData and stateInit each get their own fresh session. A failure in
                        // either one leaves result null or records the error, and the phrase copy
                        // is closed in every case.
                        result = WalletEngine2.signData(phrase, signingSession(), address, publicKey, payload, domain, timestamp);
                        stateInit = stateInit(phrase, address, publicKey);
                    } catch (Exception exception) {
                        error = GramWalletTonConnect.exception("widget sign data", exception);
                    } finally {
                        phrase.close();
                    }
                    // Effectively final copies so that the UI-thread lambda can capture the
                    // background results.
                    JSONObject signed = result;
                    byte[] stateInitCopy = stateInit;
                    String message = error;
                    AndroidUtilities.runOnUIThread(() -> {
                        // Any signing failure ends the request with badRequest. A stateInit
                        // failure alone does not, because it only leaves stateInit null.
                        if (signed == null) {
                            BulletinFactory.showError(message);
                            window.finish(Delegate::badRequest);
                            return;
                        }
                        TLRPC.TL_widgetQueryTypeSignData outcome = new TLRPC.TL_widgetQueryTypeSignData();
                        outcome.wallet = userWallet(wallet, address, publicKey, stateInitCopy);
                        outcome.sign_data = new TLRPC.TL_dataJSON();
                        outcome.sign_data.data = signed.toString();
                        window.finish(d -> d.sendOutcome(outcome));
                    });
                });
            });
        });
        showGuarded(sheet, window);
        sync.run();
    }

    /**
     * Builds a one-off session. The client id is 32 random bytes as lowercase hex, which is 64
     * characters, and the nonce is 32 random bytes. Each call produces new values.
     */
    private static TL_wallet.tonConnectSession signingSession() {
        TL_wallet.tonConnectSession value = new TL_wallet.tonConnectSession();
        byte[] id = new byte[32];
        Utilities.random.nextBytes(id);
        value.dapp_client_id = Utilities.bytesToHex(id).toLowerCase(Locale.ROOT);
        value.nonce = new byte[32];
        Utilities.random.nextBytes(value.nonce);
        return value;
    }

    /**
     * Address and balance are always filled in. The public key and state init are added only as a
     * pair, when stateInit was derived.
     */
    private static TLRPC.TL_userWallet userWallet(GramWallet wallet, String address, byte[] publicKey, byte[] stateInit) {
        TLRPC.TL_userWallet result = new TLRPC.TL_userWallet();
        result.address = address;
        result.balance = wallet.getBalance();
        if (publicKey != null && stateInit != null) {
            result.public_key = publicKey;
            result.state_init = stateInit;
        }
        return result;
    }

    /**
     * Asks the engine for account data and decodes its Base64 walletStateInit. Any JSON, decode or
     * engine exception is logged and turns into null rather than failing the request.
     */
    private static byte[] stateInit(GramWallet.SecretPhrase phrase, String address, byte[] publicKey) {
        try {
            JSONObject crypto = WalletEngine2.tonConnectCrypto(phrase, signingSession(), address, publicKey, new JSONObject().put("account", true));
            return Base64.decode(crypto.getJSONObject("account").getString("walletStateInit"), Base64.NO_WRAP);
        } catch (Exception error) {
            FileLog.e(error);
            return null;
        }
    }

    /**
     * True only when both the address and the key bytes still match the snapshot taken when the
     * sheet opened. Both comparisons treat null safely.
     */
    private static boolean sameWallet(GramWallet wallet, String address, byte[] publicKey) {
        return Objects.equals(address, wallet.getAddress()) && Arrays.equals(publicKey, wallet.getPublicKey());
    }

    private static void addBotHeader(Context context, LinearLayout parent, TLRPC.User bot, CharSequence title, Theme.ResourcesProvider resourcesProvider) {
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(38));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setInfo(bot);
        avatar.setForUserOrChat(bot, drawable);
        // A 76 dp round avatar. The 38 dp radius is half of that, which makes it a circle.
        parent.addView(avatar, LayoutHelper.createLinear(76, 76, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));
        TextView heading = GramWalletTonConnect.requestText(context, title, 20, resourcesProvider);
        heading.setTypeface(AndroidUtilities.bold());
        parent.addView(heading, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 12, 24, 0));
        String username = UserObject.getPublicUsername(bot);
        // Bots without a public username get a 12 dp spacer instead of the username chip, so the
        // heading keeps the same gap below it.
        if (!TextUtils.isEmpty(username)) {
            parent.addView(GramWalletTonConnect.domainView(context, "@" + username, resourcesProvider), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 36, 6, 36, 12));
        } else {
            parent.addView(new View(context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 12));
        }
    }

    /**
     * A ScrollView that measures no taller than maxDp with AT_MOST. For example, 240 dp at density
     * 3 is 720 px, and if the parent offers only 500 px the view uses at most 500.
     */
    private static ScrollView limited(Context context, int maxDp) {
        return new ScrollView(context) {
            @Override
            protected void onMeasure(int width, int height) {
                super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(height), AndroidUtilities.dp(maxDp)), View.MeasureSpec.AT_MOST));
            }
        };
    }

    /**
     * Outside taps cannot dismiss the sheet at first. canDismiss blocks other dismissals while
     * busy. Any dismissal routes to window.close, which reports rejected if nothing was settled.
     * After 700 ms outside dismissal is re-enabled and the buttons are re-synced, unless the
     * window already closed.
     */
    private static void showGuarded(BottomSheet sheet, Window window) {
        sheet.setCanDismissWithTouchOutside(false);
        sheet.setDelegate(new BottomSheet.BottomSheetDelegate() {
            @Override
            public boolean canDismiss() {
                return !window.busy;
            }
        });
        sheet.setOnDismissListener(dialog -> window.close());
        sheet.show();
        AndroidUtilities.runOnUIThread(() -> {
            if (window.closed) {
                return;
            }
            sheet.setCanDismissWithTouchOutside(true);
            if (window.onGuardPassed != null) {
                window.onGuardPassed.run();
            }
        }, TAP_GUARD_MS);
    }

    /**
     * The first call of any of the four methods is forwarded and every later call is dropped. This
     * holds across paths, such as the ready-wait timeout and the sheet.
     */
    private static Delegate once(Delegate delegate) {
        boolean[] answered = {false};
        return new Delegate() {
            @Override
            public void sendOutcome(TLRPC.WidgetQueryType query) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                delegate.sendOutcome(query);
            }

            @Override
            public void rejected() {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                delegate.rejected();
            }

            @Override
            public void badRequest() {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                delegate.badRequest();
            }

            @Override
            public void failed() {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                delegate.failed();
            }
        };
    }

    /**
     * The four outcomes reported to the caller. Exactly one is expected per open().
     */
    public interface Delegate {
        void sendOutcome(TLRPC.WidgetQueryType query);
        void rejected();
        void badRequest();
        void failed();
    }

    /**
     * Per-sheet state shared by the button handlers, async callbacks and dismissal. settled
     * records that the delegate has been answered. closed records that the sheet was dismissed.
     * busy marks a confirm or sign in progress.
     */
    private static final class Window {
        final BottomSheet sheet;
        final Delegate delegate;
        /**
         * Uptime at construction. It is the reference point for the tap guard, and it is recorded
         * just before showGuarded calls show().
         */
        final long opened = SystemClock.uptimeMillis();
        Runnable onClose;
        Runnable onGuardPassed;
        boolean closed;
        boolean settled;
        boolean busy;

        Window(BottomSheet sheet, Delegate delegate) {
            this.sheet = sheet;
            this.delegate = delegate;
        }

        /**
         * True during the first 700 ms after the window was created, measured with uptime so that
         * wall-clock changes do not affect it.
         */
        boolean guarded() {
            return SystemClock.uptimeMillis() - opened < TAP_GUARD_MS;
        }

        /**
         * Clears busy first so that canDismiss lets the dismissal through. It then answers only if
         * not yet settled. The dismiss triggers close(), which runs onClose and finds the request
         * already settled.
         */
        void finish(Utilities.Callback<Delegate> answer) {
            busy = false;
            if (!settled) {
                settled = true;
                answer.run(delegate);
            }
            if (!closed) {
                sheet.dismiss();
            }
        }

        /**
         * Runs once per window. Dismissal without a prior answer, such as a back press or an
         * outside tap after the guard, is reported as rejected.
         */
        void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (onClose != null) {
                onClose.run();
            }
            if (!settled) {
                settled = true;
                delegate.rejected();
            }
        }
    }
}
