/*
 * Keeps a product listing's raw JSON and pulls out its product id, which is empty when the key is
 * missing; toString shows the raw JSON.
 */
package app.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.helpers.Helpers;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    public String sku;
    public String json;

    @Override
    public String toString()
    {
        return Helpers.newBuilderWith("SkuDetails:").append(json).toString();
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        // Malformed JSON throws JSONException, so no listing is created.
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        o.optString("type");
        o.optString("price");
        o.optString("title");
        o.optString("description");
    }
}
