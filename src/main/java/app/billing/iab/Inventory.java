/*
 * Groups product listings and purchases in two string-keyed maps, both created empty so callers
 * can add at once.
 */
package app.billing.iab;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public Map<String, SkuDetails> skuDetails;
    public Map<String, Purchase> purchases;

    public Inventory() {
        skuDetails = new HashMap<String, SkuDetails>();
        purchases = new HashMap<String, Purchase>();
    }
}
