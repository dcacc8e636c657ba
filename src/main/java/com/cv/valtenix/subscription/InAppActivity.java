/*
 * Builds its layout in code and drives purchases through IabHelper. onCreate shows the product
 * labels at once, then starts billing setup. Only after a successful setup is setupDone set and
 * ownership queried, which relabels the list. A tap maps the list position straight back into
 * PRODUCTS, so the list order must match the array. Every billing callback returns early once
 * billingHelper is null, which onDestroy sets after disposing, so late answers do not update a
 * finished screen.
 */
package com.cv.valtenix.subscription;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cv.valtenix.billing.IabHelper;
import com.cv.valtenix.billing.IabResult;
import com.cv.valtenix.billing.Inventory;
import com.cv.valtenix.billing.Purchase;
import com.cv.valtenix.donation.DonationManager;
import com.valtenix.app.Events;
import com.valtenix.app.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase screen ("upgrade to premium"): lists the products DonationManager checks, marks
 * the owned ones, and buys the one tapped through IabHelper. The answer of the billing service is
 * shown as it comes. After a completed purchase DonationManager reads the inventory again (it sets
 * the premium flags) and the main screen recreates itself on the sticky PlaceholderEvent, so its
 * ads go.
 */
public class InAppActivity extends AppCompatActivity {

    /**
     * Passed to both purchase flows; onActivityResult hands the store's answer with this code to
     * the helper.
     */
    static final int PURCHASE_REQUEST_CODE = 10001;

    /** sku, item type, label; the same SKUs DonationManager reads. */
    static final String[][] PRODUCTS = {
            {"com.cv.pro_subscription", IabHelper.ITEM_TYPE_SUBS, "Pro subscription: no ads and cloud sync"},
            {"com.cv.remove_ad_product", IabHelper.ITEM_TYPE_INAPP, "Remove ads"},
            {"com.cv.tiny_amount", IabHelper.ITEM_TYPE_INAPP, "Donation: tiny amount"},
            {"com.cv.small_amount", IabHelper.ITEM_TYPE_INAPP, "Donation: small amount"},
            {"com.cv.medium_amount", IabHelper.ITEM_TYPE_INAPP, "Donation: medium amount"},
            {"com.cv.large_amount", IabHelper.ITEM_TYPE_INAPP, "Donation: large amount"},
            {"com.cv.x_large_amount", IabHelper.ITEM_TYPE_INAPP, "Donation: extra large amount"},
    };

    private IabHelper billingHelper;
    private boolean setupDone;
    /**
     * Holds the SKUs with an active purchase from the last inventory query; showProducts reads it
     * to append " (owned)".
     */
    private final List<String> ownedSkus = new ArrayList<String>();
    private ArrayAdapter<String> productAdapter;
    TextView statusText;
    ListView productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle(R.string.upgrade_to_premium);
        toolbar.setSubtitle(R.string.remove_ads_and_web_sync);
        // The back arrow only finishes the activity; no result is returned to the caller.
        toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Converts 16dp to pixels: at density 2.0 this is 16 × 2.0 = 32 px. The cast truncates, so
        // density 1.33 gives 21.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        statusText = new TextView(this);
        statusText.setPadding(padding, padding, padding, padding);
        root.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        productList = new ListView(this);
        productAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        productList.setAdapter(productAdapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                buy(PRODUCTS[position][0], PRODUCTS[position][1]);
            }
        });
        // Height 0 with weight 1 lets the list fill all the space left under the toolbar and
        // status line.
        root.addView(productList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Labels appear before billing connects, without owned marks, so the screen is not empty
        // while setup runs.
        showProducts();
        showStatus("Connecting to the store\u2026", false);

        // The public key comes from DonationManager, so both use the same key for the store.
        billingHelper = new IabHelper(this, new DonationManager(this).getPublicKey());
        billingHelper.setDebugLogging(false);
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Setup can finish after onDestroy has disposed the helper and set it to null;
                // nothing is shown then.
                if (billingHelper == null)
                    return;
                if (!result.isSuccess()) {
                    showStatus(result.getMessage(), true);
                    return;
                }
                setupDone = true;
                // An empty message hides the status line.
                showStatus("", false);
                queryOwned();
            }
        });
    }

    private void showProducts() {
        // Rebuilds every label from PRODUCTS in order, so list positions keep matching array
        // indexes.
        productAdapter.clear();
        for (String[] product : PRODUCTS) {
            productAdapter.add(ownedSkus.contains(product[0]) ? product[2] + " (owned)" : product[2]);
        }
        productAdapter.notifyDataSetChanged();
    }

    private void showStatus(String message, boolean toast) {
        statusText.setText(message);
        // Empty text collapses the view with GONE. When toast is true, the message is also echoed
        // in a long toast.
        statusText.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
        if (toast)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void queryOwned() {
        List<String> itemSkus = new ArrayList<String>();
        List<String> subsSkus = new ArrayList<String>();
        // Splits the SKUs by type, because the query takes in-app items and subscriptions as
        // separate lists: one subscription and six in-app products here.
        for (String[] product : PRODUCTS) {
            (IabHelper.ITEM_TYPE_SUBS.equals(product[1]) ? subsSkus : itemSkus).add(product[0]);
        }
        try {
            // The false argument asks only for owned purchases, not product details.
            billingHelper.queryInventoryAsync(false, itemSkus, subsSkus, new IabHelper.OnInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (billingHelper == null)
                        return;
                    if (result.isFailure()) {
                        showStatus(result.getMessage(), true);
                        return;
                    }
                    // Cleared first, so a purchase that is no longer active loses its owned mark.
                    ownedSkus.clear();
                    for (String[] product : PRODUCTS) {
                        Purchase purchase = inventory.getPurchase(product[0]);
                        // A product counts as owned only when a purchase exists and isActive() is
                        // true.
                        if (purchase != null && purchase.isActive())
                            ownedSkus.add(product[0]);
                    }
                    showProducts();
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Thrown when another billing call is still running, for example a tap during the
            // query; its message is shown instead.
            showStatus(e.getMessage(), true);
        }
    }

    private void buy(String sku, String itemType) {
        // Reached by taps before setup has finished or after it failed; nothing is launched.
        if (billingHelper == null || !setupDone) {
            showStatus("The store is not available.", true);
            return;
        }
        IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (billingHelper == null)
                    return;
                if (result.isFailure()) {
                    showStatus(result.getMessage(), true);
                    return;
                }
                showStatus("Thank you for your purchase.", true);
                // DonationManager sets the premium flags from the inventory.
                new DonationManager(InAppActivity.this).startBilling();
                // Posted sticky, so a subscriber that registers after this post still receives the
                // event.
                EventBus.getDefault().postSticky(new Events.PlaceholderEvent());
                // Requeries ownership so the bought product shows " (owned)".
                queryOwned();
            }
        };
        try {
            // The item type from PRODUCTS picks the launch method. The empty string is passed as
            // the developer payload.
            if (IabHelper.ITEM_TYPE_SUBS.equals(itemType))
                billingHelper.launchSubscriptionPurchaseFlow(this, sku, PURCHASE_REQUEST_CODE, listener, "");
            else
                billingHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST_CODE, listener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            showStatus(e.getMessage(), true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper consumes results from its own purchase flow and completes the listener. Any
        // other result, or one that arrives after dispose, goes to the default handling.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            try {
                // dispose can throw while an async call is running. The exception is only logged,
                // and the helper is set to null either way, so pending callbacks stop at their
                // null checks.
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }
    }
}
