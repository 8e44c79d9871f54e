package jp.obririx.android.common.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Inventory;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

/**
 * This class is an implementation of Activity.
 * and it cares about Google In-app Billing(IAB)
 * This class makes In-app Billing easier to use.
 *
 * @see Activity
 */
public class KonamiIabBaseActivity extends Activity
{
    // Debug Tag.
    public static final String TAG = KonamiIabBaseActivity.class.getSimpleName();

    // Request code for in-app billings.
    static final int RC_IAB_REQUEST = 10573;
    // Helper for in-app billings.
    protected IabHelper mHelper;
    // Flag that specifies whether in-app billings can be used.
    protected boolean mIsIabAvailable;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This stays false until the setup callback of initializeIAB reports success.
        mIsIabAvailable = false;
    }

    /**
     * This method is called when the activity is not used.
     * When it is called, the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Errors from dispose are swallowed so that mHelper is always cleared afterwards.
        try
        {
            if ( mHelper != null )
                mHelper.dispose();
        } catch(Exception e){}
        mHelper = null;
    }

    /**
     * Callback for when a purchase is finished
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The helper gets the first chance at the result, and only results it does not handle
        // reach the superclass. mHelper must already be set by initializeIAB when a result
        // arrives.
        if (!mHelper.handleActivityResult(requestCode,
                resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks whether In-app Billings can be used.
     * Sets the result to mIsIabAvailable.
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable) {
        // Each call replaces mHelper with a new helper, and the previous helper is not disposed
        // here.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(debuggable);
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    mIsIabAvailable = false;
                    return;
                }
                // Setup finishes asynchronously. If onDestroy has cleared mHelper by then, billing
                // is reported as unavailable even when setup succeeded.
                if ( mHelper == null )
                {
                    mIsIabAvailable = false;
                    return;
                }
                mIsIabAvailable = true;
            }
        });

    }

    /**
     * Checks whether In-app Billings can be used.
     * Sets the result to mIsIabAvailable and passes it to the listener.
     */
    protected void initializeIAB(String base64EncodedPublicKey, boolean debuggable,
            final KonamiIabInitializationFinishedListener listener) {
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(debuggable);
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    mIsIabAvailable = false;
                    // The listener is called exactly once on every path, with the value just
                    // stored in mIsIabAvailable. It must not be null.
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }
                if ( mHelper == null )
                {
                    mIsIabAvailable = false;
                    listener.onInitializationFinished(mIsIabAvailable);
                    return;
                }
                mIsIabAvailable = true;
                listener.onInitializationFinished(mIsIabAvailable);
            }
        });

    }

    /**
     * Checks whether In-app Billings is available.
     * @return true if In-app Billings is available
     */
    public boolean canMakePayment() {
        // This is false until setup finishes successfully, so a call made right after
        // initializeIAB can still return false.
        return mIsIabAvailable;
    }

    /**
     * Checks if subscriptions are supported for current version.
     * @return true if subscriptions are supported.
     */
    public boolean isSubscriptionsSupported() {
        // This returns false when there is no helper, which is the case before initializeIAB and
        // after onDestroy.
        return mHelper == null ? false : mHelper.subscriptionsSupported();
    }

    /**
     * Request purchase
     * @param sku SKU of the item.
     * @param listener Calls when finished payment processing.
     * @param developerPayload A string for a Developer.
     */
    public void buyItem(String sku, final OnBuyFinishedListener listener, String developerPayload)
    {
        // launch the purchase UI flow.
        // Completion is reported to the listener.
        mHelper.launchPurchaseFlow(this, sku, RC_IAB_REQUEST,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    // RC_IAB_REQUEST is the request code the result comes back with in
                    // onActivityResult. The result and purchase are passed on unchanged.
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        listener.onBuyFinished(result, info);
                    }
                }, developerPayload);
    }

    /**
     * Request purchase
     * @param sku SKU of the item.
     * @param listener Calls when finished payment processing.
     * @param nonce Nonce put into the developer payload.
     */
    public void buyItem(SkuDetails sku, final OnBuyFinishedListener listener, String nonce)
    {
        // This builds a JSON payload by concatenation without escaping. For example, nonce "ab",
        // price 1.99 and currency "USD" give {"nonce":"ab","price":1.99,"currency":"USD"}. A quote
        // or backslash in the nonce would break the JSON.
        String developerPayload = "{\"nonce\":\"";

        developerPayload += nonce;
        developerPayload += "\",\"price\":";
        developerPayload += sku.getFloatPrice();
        developerPayload += ",\"currency\":\"" + sku.getPriceCurrencyCode() + "\"}";

        // Only the SKU id is sent on to the purchase flow, along with the built payload.
        buyItem(sku.getSku(), listener, developerPayload);
    }

    /**
     * Request itemlist
     * @param listener Calls when finished communicating server.
     */
    public void getInventory(final OnGetInventoryFinishedListener listener)
    {
        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv)
            {
                // Only the purchase list is passed on, and the SKU details held in the inventory
                // are dropped.
                listener.onGetInventoryFinished(result, inv.getAllPurchases());
            }
        });
    }

    /**
     * Request item details.
     * @param skus List of SKUs.
     * @param listener Calls when finished communicating server.
     */
    public void getItemDetails(final String[] skus, final OnGetItemDetailsFinishedListener listener)
    {
        Log.d(TAG, "getItemDetails[Array]");

        // Arrays.asList is a view of skus, not a copy, so the array should stay unchanged until
        // the query completes.
        List<String> skulist = Arrays.asList(skus);

        mHelper.queryInventoryAsync(true, skulist,
                new IabHelper.QueryInventoryFinishedListener() {

            public void onQueryInventoryFinished(IabResult result,
                    Inventory inv)
            {
                List<SkuDetails> skudetails =
                        new ArrayList<SkuDetails>();
                // On failure the listener still gets a list, but it is empty.
                if ( result.isSuccess() )
                {
                    // Details keep the order of skus. SKUs the store did not return are skipped,
                    // so the list can be shorter than the input. A repeated SKU appears once per
                    // repetition.
                    for (String sku : skus)
                    {
                        SkuDetails d = inv.getSkuDetails(sku);
                        if (d != null)
                        {
                            skudetails.add(d);
                        }
                    }
                }
                listener.onGetItemDetailsFinished(result, skudetails);
            }
        });
    }

    /**
     * Request item details.
     * @param sku SKU
     * @param listener Calls when finished communicating server.
     */
    public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener)
    {
        // The single SKU is wrapped in a one-element list so it can use the same query as
        // getItemDetails.
        List<String> skus = new ArrayList<String>();
        skus.add(sku);

        mHelper.queryInventoryAsync(true, skus,
                new IabHelper.QueryInventoryFinishedListener() {

                    public void onQueryInventoryFinished(IabResult result,
                            Inventory inv)
                    {
                        List<SkuDetails> details =
                                new ArrayList<SkuDetails>();
                        // The listener always gets a list. It is empty on failure or for an
                        // unknown SKU, and otherwise holds one entry.
                        if ( result.isSuccess() )
                        {
                            SkuDetails d = inv.getSkuDetails(sku);
                            if ( d != null )
                            {
                                details.add(d);
                            }
                        }
                        listener.onGetItemDetailsFinished(result, details);
                    }
                });
    }

    /**
     * consume item
     * @param purchase Purchase info to be consumed.
     * @param listener Calls when finished communicating server.
     */
    public void consumeItem(Purchase purchase, final OnConsumeFinishedListener listener)
    {
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase,
                    IabResult result) {
                // The arguments are swapped because this class's listener takes the result first.
                listener.onConsumeFinished(result, purchase);
            }
        });
    }

    /**
     * Callback interface for onBuyFinished
     */
    public interface OnBuyFinishedListener {
        public void onBuyFinished(IabResult result, Purchase info);
    }

    /**
     * Callback interface for onGetItemDetailsFinished
     */
    public interface OnGetItemDetailsFinishedListener {
        public void onGetItemDetailsFinished(IabResult result, List<SkuDetails> skus);
    }

    /**
     * Callback interface for onGetInventoryFinished
     */
    public interface OnGetInventoryFinishedListener {
        public void onGetInventoryFinished(IabResult result, List<Purchase> items);
    }

    /**
     * Callback interface for onConsumeFinished
     */
    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(IabResult result, Purchase purchase);
    }
}
