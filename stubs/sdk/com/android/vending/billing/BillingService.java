// Stand-in for the Play Store's billing service behind the bind intent
// com.android.vending.billing.InAppBillingService.BIND. The host registers it with Robolectric and
// fills the catalogue; it owns nothing unless the host's own call adds a purchase. The purchase
// screen is not played: its result is whatever the host returns to the activity.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    /** sku -> price, filled by the host. */
    public final Map<String, String> catalogue = new LinkedHashMap<>();
    /** purchaseToken -> {sku, purchase JSON, signature}. */
    public final Map<String, String[]> owned = new LinkedHashMap<>();

    private final Context context;

    public BillingService(Context context) {
        this.context = context;
    }

    /** Adds an owned purchase: its JSON (productId, purchaseToken) and signature, as the host made them. */
    public synchronized void own(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        owned.put(o.getString("purchaseToken"), new String[] {o.getString("productId"), json, signature});
    }

    private static Bundle answer(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only version 3 with "inapp" gets 0; "subs" gets 3 here, though the Play Store can
        // support it.
        return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(new JSONObject(Map.of("productId", sku, "price", catalogue.get(sku))).toString());
            }
        }
        Bundle b = answer(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // There is no owned check: the Play Store answers 7 for an item already owned, but this
        // stub still gives a buy intent.
        if (!catalogue.containsKey(sku)) {
            return answer(4); // item unavailable
        }
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle b = answer(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            skus.add(p[0]);
            data.add(p[1]);
            signatures.add(p[2]);
        }
        Bundle b = answer(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (owned.remove(purchaseToken) != null) ? 0 : 8;
    }
}
