/*
 * Keeps one manager per account, but all accounts share one daemon network thread, so requests run
 * one at a time in submission order. A request first checks connectivity, then goes to
 * WalletServer.handle with the current time in seconds. An RpcException becomes a TL_error with
 * its code and message. The answer and the error are then handed to the callback through the
 * caller's executor.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConnectionsManager {

    private static final ConnectionsManager[] instances = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];
    private static final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "network");
        thread.setDaemon(true);
        return thread;
    });

    private final int account;

    private ConnectionsManager(int account) {
        this.account = account;
    }

    public static synchronized ConnectionsManager getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ConnectionsManager(account);
        }
        return instances[account];
    }

    public int getCurrentTime() {
        // Unix time in whole seconds, truncated.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Sends the request to the server off the caller's thread and hands the answer or the error
     * to the callback through the given executor. Without a network no request goes out.
     */
    @SuppressWarnings("unchecked")
    public <R extends TLObject> void sendRequestTyped(TLMethod<R> request, Executor executor, Utilities.Callback2<R, TLRPC.TL_error> callback) {
        network.execute(() -> {
            R response = null;
            TLRPC.TL_error error = null;
            if (!isConnected()) {
                // With no connection the callback gets a null answer and code -1.
                error = new TLRPC.TL_error(-1, "NETWORK_UNAVAILABLE");
            } else {
                try {
                    // The cast is unchecked and relies on the handler returning the type the
                    // method names; any exception other than RpcException leaves this task, and
                    // the callback is not called.
                    response = (R) WalletServer.handle(request, getCurrentTime());
                } catch (WalletServer.RpcException e) {
                    error = new TLRPC.TL_error(e.code, e.getMessage());
                }
            }
            // Copies into effectively final locals so the callback lambda can capture them.
            R answer = response;
            TLRPC.TL_error rpcError = error;
            executor.execute(() -> callback.run(answer, rpcError));
        });
    }

    private static boolean isConnected() {
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            // Before ApplicationLoader sets the context, the device is treated as connected.
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
