/*
 * Forwards each broadcast it receives to the one listener given at construction, without reading
 * the intent, so which broadcasts arrive depends on the filter it is registered with.
 */
package com.solvira.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the store announces changed purchases
 * (com.android.vending.billing.PURCHASES_UPDATED).
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface Listener {
        void onBroadcastReceived();
    }

    private final Listener listener;

    public IabBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived();
    }
}
