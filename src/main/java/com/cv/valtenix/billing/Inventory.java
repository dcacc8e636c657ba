/*
 * Collects the purchases that IabHelper's inventory query parses and looks them up by product id;
 * only the billing package can create or fill it.
 */
package com.cv.valtenix.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, as the last inventory query found them.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /** The purchase of that product, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // Keyed by product id, so a later purchase with the same id replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }
}
