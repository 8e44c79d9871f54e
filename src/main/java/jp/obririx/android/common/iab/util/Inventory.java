/*
 * Collects what one store query found: purchases in the order they were added, and sku details
 * keyed by sku. The add methods are package-private, so only the helper fills it.
 */
package jp.obririx.android.common.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: the owned purchases and the details of the asked skus.
 */
public class Inventory
{
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    public List<Purchase> getAllPurchases()
    {
        // Returns a copy, so callers cannot change the inventory's own list.
        return new ArrayList<Purchase>(mPurchases);
    }

    /**
     * @return null for a sku the store did not describe.
     */
    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuDetails.get(sku);
    }

    void addPurchase(Purchase p)
    {
        mPurchases.add(p);
    }

    void addSkuDetails(SkuDetails d)
    {
        // A second entry for the same sku replaces the first.
        mSkuDetails.put(d.getSku(), d);
    }
}
