/*
 * Drives in-app billing on the player activity and on a game subclass of the base activity, with
 * StandInStore bound in place of Google Play's billing service. registerStore has to run before
 * initializeIAB, or setup finds no service. Each test then idles the main looper so the setup
 * callbacks run, calls a billing method, and uses await to wait for the listener, which arrives on
 * the main thread after work on a background thread. PUBLIC_KEY verifies no signature, so every
 * signed purchase the store returns must be rejected.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    // Not a valid X.509 key: no signature holds against it.
    static final String PUBLIC_KEY = "bm90IGEga2V5";
    /**
     * GEM_100 and GEM_500 are registered in openStore; GEM_100's price fields give the 1.99 and
     * USD expected in the purchase payload.
     */
    static final String GEM_100 = "{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";
    static final String GEM_500 = "{\"productId\":\"gem_500\",\"type\":\"inapp\",\"price\":\"$7.99\","
            + "\"price_amount_micros\":7990000,\"price_currency_code\":\"USD\"}";
    /**
     * Token-1 is the key under which the store files this purchase and the token consumePurchase
     * matches.
     */
    static final String OWNED = "{\"productId\":\"gem_100\",\"purchaseToken\":\"token-1\"}";

    /** A game's own activity on the base class. */
    public static class GameActivity extends KonamiIabBaseActivity {}

    private Application app;
    private StandInStore store;

    @Before
    public void openStore() throws Exception {
        // Runs before each test, so every test gets a new store that knows both products but owns
        // nothing until the test calls addOwned.
        app = RuntimeEnvironment.getApplication();
        store = new StandInStore(app);
        store.addProduct(GEM_100);
        store.addProduct(GEM_500);
    }

    // Makes the store the billing service that Google Play would provide.
    private void registerStore() {
        // The action and the package must match the intent that setup binds with.
        String action = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.BillingService");
        // The service and its filter let the package manager resolve the bind intent, and the last
        // call makes a bindService for that intent connect to store in-process.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage("com.android.vending"), service, store);
    }

    private KonamiIabUnityPlayerActivity playerWithBilling() {
        // Registered before the activity is built and initialized, so setup finds the store.
        registerStore();
        KonamiIabUnityPlayerActivity activity =
                Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        activity.initializeIAB(PUBLIC_KEY, true);
        // Idling runs the connection and setup callbacks, so billing is ready when the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Waits for a result that comes from a background thread through the main thread.
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s at most. A value already set
        // returns at once. A Boolean false counts as set, because only null means no result. On
        // timeout it returns null, so the caller's assertion or size() call fails.
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    static boolean failedWith(IabResult result, int response) {
        // Depends on the result text ending in "(response: N)". The parenthesis keeps a check for
        // 4 from matching a code such as 14.
        return !result.isSuccess() && result.toString().endsWith("(response: " + response + ")");
    }

    @Test
    public void setupFollowsWhetherTheStoreIsThere() {
        // Built and initialized before registerStore is called, so no billing service exists and
        // both checks are false.
        KonamiIabUnityPlayerActivity without =
                Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        without.initializeIAB(PUBLIC_KEY, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(without.canMakePayment());
        assertFalse(without.isSubscriptionsSupported());

        KonamiIabUnityPlayerActivity with = playerWithBilling();
        assertTrue(with.canMakePayment());
        assertTrue(with.isSubscriptionsSupported());
    }

    @Test
    public void baseActivityTellsItsListener() throws Exception {
        final AtomicReference<Boolean> before = new AtomicReference<Boolean>();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The listener reports false here because no store is registered yet.
        game.initializeIAB(PUBLIC_KEY, false, new KonamiIabInitializationFinishedListener() {
            public void onInitializationFinished(boolean isIabAvailable) { before.set(isIabAvailable); }
        });
        assertFalse(await(before));

        registerStore();
        final AtomicReference<Boolean> after = new AtomicReference<Boolean>();
        // A second initializeIAB on the same activity after registering the store reports true.
        game.initializeIAB(PUBLIC_KEY, false, new KonamiIabInitializationFinishedListener() {
            public void onInitializationFinished(boolean isIabAvailable) { after.set(isIabAvailable); }
        });
        assertTrue(await(after));
        assertTrue(game.canMakePayment() && game.isSubscriptionsSupported());
    }

    @Test
    public void itemDetailsKeepTheOrderAndSkipUnknownSkus() throws Exception {
        KonamiIabUnityPlayerActivity activity = playerWithBilling();

        final AtomicReference<List<SkuDetails>> all = new AtomicReference<List<SkuDetails>>();
        // The store walks the requested skus in order and drops unknown ones, so two details come
        // back in the order asked: gem_500, then gem_100.
        activity.getItemDetails(new String[] {"gem_500", "unknown", "gem_100"}, new Details(all));
        assertEquals(2, await(all).size());
        assertEquals("gem_500", all.get().get(0).getSku());
        assertEquals("gem_100", all.get().get(1).getSku());

        final AtomicReference<List<SkuDetails>> one = new AtomicReference<List<SkuDetails>>();
        activity.getItemDetail("gem_100", new Details(one));
        assertEquals("gem_100", await(one).get(0).getSku());
        assertEquals(1, one.get().size());

        final AtomicReference<List<SkuDetails>> none = new AtomicReference<List<SkuDetails>>();
        activity.getItemDetail("unknown", new Details(none));
        // An unknown sku yields an empty list rather than null.
        assertTrue(await(none).isEmpty());
    }

    @Test
    public void buyItemFailsUnlessThePaidResultIsSigned() throws Exception {
        KonamiIabUnityPlayerActivity activity = playerWithBilling();
        ShadowActivity shadow = shadowOf(activity);

        Bought unknown = new Bought();
        // The store answers 4 (item unavailable) for an unknown sku. The result is set during
        // buyItem itself, and no purchase screen is started.
        activity.buyItem("unknown", unknown, "payload");
        assertTrue(failedWith(unknown.result, 4));
        assertNull(shadow.getLastIntentSenderRequest());

        Bought cancelled = new Bought();
        activity.buyItem("gem_100", cancelled, "payload");
        // 10573 is the request code buyItem starts the purchase screen with. The result only comes
        // when onActivityResult is called with that code.
        assertEquals(10573, shadow.getLastIntentSenderRequest().requestCode);
        assertNull(cancelled.result);
        shadow.callOnActivityResult(10573, Activity.RESULT_CANCELED, null);
        // A cancel with no data is reported as user-canceled.
        assertTrue(failedWith(cancelled.result, IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED));

        Bought paid = new Bought();
        activity.buyItem("gem_100", paid, "payload");
        // The response code is OK and purchase data is present, but the signature cannot be
        // verified against PUBLIC_KEY. So the buy fails with verification-failed and no Purchase
        // is passed.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadow.callOnActivityResult(10573, Activity.RESULT_OK, data);
        assertTrue(failedWith(paid.result, IabHelper.IABHELPER_VERIFICATION_FAILED));
        assertNull(paid.purchase);
    }

    @Test
    public void baseActivityBuysSkuDetailsWithNoncePriceAndCurrencyAsPayload() throws Exception {
        registerStore();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.initializeIAB(PUBLIC_KEY, false);
        shadowOf(Looper.getMainLooper()).idle();
        final AtomicReference<List<SkuDetails>> details = new AtomicReference<List<SkuDetails>>();
        game.getItemDetail("gem_100", new KonamiIabBaseActivity.OnGetItemDetailsFinishedListener() {
            public void onGetItemDetailsFinished(IabResult result, List<SkuDetails> skus) { details.set(skus); }
        });

        game.buyItem(await(details).get(0), new KonamiIabBaseActivity.OnBuyFinishedListener() {
            public void onBuyFinished(IabResult result, Purchase info) {}
        }, "n-42");

        // Sending the store's PendingIntent starts its purchase screen, which the shadow
        // application records as the next started activity.
        shadowOf(game).getLastIntentSenderRequest().send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(StandInStore.ACTION_PURCHASE, screen.getAction());
        assertEquals("gem_100", screen.getStringExtra("sku"));
        // The payload is JSON made of the nonce given to buyItem plus GEM_100's price and
        // currency.
        assertEquals("{\"nonce\":\"n-42\",\"price\":1.99,\"currency\":\"USD\"}",
                screen.getStringExtra("developerPayload"));
    }

    @Test
    public void inventoryHoldsNoUnpaidOrUnsignedPurchase() throws Exception {
        KonamiIabUnityPlayerActivity activity = playerWithBilling();
        assertTrue(inventory(activity).isEmpty());

        store.addOwned(OWNED, "c2lnbmF0dXJl");
        // Even after the store owns the purchase, the inventory stays empty, because its signature
        // does not verify.
        assertTrue(inventory(activity).isEmpty());
    }

    @Test
    public void noResultComesAfterTheActivityIsDestroyed() throws Exception {
        registerStore();
        ActivityController<KonamiIabUnityPlayerActivity> controller =
                Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
        controller.get().initializeIAB(PUBLIC_KEY, false);
        shadowOf(Looper.getMainLooper()).idle();
        final AtomicReference<List<SkuDetails>> details = new AtomicReference<List<SkuDetails>>();

        controller.get().getItemDetail("gem_100", new Details(details));
        // Destroyed right after the request, before its background work can answer.
        controller.destroy();

        // The sleep lets background work finish, and idling runs anything it posted. The listener
        // must still not be called, and destroy must have unbound the service.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(details.get());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    private static List<Purchase> inventory(KonamiIabUnityPlayerActivity activity) throws Exception {
        final AtomicReference<List<Purchase>> items = new AtomicReference<List<Purchase>>();
        activity.getInventory(new KonamiIabUnityPlayerActivity.OnGetInventoryFinishedListener() {
            public void onGetInventoryFinished(IabResult result, List<Purchase> purchases) {
                // Runs on the main thread during await's idling.
                assertTrue(result.isSuccess());
                items.set(purchases);
            }
        });
        return await(items);
    }

    @Test
    public void consumeItemSucceedsOnlyForAnOwnedPurchase() throws Exception {
        KonamiIabUnityPlayerActivity activity = playerWithBilling();
        // Built directly from OWNED; it goes to consumeItem without a signature check.
        Purchase purchase = new Purchase("inapp", OWNED, "c2lnbmF0dXJl");

        final AtomicReference<IabResult> notOwned = new AtomicReference<IabResult>();
        activity.consumeItem(purchase, new Consumed(notOwned));
        // The store owns nothing yet, so it answers 8 (item not owned).
        assertTrue(failedWith(await(notOwned), 8));

        store.addOwned(OWNED, "c2lnbmF0dXJl");
        final AtomicReference<IabResult> owned = new AtomicReference<IabResult>();
        activity.consumeItem(purchase, new Consumed(owned));
        assertTrue(await(owned).isSuccess());
        // Asks the store directly, showing that the consume removed its only owned purchase.
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    /**
     * Keeps only the list; a null list would look to await like no answer.
     */
    static class Details implements KonamiIabUnityPlayerActivity.OnGetItemDetailsFinishedListener {
        final AtomicReference<List<SkuDetails>> ref;
        Details(AtomicReference<List<SkuDetails>> ref) { this.ref = ref; }
        public void onGetItemDetailsFinished(IabResult result, List<SkuDetails> skus) { ref.set(skus); }
    }

    /**
     * Plain fields, read without await: in these tests the buy result arrives during buyItem or
     * callOnActivityResult on the test thread.
     */
    static class Bought implements KonamiIabUnityPlayerActivity.OnBuyFinishedListener {
        IabResult result;
        Purchase purchase;
        public void onBuyFinished(IabResult result, Purchase info) { this.result = result; purchase = info; }
    }

    static class Consumed implements KonamiIabUnityPlayerActivity.OnConsumeFinishedListener {
        final AtomicReference<IabResult> ref;
        Consumed(AtomicReference<IabResult> ref) { this.ref = ref; }
        public void onConsumeFinished(IabResult result, Purchase purchase) { ref.set(result); }
    }
}
