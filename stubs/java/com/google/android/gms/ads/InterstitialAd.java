/*
 * Stand-in for AdMob's interstitial ad (no ad service can be reached here): loaded once loadAd is
 * called, and shown as a plain placeholder dialog.
 */
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once; AdMob loads over the network.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        new AlertDialog.Builder(context).setTitle("Ad").setMessage(adUnitId).setPositiveButton("Close", null).show();
    }
}
