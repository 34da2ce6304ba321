/*
 * Handles the result of starting a Branch session. On success it asks Branch to load reward
 * credits and hands itself to BranchStateListener, which reads credits from the same Branch
 * instance. It also logs the credit history and the referring deep-link parameters.
 */
package com.solvira.activity;

import android.util.Log;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONArray;
import org.json.JSONObject;

class BranchInitListener implements Branch.BranchReferralInitListener {

    /**
     * Shared with BranchStateListener, which reads getCredits from it once loadRewards reports
     * back.
     */
    final Branch branch;

    BranchInitListener(GifScreen mainActivity, Branch branch) {
        this.branch = branch;
    }

    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {

        // On an error nothing is loaded or logged.
        if (error == null) {
            branch.loadRewards(new BranchStateListener(this));
            branch.getCreditHistory(new Branch.BranchListResponseListener() {
                @Override
                public void onReceivingResponse(JSONArray list, BranchError error) {
                    Log.e("MyApp", error == null ? list.toString() : error.getMessage());
                }
            });
            Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
        }
    }
}
