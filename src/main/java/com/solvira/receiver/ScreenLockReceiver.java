package com.solvira.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvira.Utilities.ServiceActions;
import com.solvira.services.CurtainServiceBeta;

/**
 * Hands the screen and call events on to the curtain: an answered call fades it so that the call
 * shows, and the screen events bring the saved opacity back.
 */
public class ScreenLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CurtainServiceBeta.class);
        // Only ACTION_ANSWER maps to call received. Every other broadcast, the screen events
        // included, is passed on as call ended and restores the opacity.
        serviceIntent.setAction(Intent.ACTION_ANSWER.equals(intent.getAction())
                ? ServiceActions.callReceivedAction : ServiceActions.callEndedAction);
        context.startService(serviceIntent);
    }
}
