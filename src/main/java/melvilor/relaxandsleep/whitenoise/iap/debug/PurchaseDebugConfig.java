package melvilor.relaxandsleep.whitenoise.iap.debug;

import org.json.JSONException;
import org.json.JSONObject;

import melvilor.relaxandsleep.whitenoise.iap.purchase.IabHelper;
import melvilor.relaxandsleep.whitenoise.iap.purchase.Purchase;

/**
 * Purchase simulation for development. Off in the app; only tests switch it on.
 */
public class PurchaseDebugConfig {
    /**
     * Left non-final so tests can switch it on.
     */
    public static boolean enabled = false;
    /** SKU of the last purchase started while enabled. */
    public static String sku;

    public static Purchase createPurchase(String sku) {
        try {
            // The simulated purchase carries only the product id. It is a subscription like real
            // ones.
            return new Purchase(IabHelper.ITEM_TYPE_SUBS, new JSONObject().put("productId", sku).toString());
        } catch (JSONException e) {
            // Returns null when the JSON cannot be built, so callers must allow for no purchase.
            return null;
        }
    }
}
