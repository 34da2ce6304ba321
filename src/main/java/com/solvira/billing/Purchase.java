/*
 * Parses the store's JSON text once at construction into immutable fields. A missing productId
 * throws JSONException; a missing order id or payload becomes an empty string, and a missing
 * autoRenewing becomes false.
 */
package com.solvira.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in its purchase data.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    private final boolean autoRenewing;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.getString("productId");
        orderId = json.optString("orderId");
        developerPayload = json.optString("developerPayload");
        autoRenewing = json.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
