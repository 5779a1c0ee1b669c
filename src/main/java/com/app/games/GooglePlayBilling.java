/*
 * Wraps the engine's IabHelper for Google Play in-app billing and reports results to native code;
 * it also covers account lookup, setup, price queries and purchases. initHelper must create the
 * helper before startSetup or any query, and disposeHelper drops it. Callbacks check helper for
 * null, so work finishing after disposal is ignored. A price request runs as a chain of
 * asynchronous steps that share the skus and prices fields: query owned items, consume those among
 * the requested skus, then fetch prices in batches of 15 before one native report. A non-null skus
 * blocks a second price request and any purchase, and purchaseInProgress lets only one purchase
 * run at a time.
 */
package com.app.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.engine.JniWrapper;
import com.engine.Log;
import com.engine.billing.IabHelper;
import com.engine.billing.IabResult;
import com.engine.billing.Inventory;
import com.engine.billing.Purchase;
import com.engine.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GooglePlayBilling {

    private final Activity activity;
    private final String publicKey;

    /**
     * initialized turns true when setup finishes, even on failure, and billingAvailable keeps
     * whether setup succeeded. Apart from setup, only disposeHelper changes them, clearing both.
     */
    private boolean initialized = false;
    private boolean billingAvailable = false;
    private boolean purchaseInProgress = false;

    private String[] skus;
    private String[] prices;
    /**
     * Holds a request made before billing became available. A later request overwrites it, and the
     * setup callback replays it once.
     */
    private String[] pendingSkus;

    private IabHelper helper;

    public GooglePlayBilling(Activity activity, String publicKey)
    {
        this.activity = activity;
        this.publicKey = publicKey;
    }

    /**
     * Returns the name of the first account whose type is com.google, ignoring case, or an empty
     * string if there is none.
     */
    public String getGoogleAccountName() {
        AccountManager manager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();

        for (Account account : list) {
            if (account.type.equalsIgnoreCase("com.google")) {
                return account.name;
            }
        }
        return "";
    }

    public void initHelper() {
        helper = new IabHelper(activity, publicKey);
        // Debug logging follows the engine's Log switch and tag.
        helper.enableDebugLogging(Log.isEnabled(), Log.getTag());
    }

    /**
     * Clearing initialized lets startSetup run again after a new initHelper. helper must be
     * non-null here, so two calls in a row fail on the second.
     */
    public void disposeHelper() {
        helper.disposeWhenFinished();
        helper = null;
        initialized = false;
        billingAvailable = false;
    }

    /**
     * Returns whatever IabHelper returns. helper must exist, so this cannot run after
     * disposeHelper without a new initHelper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void startSetup() {
        // Once setup has finished, successful or not, further calls are refused until
        // disposeHelper.
        if (initialized) {
            Log.Error("initBilling failed: billing is already inited");
            return;
        }
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.Info(result.toString());
                initialized = true;
                billingAvailable = result.isSuccess();

                if (helper != null) {
                    // The replay runs before pendingSkus is cleared. If setup failed, the replayed
                    // call stores the skus back as pending and the next line clears them, so that
                    // request is dropped.
                    if (pendingSkus != null) {
                        requestBillingInfo(pendingSkus);
                        pendingSkus = null;
                    }
                }
            }
        });
    }

    public boolean isBillingAvailable() {
        return billingAvailable;
    }

    public void requestBillingInfo(String[] skus) {
        // Not available covers both setup not yet finished and setup failed; only the latest skus
        // are kept.
        if (!billingAvailable) {
            Log.Error("requestBillingInfo pending: billing is not available now");
            pendingSkus = skus;
            return;
        }

        // A non-null skus marks a price query as running. It is cleared when the fetchPrices
        // chain reports to native code, or when the query cannot start.
        if (this.skus != null) {
            Log.Error("requestBillingInfo already in progress");
            return;
        }

        // prices gets one null slot per sku, filled as the batches arrive.
        setSkus(skus);

        //first removing purchased consumable items which still not removed for some reason
        try {
            // Only a successful result continues the chain into consumeOwnedItems.
            helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    Log.Info("onQueryInventoryFinished " + result);
                    if (helper != null) {
                        if (result.isSuccess()) {
                            consumeOwnedItems(inv);
                        }
                    }
                }
            });
        }
        catch (IabHelper.IabAsyncInProgressException e) {
            Log.Error("requestBillingInfo failed: another async in progress");
            clearSkus();
        }
    }

    /**
     * Only purchases for the requested skus are consumed, and other owned items stay. Prices are
     * fetched after consumption whatever each consume result is, since those results are only
     * logged.
     */
    private void consumeOwnedItems(Inventory inventory) {
        final List<Purchase> ownedItems = new ArrayList<Purchase>();
        for (String sku : skus) {
            Purchase purchase = inventory.getPurchase(sku);
            if (purchase != null) {
                Log.Info("owned item " + sku);
                ownedItems.add(purchase);
            }
        }

        if (ownedItems.isEmpty())
        {
            fetchPrices(0, 15);
        }
        else {
            try {
                helper.consumeAsync(ownedItems, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        for(IabResult result : results) {
                            Log.Info("onConsumeMultiFinished " + result);
                        }
                        if (helper != null) {
                            fetchPrices(0, 15);
                        }
                    }
                });
            }
            catch (IabHelper.IabAsyncInProgressException e) {
                Log.Error("consumeAllOwned failed: another async in progress");
            }
        }
    }

    private void fetchPrices(final int start, final int size)
    {
        // With 32 skus and size 15 the calls cover [0,15), [15,30) and then [30,32); the clamp to
        // skus.length keeps copyOfRange in bounds for the last batch. An empty skus array gives
        // one query over an empty list and, if it succeeds, an immediate successful report.
        final int end = Math.min(skus.length, start + size);
        final List<String> rangeSkus = Arrays.asList( Arrays.copyOfRange(skus, start, end) );
        try {
            helper.queryInventoryAsync(true, rangeSkus, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    Log.Info("onQueryInventoryFinished " + result + "range (" + start + "," + end + ")");
                    if (helper != null) {
                        // A failed batch reports false with the prices gathered so far, and
                        // entries for batches not yet fetched are still null.
                        if (result.isFailure()) {
                            JniWrapper.nativeBillingInfo(false, skus, prices);
                            clearSkus();
                        }
                        else {
                            for (int i = start; i < end; ++i)
                            {
                                final String sku = skus[i];
                                final SkuDetails skuDetails = inv.getSkuDetails(sku);
                                // A sku without details gets an empty price, which keeps prices
                                // aligned with skus index by index.
                                prices[i] = skuDetails != null ? skuDetails.getPrice() : "";

                                Log.Info("getSkuDetails " + sku + " price: " + prices[i]);
                            }

                            if (end < skus.length)
                                fetchPrices(start + size, size);
                            else {
                                // clearSkus runs after the report, because nativeBillingInfo
                                // receives these same arrays and clearing first would pass nulls.
                                JniWrapper.nativeBillingInfo(true, skus, prices);
                                clearSkus();
                            }
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.Error("requestBillingInfo failed: another async in progress");
        }
    }

    public void purchaseItem(final String sku) {
        if (!billingAvailable) {
            Log.Error("sendBillingRequest failed: billing is not available now");
            return;
        }

        // A purchase cannot start while a price request chain holds skus.
        if (skus != null) {
            Log.Error("sendBillingRequest failed: requestBillingInfo already in progress");
            return;
        }

        if (purchaseInProgress) {
            Log.Error("sendBillingRequest failed: another sendBillingRequest in progress");
            return;
        }

        // Set before launching, and cleared on a failed result or when consumption of a successful
        // purchase finishes.
        purchaseInProgress = true;
        try {
            helper.launchPurchaseFlow(activity, sku, 0, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.Info("onIabPurchaseFinished " + result + " Item: " + sku);

                    if (helper != null) {
                        // On failure, native code receives empty strings for the signed data and
                        // signature, and purchase is not read.
                        final String signedData = result.isSuccess() ? purchase.getOriginalJson() : "";
                        final String signature = result.isSuccess() ? purchase.getSignature() : "";
                        Log.Info("onIabPurchaseFinished signedData: " + signedData + " signature: " + signature);

                        // Native code hears of the purchase before consumption starts, so it does
                        // not wait on the consume result.
                        JniWrapper.nativeBilling(result.isSuccess(), sku, signedData, signature);

                        if (result.isFailure()) {
                            purchaseInProgress = false;
                        } else {
                            try {
                                // Every bought item is consumed right away, so each sku can be
                                // bought again.
                                helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        Log.Info("onConsumeFinished " + result);
                                        purchaseInProgress = false;
                                    }
                                });
                            }
                            catch (IabHelper.IabAsyncInProgressException e) {
                                Log.Error("onIabPurchaseFinished failed: another async in progress");
                            }
                        }
                    }
                }
            }, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.Error("sendBillingRequest failed: another async in progress");
        }
    }

    /**
     * skus must not be null, and prices is sized to match it.
     */
    void setSkus(String[] skus) {
        this.skus = skus;
        prices = new String[this.skus.length];
    }

    /**
     * Marks no price request as running, which lets requestBillingInfo and purchaseItem proceed
     * again.
     */
    void clearSkus() {
        skus = null;
        prices = null;
    }
}
