// Stand-in for the Google Play store behind the in-app billing service (the host; not rebuilt).
// It answers unpaid: it knows only the products and owns only the purchases that a test's own call
// adds, and its purchase screen is an intent that nothing answers unless the test does.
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

public class StandInStore extends IInAppBillingService.Stub
{
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    // sku -> SkuDetails JSON
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    // purchase token -> { purchase JSON, signature }
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public StandInStore(Context context)
    {
        mContext = context;
    }

    /** For a test: the store sells this product (its "productId" is the sku). */
    public synchronized void addProduct(String skuDetailsJson) throws JSONException
    {
        mProducts.put(new JSONObject(skuDetailsJson).getString("productId"), skuDetailsJson);
    }

    /** For a test: the store owns this purchase (found by its "purchaseToken"). */
    public synchronized void addOwned(String purchaseJson, String signature) throws JSONException
    {
        mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"),
                new String[] { purchaseJson, signature });
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // OK for every API version and type, unlike Google Play, which refuses versions it does
        // not support.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        // The type is ignored, so subscriptions and in-app items are not told apart, as Google
        // Play would tell them apart.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (mProducts.containsKey(sku))
            {
                details.add(mProducts.get(sku));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload)
    {
        if (!mProducts.containsKey(sku))
        {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(ACTION_PURCHASE)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Returns every owned purchase at once, whatever the type. It sends no item list and no
        // continuation token, unlike Google Play.
        for (String[] owned : mOwned.values())
        {
            data.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", code);
        return result;
    }
}
