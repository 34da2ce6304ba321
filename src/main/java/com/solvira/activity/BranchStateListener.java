package com.solvira.activity;

import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.KurtainAnalytics;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

/**
 * Logs the Branch credits and first referring parameters once the rewards are loaded,
 * and stores the credits in {@link KurtainAnalytics}.
 */
class BranchStateListener implements Branch.BranchReferralStateChangedListener {

    final BranchInitListener initListener;

    /**
     * Holds the init listener to reach its Branch instance once the rewards have loaded.
     */
    BranchStateListener(BranchInitListener initListener) {
        this.initListener = initListener;
    }

    @Override
    public void onStateChanged(boolean changed, BranchError error) {
        AppUtils.logError("BRANCH CREDITS", initListener.branch.getCredits() + "");
        // Credits are stored in a static field, so every reader sees the last loaded value.
        KurtainAnalytics.referralCredits = initListener.branch.getCredits();
        AppUtils.logError("BRANCH MAIL", initListener.branch.getFirstReferringParams().toString());
    }
}
