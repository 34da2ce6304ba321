/*
 * Maps each sku to its owned purchase; entries can only be added from within the billing package,
 * and getPurchase gives null for an sku that is not owned.
 */
package com.solvira.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The subscriptions the user owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
