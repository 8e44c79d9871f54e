/*
 * Parses the store's product JSON into sku, currency code and price in micros, and converts the
 * micros into a float price. Malformed JSON throws JSONException.
 */
package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store describes it in JSON.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // optLong gives 0 when the field is missing, so such a product reports a price of 0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() { return mSku; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    /**
     * The price in the currency's units: price_amount_micros 1990000 gives 1.99.
     */
    public float getFloatPrice()
    {
        return mPriceAmountMicros / 1000000f;
    }
}
