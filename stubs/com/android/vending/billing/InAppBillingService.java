// Stand-in for Google Play's in-app billing service (the Play Store app behind the intent
// "com.android.vending.billing.InAppBillingService.BIND"; not served by any registry).
// It answers unpaid: nothing is owned, and a purchase is never completed (getBuyIntent answers
// BILLING_RESPONSE_RESULT_USER_CANCELED, as when the buyer leaves the payment screen, or
// ITEM_ALREADY_OWNED). Only a test's own call, setOwned(sku) / setOwned(sku, "subs"), marks a
// product owned; clearOwned() forgets them. Purchases carry no signature.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService implements IInAppBillingService {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** sku -> item type ("inapp" or "subs") of the products a test marked owned. */
    private static final Map<String, String> owned = new LinkedHashMap<>();

    /** For tests only: the in-app product counts as bought. */
    public static synchronized void setOwned(String sku) {
        setOwned(sku, "inapp");
    }

    /** For tests only: the product of that item type ("inapp" or "subs") counts as bought. */
    public static synchronized void setOwned(String sku, String itemType) {
        owned.put(sku, itemType);
    }

    /** For tests only: nothing is owned any more. */
    public static synchronized void clearOwned() {
        owned.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3 || !("inapp".equals(type) || "subs".equals(type))) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        synchronized (InAppBillingService.class) {
            // No BUY_INTENT is put in the bundle, so no payment screen can start. Play answers a
            // product that can be bought with code 0 and a PendingIntent under BUY_INTENT.
            bundle.putInt("RESPONSE_CODE", owned.containsKey(sku)
                    ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        return bundle;
    }

    /**
     * continuationToken and apiVersion are ignored, and no INAPP_CONTINUATION_TOKEN is returned,
     * so all owned items come in one answer; Play splits long lists into pages.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (InAppBillingService.class) {
            for (Map.Entry<String, String> e : owned.entrySet()) {
                if (!e.getValue().equals(type)) continue;
                try {
                    JSONObject o = new JSONObject();
                    o.put("orderId", "local." + e.getKey());
                    o.put("packageName", packageName);
                    o.put("productId", e.getKey());
                    // purchaseTime is the time of this call, whereas Play returns the time the
                    // purchase was made.
                    o.put("purchaseTime", System.currentTimeMillis());
                    o.put("purchaseState", 0);
                    o.put("purchaseToken", "token." + e.getKey());
                    o.put("autoRenewing", "subs".equals(type));
                    skus.add(e.getKey());
                    data.add(o.toString());
                    signatures.add("");
                } catch (JSONException ignored) {
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
