/*
 * Parses the store's purchase JSON into sku, purchase token and developer payload. A field missing
 * from the JSON becomes an empty string, and malformed JSON throws JSONException.
 */
package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of the given item type, as the store reports it in JSON with that JSON's signature.
 */
public class Purchase
{
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
