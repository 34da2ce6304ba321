/*
 * Talks to the store's billing service through its binder interface, for subscriptions only. Call
 * startSetup first and wait for a successful result, because the query and purchase calls use
 * service directly. queryInventoryAsync and launchSubscriptionPurchaseFlow share one busy flag, so
 * only one of them can run at a time: the query clears it on the calling thread when it answers,
 * and a purchase clears it in handleActivityResult or on an early failure. Every outcome reaches a
 * listener as an IabResult whose code is either the store's response or one of the negative codes
 * made here.
 */
package com.solvira.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Reaches the store's billing service (in-app billing version 3) for subscriptions: setup, the
 * owned subscriptions and the purchase of one.
 */
public class IabHelper {
    /**
     * Codes of 0 and above come from the store; the negative ones are made by this helper for
     * errors on the app's side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
        AsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private boolean debugLogging = false;
    /**
     * Changed only by the synchronized flagStartAsync and flagEndAsync; true from the start of a
     * query or purchase until its result is delivered.
     */
    private boolean asyncInProgress = false;
    private IInAppBillingService service;
    /**
     * Remembered at launch so handleActivityResult can tell the purchase screen's result from
     * other results; purchaseListener is null while no purchase is waiting.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is the app's public key from the store console.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the binding and package lookups don't hold on
        // to the passed activity.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Binds the store's billing service and checks that it supports subscriptions.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null binder or interface is reported as billing unavailable, and service stays
                // null.
                service = binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
                if (service == null) {
                    listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing service unavailable"));
                    return;
                }
                int response;
                try {
                    // 3 is the billing API version asked for; only a response of 0 means that
                    // subscriptions are supported, and the listener gets that code as its result.
                    response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_SUBS);
                } catch (RemoteException e) {
                    // A remote failure is reported through the helper's own code instead of being
                    // thrown.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing setup response: " + response);
                listener.onSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Subscriptions not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared when the connection to the store drops.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage limits the bind to the store app's package.
        intent.setPackage("com.android.vending");
        // When the bind can't even start, the listener is told at once; otherwise it hears from
        // onServiceConnected later.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing service unavailable"));
        }
    }

    private synchronized void flagStartAsync(String operation) throws AsyncInProgressException {
        if (asyncInProgress) {
            // A second operation is refused instead of queued, and the caller must handle the
            // exception.
            throw new AsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        }
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncInProgress = false;
    }

    /**
     * Asks the store for the owned subscriptions on a worker thread and answers on this thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws AsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The Handler is created on the calling thread, so that thread needs a Looper; the flag
        // reset and the listener call run back on it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A null continuation token means only the first page of owned subscriptions
                    // is read.
                    Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_SUBS, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Each entry is one purchase's JSON; a later entry with the same sku
                        // replaces an earlier one in the inventory.
                        for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                            inventory.addPurchase(new Purchase(purchaseData));
                        }
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory (querying owned subscriptions).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // One bad entry ends the refresh with IABHELPER_BAD_RESPONSE, but the
                    // inventory, possibly holding the entries parsed before it, is still passed
                    // on.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener can start
                        // another operation.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the store's purchase screen for a subscription; the result comes back through
     * handleActivityResult with the given request code.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String developerPayload)
            throws AsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        try {
            // The developer payload is handed to the store along with the purchase request.
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_SUBS, developerPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The flag is cleared on every early return so that a failed launch doesn't block
                // later operations.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the launch so the result can be matched to this purchase.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The store screen's result comes back to the activity's onActivityResult under
            // requestCode, which must then call handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Reads the purchase screen's result; false when the result is not the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code alone is not enough, because purchaseListener is null when no purchase
        // is waiting, for example after its result was already handled.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener is called, so the same result can't be delivered twice and
        // the listener can start a new purchase.
        purchaseListener = null;
        flagEndAsync();
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // A cancelled screen and a result without purchase data both count as a purchase not
        // completed.
        if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not completed."), null);
            return true;
        }
        try {
            // Success needs RESULT_OK and purchase data that parses as JSON with a productId.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }
}
