/*
 * Lets the user buy one of three no-ads subscriptions. onCreate binds the billing helper and
 * records in billingReady whether setup succeeded, and each plan button maps to a product id and,
 * if billing is ready, launches the store's purchase flow. The store's answer arrives in
 * onActivityResult, which hands it to the helper, and the helper then calls purchaseListener. On
 * success that listener sets the shared premium fields in KurtainAnalytics, saves them to the
 * "preference_name" preferences and closes the screen.
 */
package com.solvira.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvira.R;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.billing.IabHelper;
import com.solvira.billing.IabResult;
import com.solvira.billing.Purchase;

/**
 * Offers the no-ads plans and buys the chosen one through the store; a bought plan is stored the
 * way SplashActivity stores a verified one.
 */
public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Marks the store's purchase screen, so that the helper only claims results that carry this
     * code.
     */
    private static final int PURCHASE_REQUEST = 10001;

    private IabHelper billingHelper;
    /**
     * Set from the setup callback; a button pressed before setup ends, or after it failed, only
     * shows a toast.
     */
    private boolean billingReady = false;
    private SharedPreferences prefs;

    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure or cancellation nothing is stored and the screen stays open; the purchase
            // is null in those cases.
            if (result.isFailure()) {
                AppUtils.showToast(SubscriptionActivity.this, "Purchase failed: " + result);
                return;
            }
            // A success result always comes with a parsed purchase, so purchase is not null here.
            KurtainAnalytics.subscriptionSku = purchase.getSku();
            KurtainAnalytics.isPremium = true;
            KurtainAnalytics.isAutoRenew = purchase.isAutoRenewing();
            // apply writes in the background, but the static fields already hold the new values
            // for the rest of this run.
            prefs.edit().putBoolean("is_premium", KurtainAnalytics.isPremium)
                    .putString("subscription_sku", KurtainAnalytics.subscriptionSku)
                    .putBoolean("is_auto_renew", KurtainAnalytics.isAutoRenew)
                    .apply();
            AppUtils.showToast(SubscriptionActivity.this, "Subscribed, thank you!");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        prefs = getSharedPreferences("preference_name", MODE_PRIVATE);
        ((TextView) findViewById(R.id.toolbarTV)).setText("Subscription");
        findViewById(R.id.toolbarBackIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.oneMonthButton).setOnClickListener(this);
        findViewById(R.id.threeMonthsButton).setOnClickListener(this);
        findViewById(R.id.sixMonthsButton).setOnClickListener(this);

        billingHelper = new IabHelper(this, SplashActivity.BILLING_KEY);
        billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                billingReady = result.isSuccess();
            }
        });
    }

    @Override
    public void onClick(View view) {
        String sku;
        switch (view.getId()) {
            case R.id.oneMonthButton:
                sku = "one_month_no_ads";
                break;
            case R.id.threeMonthsButton:
                sku = "three_months_no_ads";
                break;
            // Any other view falls to the six-month plan; only the three plan buttons use this
            // listener.
            default:
                sku = "six_months_no_ads";
        }
        if (!billingReady) {
            AppUtils.showToast(this, "In-app billing is not available");
            return;
        }
        try {
            // The account name saved under "email" is sent as the developer payload; it is empty
            // when no account was picked.
            billingHelper.launchSubscriptionPurchaseFlow(this, sku, PURCHASE_REQUEST, purchaseListener,
                    prefs.getString("email", ""));
        } catch (IabHelper.AsyncInProgressException e) {
            // Only one billing operation runs at a time, so a second tap while the store screen is
            // open ends here.
            AppUtils.showToast(this, "Another purchase is in progress");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the helper doesn't claim get the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
