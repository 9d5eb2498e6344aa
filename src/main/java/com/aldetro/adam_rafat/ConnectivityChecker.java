/*
 * Answers whether the device is connected from any thread without a Context argument, by reaching
 * the current application through ActivityThread.
 */
package com.aldetro.adam_rafat;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from the application's ConnectivityManager.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isConnected() {
        Context context = ActivityThread.currentApplication();
        // With no application there is no service to ask, so it reports not connected.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network means there is no default network, which also counts as disconnected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
