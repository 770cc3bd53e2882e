/*
 * Parses a purchase's JSON to get its product id and token, and keeps the raw JSON and item type,
 * which toString prints.
 */
package app.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.BillingProvider;
import app.util.helpers.Helpers;

/**
 * Represents an in-app billing purchase.
 */
public class Purchase extends BillingProvider.Purchase {
    public String itemType;
    public String json;
    public String token;

    @Override
    public String toString()
    {
        return Helpers.newBuilderWith("PurchaseInfo(type:").append(itemType).append("):").append(json).toString();
    }

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here, so no Purchase is created.
        JSONObject o = new JSONObject(json);
        o.optString("orderId");
        o.optString("packageName");
        sku = o.optString("productId");
        o.optLong("purchaseTime");
        o.optInt("purchaseState");
        o.optString("developerPayload");
        // The token comes from "token" when present, else from "purchaseToken", and is empty when
        // neither key exists.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }
}
