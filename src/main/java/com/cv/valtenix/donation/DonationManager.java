/*
 * Checks which in-app products the user owns and records the result as boolean preferences.
 * startBilling creates an IabHelper with the assembled publicKey. Once setup succeeds, it queries
 * the inventory asynchronously for seven product IDs. purchaseListener then writes the flags,
 * resets the matching cache fields in AppUtils and disposes the helper. Each startBilling call
 * creates a new helper.
 */
package com.cv.valtenix.donation;

import android.content.Context;

import com.cv.valtenix.billing.IabHelper;
import com.cv.valtenix.billing.IabResult;
import com.cv.valtenix.billing.Inventory;
import com.cv.valtenix.billing.Purchase;
import com.cv.valtenix.db.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing Manager
 */

public class DonationManager {
    /**
     * Holds a helper only from startBilling until the inventory result has been handled; null
     * before and after that.
     */
    private IabHelper billingHelper;
    public Context context;

    public DonationManager(Context context) {
        super();

        this.context = context;
    }

    private String getKeyPart(){
        return  "G9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj5F8C0WtG/VmiSbXNn4y7i0uZVVXsvQrCTN/wfpC43vy5e8a//0LQdCkhPUheuF7m9tqcxVRQD+uwNSlk6ovP+CUnQ6ljpzlSLilUjdpePWE2UFuF60V1ni3PHnbesdv1X9STw5qmnqsxHPFCwFSHpeN304AizMguhRIjwkvDcmz3OkTt0ji8oKIj61FI92QKMLqRNpzxh74I5k8HjRmyEK+GVOz6M8hjut6eEJsNtk8yt9ye2FtqipPVY7UHtKgTdWxJHuIHmT35wyvgd5s";
    }
    /**
     * Built by concatenating a prefix, getKeyPart() and a suffix. Field initializers run as part
     * of construction, so the value is ready before startBilling passes it to IabHelper.
     */
    private String publicKey = "MIIBIjANBgkqhki" + getKeyPart() + "XQbnaZR+KYfnUVF1vn2QTyXpWdaSRpCGZoEHTTMgBzZ8lSArhB4iVz/aJWN498V35wIDAQAB";

    public String getPublicKey() {
        return publicKey;
    }

    private IabHelper.OnInventoryFinishedListener purchaseListener = new IabHelper.OnInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // A null or failed result returns early, leaving all stored flags unchanged and the
            // helper not disposed.
            if (result == null) return;
            if (result.isFailure()) return;


            // Owning any one of the five donation products sets IS_DONATED; this code only ever
            // sets that flag to true, never back to false.
            Purchase item_1 = inventory.getPurchase("com.cv.tiny_amount");
            if (item_1 != null)  {
                AppUtils.getPreferences().putBoolean("IS_DONATED", true);
                AppUtils.donatedCache = null;
            }

            Purchase item_2 = inventory.getPurchase("com.cv.small_amount");
            if (item_2 != null)  {
                AppUtils.getPreferences().putBoolean("IS_DONATED", true);
                AppUtils.donatedCache = null;
            }


            Purchase item_3 = inventory.getPurchase("com.cv.medium_amount");
            if (item_3 != null)  {
                AppUtils.getPreferences().putBoolean("IS_DONATED", true);
                AppUtils.donatedCache = null;
            }


            Purchase item_4 = inventory.getPurchase("com.cv.large_amount");
            if (item_4 != null)  {
                AppUtils.getPreferences().putBoolean("IS_DONATED", true);
                AppUtils.donatedCache = null;
            }



            Purchase item_5 = inventory.getPurchase("com.cv.x_large_amount");
            if (item_5 != null)  {
                AppUtils.getPreferences().putBoolean("IS_DONATED", true);
                AppUtils.donatedCache = null;
            }


            // The ad-removal product sets its own flag under the key "IS_RMOVEADD" and resets
            // removeAdsCache.
            Purchase item_6 = inventory.getPurchase("com.cv.remove_ad_product");
            if (item_6 != null)  {
                AppUtils.getPreferences().putBoolean("IS_RMOVEADD", true);
                AppUtils.removeAdsCache = null;
            }

            // Unlike the one-time products, the subscription flag is rewritten on every successful
            // query. It is true only when the purchase exists and isActive() holds, and false
            // otherwise, so a lapsed subscription clears it.
            Purchase isSubscribed = inventory.getPurchase("com.cv.pro_subscription");
            if (isSubscribed != null && isSubscribed.isActive()){
                AppUtils.getPreferences().putBoolean("IS_SUBSCRIPTION", true);
                AppUtils.subscribedCache = null;

            }else{
                AppUtils.getPreferences().putBoolean("IS_SUBSCRIPTION", false);
                AppUtils.subscribedCache = null;
            }


            // After a successful query the helper is disposed and set to null; any exception from
            // dispose is printed and ignored.
            if (billingHelper != null) {
                try {
                    billingHelper.dispose();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                billingHelper = null;
            }
        }
    };

    public void startBilling() {
        billingHelper = new IabHelper(context, publicKey);
        billingHelper.setDebugLogging(false);

        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                // A failed setup ends the flow without a query; the null check stops a query on a
                // helper that has already been released.
                if (!result.isSuccess()) return;
                if (billingHelper == null) return;

                // These IDs match the ones purchaseListener looks up in the inventory.
                List<String> skus = new ArrayList<String>();

                skus.add("com.cv.tiny_amount");
                skus.add("com.cv.small_amount");
                skus.add("com.cv.medium_amount");
                skus.add("com.cv.large_amount");
                skus.add("com.cv.x_large_amount");
                skus.add("com.cv.remove_ad_product");
                skus.add("com.cv.pro_subscription");

                try {
                    // Passing true also requests item details. If another async operation is
                    // already running, the exception is printed and no result arrives, so the
                    // stored flags keep their previous values.
                    billingHelper.queryInventoryAsync(true, skus, null, purchaseListener);
                } catch (IabHelper.IabAsyncInProgressException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

}
