/*
 * Parses one purchase's JSON into the fields the app uses and decides whether the purchase still
 * grants its product. IabHelper creates one for each owned item and for each finished purchase.
 */
package com.cv.valtenix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned product as the billing service reports it (its INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    /** 0 purchased, 1 cancelled, 2 refunded. */
    private final int purchaseState;
    private final boolean autoRenewing;
    private final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Throws JSONException only when the text is not a JSON object. Missing fields fall back
        // to optString and optInt defaults: an empty product id, state 0 (counted as purchased)
        // and not renewing.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    /**
     * Purchased and, for a subscription, still renewing (the service lists a subscription only
     * while it is current).
     */
    public boolean isActive() {
        // For example, a subscription in state 0 with autoRenewing false is inactive, while an
        // in-app product in state 0 is active whatever autoRenewing says.
        if (purchaseState != 0) return false;
        return !IabHelper.ITEM_TYPE_SUBS.equals(itemType) || autoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
