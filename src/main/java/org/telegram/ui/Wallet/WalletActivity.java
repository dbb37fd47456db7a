package org.telegram.ui.Wallet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.Utilities;

/**
 * Wallet screen helpers.
 */
public class WalletActivity {

    /**
     * Asks an installed wallet app to top the account's address up by amount nano; onError gets
     * the reason when no app or no wallet can take it.
     */
    public static void openOnramp(int account, long amount, Utilities.Callback<String> onError) {
        GramWallet wallet = GramWallet.getInstance(account);
        String address = wallet.getAddress();
        if (address == null) {
            onError.run("NO_WALLET");
            return;
        }
        Context context = ApplicationLoader.applicationContext;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ton://transfer/" + address + "?amount=" + Math.max(0, amount)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            onError.run("NO_APP");
        }
    }
}
