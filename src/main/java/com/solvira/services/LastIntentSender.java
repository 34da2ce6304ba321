/*
 * Rebroadcasts the action of each intent it receives as a new broadcast.
 */
package com.solvira.services;

import android.app.IntentService;
import android.content.Intent;

public class LastIntentSender extends IntentService {


    public LastIntentSender() {
        super("lastintent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras and data are not copied.
        Intent lastIntent = new Intent(intent.getAction());
        sendBroadcast(lastIntent);
    }
}
