/*
 * Drives Google Play's in-app billing service through one helper. startSetup binds and checks
 * support, and the connection callback stores the service in mService. Every later call gets it
 * through connectedService, which raises RemoteException while it is unset. A purchase has two
 * halves: launchPurchaseFlow starts the store's screen and records mRequestCode and
 * mPurchaseListener, and handleActivityResult consumes that record, verifies the signature and
 * answers once. Inventory queries and consumes each run on a new thread and post their listener to
 * the main thread. dispose sets mDisposed first, so posted callbacks and a late connection stay
 * silent, then unbinds; call it last.
 */
package jp.obririx.android.common.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one app: binds to it, buys,
 * queries what is owned and what is sold, and consumes. Purchases count only when their
 * signature holds against the app's public key.
 */
public class IabHelper
{
    /**
     * verifyPurchase also writes its warning under this tag, and that warning does not depend on
     * the debug flag.
     */
    static final String TAG = "IabHelper";

    // Response codes of the billing service.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // Failures found by this helper.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These codes come from the helper, not the service. Like every code other than 0, they make
     * IabResult.isSuccess false.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Passed as the API version on every service call, including both isBillingSupported checks.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's bundles and intents.
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String DETAILS_LIST = "DETAILS_LIST";

    /**
     * The application context, which is what bindService and unbindService use, so the binding
     * does not depend on the activity that created the helper.
     */
    private final Context mContext;
    /**
     * Kept as the base64 string and decoded again into an X.509 RSA key on every verifyPurchase
     * call.
     */
    private final String mPublicKey;
    /**
     * Bound to the main looper, so postToMain runs listeners on the main thread whichever worker
     * thread finished.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile because dispose may set it on one thread while posted runnables and the connection
     * callback read it on the main thread.
     */
    private volatile boolean mDisposed = false;
    /**
     * Stays false until onServiceConnected finds in-app billing supported, and is only then set
     * from the subs check.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Volatile because the connection callbacks and dispose write it on the main thread, while
     * connectedService reads it on query and consume worker threads.
     */
    private volatile IInAppBillingService mService;
    /**
     * Non-null only while a bind has been requested and not undone, so dispose unbinds only what
     * was bound.
     */
    private ServiceConnection mConnection;

    // The purchase whose result is awaited in handleActivityResult.
    private int mRequestCode;
    /**
     * A non-null listener marks the one pending purchase. mRequestCode starts at 0, and the null
     * listener stops a stray result with code 0 from matching.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64EncodedPublicKey)
    {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64EncodedPublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service. The listener is told whether in-app billing (API 3) is
     * supported, and fails at once when no billing service is there.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // setPackage limits the bind intent to the Play Store package, which also makes it the
        // explicit service intent that bindService needs.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If no service answers the intent, the listener is called synchronously on the caller's
        // thread and nothing is bound.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty())
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        logDebug("Binding to the billing service.");
        // Android runs these callbacks on the main thread, so the setup listener is called there.
        mConnection = new ServiceConnection()
        {
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // Until the service connects again, connectedService throws, and queries and
                // purchases report IABHELPER_REMOTE_EXCEPTION.
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A connection that arrives after dispose neither stores the service nor calls the
                // listener.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                IabResult result;
                try
                {
                    // Subscriptions are asked about only when in-app billing answers OK, so a
                    // failed in-app check leaves mSubscriptionsSupported false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                    {
                        mSubscriptionsSupported = mService.isBillingSupported(API_VERSION,
                                packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, "Setup successful.");
                    }
                    else
                    {
                        result = new IabResult(response, "In-app billing v3 is not supported.");
                    }
                }
                catch (RemoteException e)
                {
                    // mService is already set at this point, so later calls may still use the
                    // service even though setup reported failure.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup.");
                }
                logDebug("Setup: " + result + ", subscriptions " + mSubscriptionsSupported);
                listener.onIabSetupFinished(result);
            }
        };
        // When bindService returns false, the connection is dropped so dispose does not unbind
        // something that was never bound, and the failure is reported synchronously.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
        {
            mConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service could not be bound."));
        }
    }

    /**
     * Unbinds from the billing service. No listener is called after this.
     */
    public void dispose()
    {
        logDebug("Disposing.");
        // Set before anything else, so runnables already queued by postToMain see it when they run
        // and skip their listeners.
        mDisposed = true;
        if (mConnection != null)
        {
            mContext.unbindService(mConnection);
        }
        mConnection = null;
        mService = null;
        // With the listener cleared, handleActivityResult returns false for any result that still
        // arrives.
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported()
    {
        return mSubscriptionsSupported;
    }

    /**
     * Asks the store for the purchase screen of sku and starts it; its result is to be handed to
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
    {
        IabResult result;
        try
        {
            // If setup has not connected, this throws RemoteException, which reaches the listener
            // below as IABHELPER_REMOTE_EXCEPTION.
            IInAppBillingService service = connectedService();
            logDebug("Buying " + sku + ", payload " + extraData);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            // A bundle with no RESPONSE_CODE counts as OK, as getResponseCode shows.
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // Only one purchase is tracked at a time. A second launch before the first result
                // arrives overwrites both fields, and the first listener is never called.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The three zeros are flagsMask, flagsValues and extraFlags. The empty Intent is
                // the fill-in intent.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy " + sku + ".");
        }
        catch (IntentSender.SendIntentException e)
        {
            // Clears the listener set just above, so no later activity result is taken for this
            // failed launch.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Could not send the buy intent.");
        }
        catch (RemoteException e)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while buying.");
        }
        logDebug("Purchase failed: " + result);
        // Every failure path answers synchronously on the caller's thread with a null purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the result of the purchase screen started by launchPurchaseFlow.
     *
     * @return false when the result is not the awaited purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes pass through untouched. With no purchase pending, even a
        // matching code returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a purchase is answered exactly once even if the listener
        // starts another purchase.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // Missing data counts as ERROR. Because cancellation is checked first, a cancelled result
        // with null data still reports USER_CANCELED.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCode(data.getExtras());
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
        }
        else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
        {
            // The service's own failure code is kept when there is one. Example: RESULT_OK with
            // response 7 gives 7, while resultCode 1 with response 0 gives ERROR (6).
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : BILLING_RESPONSE_RESULT_ERROR, "Purchase failed.");
        }
        else
        {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            // Empty purchase data or signature, or a signature that does not match the public key,
            // gives VERIFICATION_FAILED, and the listener gets a null purchase.
            if (!verifyPurchase(purchaseData, signature))
            {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            }
            else
            {
                try
                {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Queries owned purchases only, with no sku details.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries the owned purchases and, with querySkuDetails, the details of skus, on a background
     * thread. The listener is called on the main thread, with an empty inventory on failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
            final QueryInventoryFinishedListener listener)
    {
        // Each call starts its own thread, so overlapping queries and consumes run in no fixed
        // order.
        new Thread(new Runnable()
        {
            public void run()
            {
                Inventory inv = new Inventory();
                IabResult result;
                try
                {
                    IInAppBillingService service = connectedService();
                    // Sku details are fetched only after the owned-purchase query succeeds.
                    result = queryPurchases(service, inv);
                    if (result.isSuccess() && querySkuDetails)
                    {
                        result = querySkuDetails(service, skus, inv);
                    }
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the store's JSON.");
                }
                logDebug("Inventory: " + result);
                final IabResult finalResult = result;
                // On failure the listener gets a fresh empty inventory, not the purchases that
                // earlier pages had already added.
                final Inventory finalInv = result.isSuccess() ? inv : new Inventory();
                // If dispose runs before the main thread reaches this runnable, the listener is
                // skipped.
                postToMain(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes purchase on a background thread; the listener is called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try
                {
                    // The token comes from the purchase JSON. Purchase gives an empty string when
                    // the JSON has no purchaseToken.
                    int response = connectedService().consumePurchase(API_VERSION,
                            mContext.getPackageName(), purchase.getToken());
                    // The service's response code is passed through as it is, so any non-zero code
                    // makes the result a failure.
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.");
                }
                logDebug("Consume: " + result);
                final IabResult finalResult = result;
                postToMain(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    // Follows the continuation token through all owned in-app purchases, keeping those whose
    // signature holds.
    private IabResult queryPurchases(IInAppBillingService service, Inventory inv)
            throws RemoteException, JSONException
    {
        // A null token asks for the first page. Each later page's token comes from the page before
        // it.
        String continueToken = null;
        do
        {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            // An error on any page ends the query with that code. Purchases from earlier pages
            // stay in inv, but queryInventoryAsync discards them.
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return new IabResult(response, "Error querying owned items.");
            }
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if (data == null || signatures == null)
            {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items incomplete.");
            }
            // Purchase data and signatures are paired by index, and one purchase that fails
            // verification is skipped without failing the query.
            for (int i = 0; i < data.size(); i++)
            {
                if (verifyPurchase(data.get(i), signatures.get(i)))
                {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                }
                else
                {
                    logDebug("Skipped a purchase whose signature does not hold.");
                }
            }
            // A null or empty token ends the loop. Example: page one returns token "t" and page
            // two returns none, so there are two getPurchases calls.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(IInAppBillingService service, List<String> skus, Inventory inv)
            throws RemoteException, JSONException
    {
        // Returns success without calling the service, leaving the inventory without details.
        if (skus == null || skus.isEmpty())
        {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No skus to query.");
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes only that type.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            return new IabResult(response, "Error querying sku details.");
        }
        ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
        // A response with no DETAILS_LIST still succeeds; it just adds no details.
        if (list != null)
        {
            for (String json : list)
            {
                // Details are keyed by sku in the inventory, so a repeated sku keeps the last
                // entry.
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Sku details query successful.");
    }

    // The bound service, or a RemoteException before setup has connected or after dispose.
    private IInAppBillingService connectedService() throws RemoteException
    {
        IInAppBillingService service = mService;
        if (service == null)
        {
            throw new RemoteException("The billing service is not connected.");
        }
        return service;
    }

    // A missing response code means OK; the service gives it as an int or a long.
    private static int getResponseCode(Bundle b)
    {
        // A null bundle is treated like one with no code and counts as OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Example: Integer 0 or Long 0L gives 0, and a non-numeric value such as a String gives
        // ERROR.
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_ERROR;
    }

    // Whether signature is the SHA1withRSA signature of data under the app's public key.
    private boolean verifyPurchase(String data, String signature)
    {
        // Empty or null input fails without any cryptographic work.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) return false;
        try
        {
            // Any exception in decoding the key or signature, or in verifying, ends in the catch
            // below and returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact purchase JSON string as received, encoded in UTF-8.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }

    private void postToMain(final Runnable r)
    {
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                // The disposed check happens when the runnable runs on the main thread, not when
                // it is posted, so a dispose between the two still suppresses the listener.
                if (!mDisposed) r.run();
            }
        });
    }

    private void logDebug(String msg)
    {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Called on the main thread from the connection callback, or synchronously on the caller's
     * thread when binding cannot start.
     */
    public interface OnIabSetupFinishedListener
    {
        public void onIabSetupFinished(IabResult result);
    }

    /**
     * The purchase is non-null only when the result succeeds.
     */
    public interface OnIabPurchaseFinishedListener
    {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Called on the main thread. On failure the inventory is empty.
     */
    public interface QueryInventoryFinishedListener
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called on the main thread with the same Purchase that was passed to consumeAsync.
     */
    public interface OnConsumeFinishedListener
    {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
