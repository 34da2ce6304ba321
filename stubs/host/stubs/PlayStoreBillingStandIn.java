/*
 * Stand-in for the Play Store's billing service (the store is a host and can't be had here). It
 * answers unpaid: billing supported, no subscription owned, every purchase refused. Only a test's
 * own call to giveSubscription makes it report an owned one. The tests and the start register it
 * as the device's billing service through Robolectric's bindService mapping.
 */
package stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreBillingStandIn extends Binder implements IInAppBillingService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedPurchases = new ArrayList<>();

    public PlayStoreBillingStandIn() {
        attachInterface(this, DESCRIPTOR);
    }

    /** Registers this stand-in as the device's billing service. */
    public PlayStoreBillingStandIn register(Context context) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
        return this;
    }

    /** Makes the store report an owned subscription; only a test calls this. */
    public synchronized void giveSubscription(String sku, String orderId, String developerPayload, boolean autoRenewing) throws JSONException {
        ownedSkus.add(sku);
        ownedPurchases.add(new JSONObject().put("productId", sku).put("orderId", orderId)
                .put("developerPayload", developerPayload).put("autoRenewing", autoRenewing).toString());
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", RESULT_OK);
        // There is no INAPP_DATA_SIGNATURE_LIST here, unlike the store.
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedPurchases));
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle refused = new Bundle();
        // The store answers 0 with a BUY_INTENT when the sku can be bought; this always refuses.
        refused.putInt("RESPONSE_CODE", RESULT_ERROR);
        return refused;
    }
}
