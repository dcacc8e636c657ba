/*
 * Wraps the in-app billing service behind calls made in order: startSetup() first, then
 * queryInventoryAsync() or a purchase flow, and dispose() at the end. Each call talks to the
 * service on the caller's thread and posts its listener to the main looper through handler, except
 * a started purchase, whose result comes in through handleActivityResult(). The asyncInProgress
 * flag is set by flagStartAsync() and cleared by flagEndAsync(), and inventory, purchase and
 * dispose all share it. A purchase keeps it set until the payment screen returns. Negative
 * IABHELPER_ codes mark failures found by the helper itself, not codes sent by the service.
 */
package com.cv.valtenix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, the inventory of owned
 * products, and the purchase flow. Results reach the listeners on the main thread. Only one
 * asynchronous operation runs at a time (IabAsyncInProgressException otherwise).
 * <p>
 * The licence key is kept as given; purchase signatures are not checked here.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Response codes sent by the billing service; only 0 counts as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The helper's own codes are negative, so they can't clash with service codes;
     * getResponseDesc() gives each a fixed text.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item types passed to the service and stored in each Purchase, which uses them to judge
     * subscriptions.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Keys of the Bundles and Intents that the service sends back.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Thrown when an operation or dispose() is tried while another operation still holds the
     * in-progress flag.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Cleared by dispose(); every later operation fails in checkNotDisposed() before it needs the
     * context.
     */
    private Context context;
    private final String signatureBase64;
    private boolean debugLog;
    private boolean setupDone;
    private boolean disposed;
    private boolean subscriptionsSupported;
    /**
     * Read and written only inside the synchronized methods (and dispose()'s synchronized block).
     * asyncOperation names the running operation for exception messages and is empty while none
     * runs.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    private IInAppBillingService service;
    /**
     * Bound to the main looper, so every listener posted through it runs on the UI thread
     * whichever thread called the helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept by a started purchase so handleActivityResult() can tell its own result from other
     * activity results; a non-null purchaseListener also marks that a purchase is pending.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept when there is one, so the helper does not hold on to an
        // activity; the passed context is the fallback.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        signatureBase64 = base64PublicKey;
    }

    public void setDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /** Connects to the billing service and checks in-app and subscription support. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs once; calling it again throws instead of reconnecting.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        service = new InAppBillingService();
        IabResult result;
        try {
            String packageName = context.getPackageName();
            // 3 is the billing API version; every service call in this class asks for it.
            int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Error checking for billing v3 support.");
            } else {
                // A failed subscription check does not fail setup; it only makes subscription
                // purchases fail and inventory queries skip subscriptions.
                subscriptionsSupported = service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS)
                        == BILLING_RESPONSE_RESULT_OK;
                // setupDone is set only on this path, so after any setup failure every other
                // operation throws IllegalStateException.
                setupDone = true;
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
            }
        } catch (Exception e) {
            // Any exception from the service, not only RemoteException, ends up as
            // IABHELPER_REMOTE_EXCEPTION, and setupDone stays false.
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        final IabResult done = result;
        if (listener != null) {
            // The result is posted even though setup finished synchronously, so the listener
            // always runs later on the main thread, after startSetup() has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(done);
                }
            });
        }
    }

    /**
     * Lists the owned products (in-app, and subscriptions where supported). The SKU lists name the
     * products of interest; the service reports every owned one.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final OnInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Throws IabAsyncInProgressException while a purchase is still waiting for its payment
        // screen result.
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        // Subscriptions are queried only after the in-app query succeeded; an in-app failure code
        // becomes the result without a subscription query.
        int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
        }
        final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
                : new IabResult(response, "Error refreshing inventory (querying owned items).");
        // The flag is cleared before the listener is posted, so the listener may start the next
        // operation, such as a purchase.
        flagEndAsync();
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A helper disposed between posting and running drops the callback.
                    if (!disposed) listener.onQueryInventoryFinished(result, inventory);
                }
            });
        }
    }

    /**
     * Reads owned items page by page: each getPurchases reply may carry a continuation token,
     * which is sent back to fetch the next page until it is null or empty. Items added from
     * earlier pages stay in the inventory even if a later page fails.
     */
    private int queryPurchases(Inventory inventory, String itemType) {
        String continueToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continueToken);
                // A reply without a RESPONSE_CODE counts as OK.
                int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                if (response != BILLING_RESPONSE_RESULT_OK) return response;
                ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                // An OK reply must carry the data list; without it the reply is treated as
                // malformed.
                if (purchaseData == null) return IABHELPER_BAD_RESPONSE;
                for (String data : purchaseData) {
                    inventory.addPurchase(new Purchase(itemType, data));
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continueToken != null && continueToken.length() > 0);
        } catch (JSONException e) {
            // A single purchase whose JSON can't be parsed fails the whole query as a bad
            // response.
            return IABHELPER_BAD_RESPONSE;
        } catch (Exception e) {
            // Catches every other failure, service errors included.
            return IABHELPER_REMOTE_EXCEPTION;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the payment screen of the product. When it gives one, the screen's
     * result comes back through the activity's onActivityResult to handleActivityResult; otherwise
     * the listener gets the service's answer at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        // Checked before contacting the service; for example, a subscription on a device where
        // setup found no subscription support fails at once with -1009.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            failure = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
                int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                android.app.PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Both an OK code and a buy intent are needed to start the payment screen.
                if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                    // State for handleActivityResult() is stored before the screen starts, and the
                    // in-progress flag stays set until that result arrives.
                    this.requestCode = requestCode;
                    purchaseListener = listener;
                    purchasingItemType = itemType;
                    // Returns without flagEndAsync(): the operation stays in progress until
                    // handleActivityResult() ends it.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                failure = new IabResult(response, "Unable to buy item");
            } catch (Exception e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            }
        }
        // Every path that did not start the screen ends the operation here, so a failed launch
        // does not block later calls.
        flagEndAsync();
        final IabResult result = failure;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result, null);
                }
            });
        }
    }

    /** Takes the payment screen's result; true when it belonged to the purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving with no purchase pending, is left to
        // the caller and changes no state.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Ends the operation before the listener runs, so the listener may start another.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared so a repeated result with the same request code is ignored.
        purchaseListener = null;
        // From here on the listener is called directly, not posted, on the thread that delivers
        // onActivityResult.
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // Success needs RESULT_OK, an OK service code and purchase data together. For example,
        // RESULT_OK with code 7 (already owned) reports "Problem purchasing item." with code 7.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                Purchase purchase = new Purchase(purchasingItemType, purchaseData);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Releases the service; the helper can't be used afterwards. */
    public void dispose() throws IabAsyncInProgressException {
        // Refuses while an operation holds the flag, which includes a purchase whose result has
        // not yet come back.
        synchronized (this) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation
                        + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        setupDone = false;
        disposed = true;
        // Afterwards checkNotDisposed() throws on every operation, and handleActivityResult()
        // returns false because purchaseListener is null.
        service = null;
        purchaseListener = null;
        context = null;
    }

    /**
     * Codes 0 to 8 index the slash-separated list, so 7 gives "7:Item Already Owned". The helper's
     * negative codes have fixed texts, and any other code, such as 9, gives "9:Unknown".
     */
    static String getResponseDesc(int code) {
        String[] descs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        if (code >= 0 && code < descs.length) return descs[code];
        switch (code) {
            case IABHELPER_REMOTE_EXCEPTION:
                return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE:
                return "-1009:Subscriptions not available";
            default:
                return code + ":Unknown";
        }
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * synchronized, so two threads can't both pass the check and start operations at the same
     * time.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
